/* Stand-in for the portal host: a workspace seen through a session: its queries, node types and clones from other workspaces. */
package org.welvelix.services.jcr.impl.core;

import java.io.InputStream;

import javax.jcr.NamespaceRegistry;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Workspace;
import javax.jcr.nodetype.NodeTypeManager;
import javax.jcr.query.QueryManager;
import javax.jcr.observation.ObservationManager;
import javax.jcr.version.Version;

import org.welvelix.services.jcr.access.PermissionType;
import org.welvelix.services.jcr.impl.core.query.QueryManagerImpl;
import org.xml.sax.ContentHandler;

public class WorkspaceImpl implements Workspace {

  private final SessionImpl session;

  private final String      name;

  WorkspaceImpl(SessionImpl session, String name) {
    this.session = session;
    this.name = name;
  }

  @Override
  public Session getSession() {
    return session;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public QueryManager getQueryManager() {
    return new QueryManagerImpl(session);
  }

  @Override
  public NamespaceRegistry getNamespaceRegistry() {
    return session.repository().getNamespaceRegistry();
  }

  @Override
  public NodeTypeManager getNodeTypeManager() {
    return session.repository().getNodeTypeManager();
  }

  @Override
  public String[] getAccessibleWorkspaceNames() {
    // JCR returns the names of the workspaces this session may log in to, while this stub throws
    // UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

  /**
   * Copies a node and its subtree from another workspace, keeping their identifiers, and saves it
   * at once; the caller's pending changes stay pending.
   */
  @Override
  public void clone(String srcWorkspace, String srcAbsPath, String destAbsPath, boolean removeExisting)
                                                                                                       throws RepositoryException {
    SessionImpl source = session.repository().login(session.getIdentity(), srcWorkspace);
    SessionImpl target = session.repository().login(session.getIdentity(), name);
    String sourceId = source.nodeId(srcAbsPath);
    int slash = destAbsPath.lastIndexOf('/');
    String parentId = slash < 0 ? null : target.nodeId(slash == 0 ? "/" : destAbsPath.substring(0, slash));
    if (sourceId == null || !source.may(sourceId, PermissionType.READ)) {
      throw new PathNotFoundException(srcAbsPath);
    }
    if (parentId == null) {
      throw new PathNotFoundException(destAbsPath);
    }
    target.cloneFrom(source, sourceId, parentId, destAbsPath.substring(slash + 1), removeExisting);
    target.save();
  }

  // JCR 1.0 methods nothing calls.

  @Override
  public void copy(String srcAbsPath, String destAbsPath) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void copy(String srcWorkspace, String srcAbsPath, String destAbsPath) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void move(String srcAbsPath, String destAbsPath) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void restore(Version[] versions, boolean removeExisting) {
    throw new UnsupportedOperationException();
  }

  @Override
  public ObservationManager getObservationManager() {
    throw new UnsupportedOperationException();
  }

  @Override
  public ContentHandler getImportContentHandler(String parentAbsPath, int uuidBehavior) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void importXML(String parentAbsPath, InputStream in, int uuidBehavior) {
    throw new UnsupportedOperationException();
  }
}
