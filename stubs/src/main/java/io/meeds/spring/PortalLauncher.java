/*
 * Stand-in for the portal host: starts an add-on's application (a PortalApplicationContextInitializer
 * subclass) in an embedded server on localhost, its REST served under /rest of its context path.
 * Usage: PortalLauncher <application class> [Spring Boot arguments, e.g. --server.port=8090]
 */
package io.meeds.spring;

import java.util.Arrays;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

public class PortalLauncher {

  private PortalLauncher() {
  }

  public static void main(String[] args) throws ClassNotFoundException {
    if (args.length == 0) {
      throw new IllegalArgumentException("Usage: PortalLauncher <application class> [arguments]");
    }
    run(Class.forName(args[0]), Arrays.copyOfRange(args, 1, args.length));
  }

  public static ConfigurableApplicationContext run(Class<?> application, String... args) {
    SpringApplication springApplication = new SpringApplication(application);
    springApplication.setDefaultProperties(Map.of("server.address", "localhost", "spring.mvc.servlet.path", "/rest"));
    return springApplication.run(args);
  }
}
