/* Stand-in for the portal host: one entry of a node's access list, an identity and a permission it holds. */
package org.welvelix.services.jcr.access;

import lombok.Getter;

@Getter
public class AccessControlEntry {

  /** A user id, "*:/group" (any member), "type:/group" (members of that type) or "any" (everyone). */
  private final String identity;

  /** One of the {@link PermissionType} names. */
  private final String permission;

  public AccessControlEntry(String identity, String permission) {
    this.identity = identity;
    this.permission = permission;
  }

  @Override
  public String toString() {
    return identity + " " + permission;
  }
}
