/*
 * Stand-in for the portal host: tells the space a document belongs to, from the drive it sits in
 * (or sat in before the trash), else from the one space its access list names, and reads the
 * access list a document declares.
 */
package org.welvelix.services.cms.documents.security;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.commons.lang3.StringUtils;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.services.jcr.access.AccessControlEntry;
import org.welvelix.services.jcr.core.ExtendedNode;
import org.welvelix.services.jcr.ext.hierarchy.NodeHierarchyCreator;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;

public class DocumentSpaceGuard {

  private static final String        SPACES_GROUP = "/spaces/";

  private final SpaceService         spaceService;

  private final NodeHierarchyCreator nodeHierarchyCreator;

  public DocumentSpaceGuard(SpaceService spaceService, NodeHierarchyCreator nodeHierarchyCreator) {
    this.spaceService = spaceService;
    this.nodeHierarchyCreator = nodeHierarchyCreator;
  }

  /** The guard over the current container's spaces and repository homes. */
  public static DocumentSpaceGuard getInstance() {
    return new DocumentSpaceGuard(ExoContainerContext.getService(SpaceService.class),
                                  ExoContainerContext.getService(NodeHierarchyCreator.class));
  }

  /** The entries the node declares itself (identity to permissions), or null when it inherits its parent's. */
  public Map<String, List<String>> getAccessList(Node node) throws RepositoryException {
    if (!node.isNodeType("exo:privilegeable")) {
      return null;
    }
    Map<String, List<String>> accessList = new LinkedHashMap<>();
    for (AccessControlEntry entry : ((ExtendedNode) node).getACL().getPermissionEntries()) {
      accessList.computeIfAbsent(entry.getIdentity(), identity -> new ArrayList<>()).add(entry.getPermission());
    }
    return accessList;
  }

  /**
   * The space of a document, or null when it belongs to none. A shortcut or a version stands for
   * the document it points to: ItemNotFoundException when that document is gone.
   */
  public Space getDocumentSpace(Node node) throws RepositoryException {
    Node document = node;
    if (node.isNodeType("exo:symlink")) {
      document = node.getSession().getNodeByUUID(node.getProperty("exo:uuid").getString());
    } else if (node.isNodeType("nt:frozenNode")) {
      document = node.getSession().getNodeByUUID(node.getProperty("jcr:frozenUuid").getString());
    }
    String path = getOriginalPath(document);
    String spacesPath = nodeHierarchyCreator.getJcrPath("groupsPath") + SPACES_GROUP;
    if (path.startsWith(spacesPath)) {
      return spaceService.getSpaceByGroupId(SPACES_GROUP + StringUtils.substringBefore(path.substring(spacesPath.length()), "/"));
    }
    if (path.startsWith(nodeHierarchyCreator.getJcrPath("groupsPath") + "/")
        || path.startsWith(nodeHierarchyCreator.getJcrPath("usersPath") + "/")) {
      return null;
    }
    // Outside every drive, as in the quarantine: the space whose group alone is granted access
    Set<String> groups = new TreeSet<>();
    for (AccessControlEntry entry : ((ExtendedNode) document).getACL().getPermissionEntries()) {
      String group = StringUtils.substringAfter(entry.getIdentity(), ":");
      if (group.startsWith(SPACES_GROUP)) {
        groups.add(group);
      }
    }
    return groups.size() == 1 ? spaceService.getSpaceByGroupId(groups.iterator().next()) : null;
  }

  /** The node's path, or where it was before it went to the trash with one of its ancestors. */
  private String getOriginalPath(Node node) throws RepositoryException {
    Node current = node;
    while (!current.hasProperty("exo:restorePath") && current.getDepth() > 0) {
      current = current.getParent();
    }
    if (!current.hasProperty("exo:restorePath")) {
      return node.getPath();
    }
    return current.getProperty("exo:restorePath").getString() + node.getPath().substring(current.getPath().length());
  }
}
