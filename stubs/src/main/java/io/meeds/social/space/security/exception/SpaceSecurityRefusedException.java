/* Stand-in for the portal host: an action refused by a space's security settings, with its message key. */
package io.meeds.social.space.security.exception;

public class SpaceSecurityRefusedException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public SpaceSecurityRefusedException(String messageCode) {
    super(messageCode);
  }
}
