/* Stand-in for the portal host: a repository node with an identifier and an access list. */
package org.welvelix.services.jcr.core;

import java.security.AccessControlException;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.welvelix.services.jcr.access.AccessControlList;

public interface ExtendedNode extends Node {

  /** The node's 32-hex-digit identifier. */
  String getIdentifier() throws RepositoryException;

  /** The node's access list: its own when it is exo:privilegeable, else its parent's. */
  AccessControlList getACL() throws RepositoryException;

  /** Replaces the node's own entries (identity to permissions); the node must be exo:privilegeable. */
  void setPermissions(Map<String, String[]> permissions) throws RepositoryException;

  /** Drops every entry of one identity. */
  void removePermission(String identity) throws RepositoryException;

  /** Drops the node's own entries: only its owner and the system may then act on it. */
  void clearACL() throws RepositoryException;

  /** Throws when the session's user doesn't hold these comma-separated permissions on the node. */
  void checkPermission(String actions) throws AccessControlException, RepositoryException;
}
