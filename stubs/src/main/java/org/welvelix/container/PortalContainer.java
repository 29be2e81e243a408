/* Stand-in for the portal host: the portal's container, which hands service look-ups on to the Spring context. */
package org.welvelix.container;

import org.springframework.context.ApplicationContext;

public class PortalContainer {

  private static volatile PortalContainer instance;

  private final ApplicationContext context;

  public PortalContainer(ApplicationContext context) {
    this.context = context;
  }

  public static PortalContainer getInstance() {
    return instance;
  }

  public static void setInstance(PortalContainer container) {
    instance = container;
  }

  /** The bean of the given type, or null when the context holds none. */
  public <T> T getService(Class<T> type) {
    return context.getBeanProvider(type).getIfAvailable();
  }
}
