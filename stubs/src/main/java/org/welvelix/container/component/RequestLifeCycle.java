/* Stand-in for the portal host: a request of a container on the current thread, which makes it the thread's container until it ends. */
package org.welvelix.container.component;

import java.util.ArrayDeque;
import java.util.Deque;

import org.welvelix.container.ExoContainerContext;
import org.welvelix.container.PortalContainer;

public class RequestLifeCycle {

  private static final ThreadLocal<Deque<PortalContainer>> PREVIOUS = ThreadLocal.withInitial(ArrayDeque::new);

  private RequestLifeCycle() {
  }

  public static void begin(PortalContainer container) {
    PortalContainer previous = ExoContainerContext.getCurrentContainer();
    PREVIOUS.get().push(previous == null ? container : previous);
    ExoContainerContext.setCurrentContainer(container);
  }

  public static void end() {
    Deque<PortalContainer> previous = PREVIOUS.get();
    if (!previous.isEmpty()) {
      ExoContainerContext.setCurrentContainer(previous.pop());
    }
  }
}
