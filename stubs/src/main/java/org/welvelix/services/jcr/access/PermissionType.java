/* Stand-in for the portal host: the names of the repository's permissions. */
package org.welvelix.services.jcr.access;

public class PermissionType {

  public static final String   READ         = "read";

  public static final String   ADD_NODE     = "add_node";

  public static final String   SET_PROPERTY = "set_property";

  public static final String   REMOVE       = "remove";

  public static final String[] ALL          = { READ, ADD_NODE, SET_PROPERTY, REMOVE };

  private PermissionType() {
  }
}
