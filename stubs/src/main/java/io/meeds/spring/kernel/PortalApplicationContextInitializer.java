/* Stand-in for the portal host: the base class of an add-on's Spring Boot application, which the host starts. */
package io.meeds.spring.kernel;

public class PortalApplicationContextInitializer {
}
