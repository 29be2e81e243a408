/* Stand-in for the portal host: the signed-in user of the current thread. */
package org.welvelix.services.security;

import lombok.Getter;

@Getter
public class ConversationState {

  private static final ThreadLocal<ConversationState> CURRENT = new ThreadLocal<>();

  private final Identity identity;

  public ConversationState(Identity identity) {
    this.identity = identity;
  }

  public static ConversationState getCurrent() {
    return CURRENT.get();
  }

  /** null clears the thread's state. */
  public static void setCurrent(ConversationState state) {
    if (state == null) {
      CURRENT.remove();
    } else {
      CURRENT.set(state);
    }
  }
}
