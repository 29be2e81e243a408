/*
 * Stand-in for the portal host: the in-memory content repository: the workspaces "collaboration"
 * (the default) and "system", the host's node types and those of the given node-type files.
 */
package org.welvelix.services.jcr.impl.core;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Credentials;
import javax.jcr.NoSuchWorkspaceException;
import javax.jcr.PropertyType;
import javax.jcr.Session;

import org.welvelix.services.jcr.access.PermissionType;
import org.welvelix.services.jcr.core.ManageableRepository;
import org.welvelix.services.jcr.impl.core.nodetype.NodeTypeManagerImpl;
import org.welvelix.services.security.Identity;

/**
 * Builds everything in memory once, in the constructor: it reads the node-type files in turn into
 * one type manager and gives each workspace a separate root node. An unknown workspace name fails
 * at login with NoSuchWorkspaceException.
 */
public class RepositoryImpl implements ManageableRepository {

  public static final String               COLLABORATION    = "collaboration";

  public static final String               SYSTEM_WORKSPACE = "system";

  /** The host's own node types, registered first. */
  private static final String              HOST_NODE_TYPES  = "/conf/host-nodetypes.xml";

  private final NamespaceRegistryImpl      namespaces       = new NamespaceRegistryImpl();

  private final LocationFactory            locationFactory  = new LocationFactory(namespaces);

  private final NodeTypeManagerImpl        nodeTypes        = new NodeTypeManagerImpl(locationFactory);

  private final Map<String, WorkspaceData> workspaces       = new LinkedHashMap<>();

  public RepositoryImpl(List<URL> nodeTypeFiles) throws Exception {
    List<URL> files = new ArrayList<>(List.of(RepositoryImpl.class.getResource(HOST_NODE_TYPES)));
    files.addAll(nodeTypeFiles);
    for (URL file : files) {
      try (InputStream xml = file.openStream()) {
        nodeTypes.registerNodeTypes(xml);
      }
    }
    for (String name : List.of(COLLABORATION, SYSTEM_WORKSPACE)) {
      workspaces.put(name, new WorkspaceData(name, root()));
    }
  }

  /** A root everyone may read and the administrators may change. */
  private static NodeData root() {
    NodeData root = new NodeData(NodeData.newId(), null, "");
    root.setStrings("jcr:primaryType", PropertyType.NAME, List.of("nt:unstructured"), false);
    root.setMixins(List.of("exo:privilegeable"));
    List<String> permissions = new ArrayList<>(List.of("any " + PermissionType.READ));
    for (String permission : PermissionType.ALL) {
      permissions.add("*:/platform/administrators " + permission);
    }
    root.setStrings("exo:permissions", PropertyType.STRING, permissions, true);
    return root;
  }

  @Override
  public Configuration getConfiguration() {
    return new Configuration(COLLABORATION);
  }

  @Override
  public SessionImpl login(Identity identity, String workspaceName) throws NoSuchWorkspaceException {
    WorkspaceData workspace = workspaces.get(workspaceName);
    if (workspace == null) {
      throw new NoSuchWorkspaceException(workspaceName);
    }
    return new SessionImpl(this, workspace, identity);
  }

  public NamespaceRegistryImpl getNamespaceRegistry() {
    return namespaces;
  }

  public LocationFactory getLocationFactory() {
    return locationFactory;
  }

  public NodeTypeManagerImpl getNodeTypeManager() {
    return nodeTypes;
  }

  // JCR 1.0 methods nothing calls: sessions are opened with login(Identity, workspace).

  @Override
  public String[] getDescriptorKeys() {
    // Throws here, and in each login below, where the JCR Repository returns its descriptor keys,
    // a descriptor or a new session.
    throw new UnsupportedOperationException();
  }

  @Override
  public String getDescriptor(String key) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Session login(Credentials credentials, String workspaceName) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Session login(Credentials credentials) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Session login(String workspaceName) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Session login() {
    throw new UnsupportedOperationException();
  }
}
