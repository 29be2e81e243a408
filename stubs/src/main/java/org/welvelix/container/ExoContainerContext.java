/* Stand-in for the portal host: the container of the current thread, the portal's one by default. */
package org.welvelix.container;

public class ExoContainerContext {

  private static final ThreadLocal<PortalContainer> CURRENT = new ThreadLocal<>();

  private ExoContainerContext() {
  }

  public static PortalContainer getCurrentContainer() {
    PortalContainer container = CURRENT.get();
    return container == null ? PortalContainer.getInstance() : container;
  }

  public static void setCurrentContainer(PortalContainer container) {
    CURRENT.set(container);
  }

  public static <T> T getService(Class<T> type) {
    PortalContainer container = getCurrentContainer();
    return container == null ? null : container.getService(type);
  }
}
