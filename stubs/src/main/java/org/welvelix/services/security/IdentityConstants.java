/* Stand-in for the portal host: the names of the anonymous user and of anyone. */
package org.welvelix.services.security;

public class IdentityConstants {

  public static final String ANONIM = "__anonim";

  public static final String ANY    = "any";

  private IdentityConstants() {
  }
}
