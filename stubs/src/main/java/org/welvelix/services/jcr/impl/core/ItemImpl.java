/* Stand-in for the portal host: an item (node or property) seen through a session. */
package org.welvelix.services.jcr.impl.core;

import javax.jcr.InvalidItemStateException;
import javax.jcr.Item;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

public abstract class ItemImpl implements Item {

  protected final SessionImpl session;

  /** The identifier of the node, or of the node holding the property. */
  protected final String      nodeId;

  protected ItemImpl(SessionImpl session, String nodeId) {
    this.session = session;
    this.nodeId = nodeId;
  }

  @Override
  public Session getSession() {
    return session;
  }

  @Override
  public int getDepth() throws RepositoryException {
    String path = getPath();
    return "/".equals(path) ? 0 : path.split("/").length - 1;
  }

  @Override
  public Item getAncestor(int depth) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isSame(Item other) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void save() throws RepositoryException {
    // The stand-in saves every pending change of the session, not only this item's.
    session.save();
  }

  @Override
  public void refresh(boolean keepChanges) throws RepositoryException {
    session.refresh(keepChanges);
  }

  /** The state of the node, or of the node holding the property. */
  protected NodeData nodeData() throws InvalidItemStateException {
    return session.existing(nodeId);
  }

  /** Whether a name matches a JCR name pattern, such as "jcr:content | exo:*". */
  static boolean matches(String name, String pattern) {
    for (String glob : pattern.split("\\|")) {
      if (name.matches(("\\Q" + glob.trim() + "\\E").replace("*", "\\E.*\\Q"))) {
        return true;
      }
    }
    return false;
  }
}
