/* Stand-in for the portal host: a node's access list, its owner and its permission entries. */
package org.welvelix.services.jcr.access;

import java.util.List;

import lombok.Getter;

@Getter
public class AccessControlList {

  private final String                   owner;

  private final List<AccessControlEntry> permissionEntries;

  public AccessControlList(String owner, List<AccessControlEntry> permissionEntries) {
    this.owner = owner;
    this.permissionEntries = permissionEntries;
  }
}
