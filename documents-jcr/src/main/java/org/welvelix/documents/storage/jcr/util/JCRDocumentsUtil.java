package org.welvelix.documents.storage.jcr.util;

import java.security.AccessControlException;
import java.util.Calendar;
import java.util.Map;

import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.welvelix.services.jcr.access.PermissionType;
import org.welvelix.services.jcr.core.ExtendedNode;
import org.welvelix.services.jcr.core.ExtendedSession;
import org.welvelix.services.jcr.ext.common.SessionProvider;
import org.welvelix.services.jcr.ext.hierarchy.NodeHierarchyCreator;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;

/**
 * Helpers to read the documents of the content repository.
 */
public class JCRDocumentsUtil {

  private static final String JCR_CONTENT = "jcr:content";

  /** Held while the levels of a bin folder are looked up and created, so that they are built once. */
  private static final Object BIN_FOLDER_LOCK = new Object();

  private JCRDocumentsUtil() {
  }

  /**
   * @return the path of the root folder of the drive of a space
   */
  public static String getSpaceDriveRootPath(NodeHierarchyCreator nodeHierarchyCreator, Space space) {
    return nodeHierarchyCreator.getJcrPath("groupsPath") + space.getGroupId() + "/Documents";
  }

  public static boolean isFolder(Node node) throws RepositoryException {
    String type = node.getPrimaryNodeType().getName();
    return "nt:folder".equals(type) || "nt:unstructured".equals(type);
  }

  /**
   * @return the title of a node, else its name
   */
  public static String getTitle(Node node) throws RepositoryException {
    return node.hasProperty("exo:title") ? node.getProperty("exo:title").getString() : node.getName();
  }

  /**
   * @return the MIME type of a file's content, or null when it has none
   */
  public static String getMimeType(Node node) throws RepositoryException {
    if (!node.hasNode(JCR_CONTENT)) {
      return null;
    }
    Node content = node.getNode(JCR_CONTENT);
    return content.hasProperty("jcr:mimeType") ? content.getProperty("jcr:mimeType").getString() : null;
  }

  /**
   * @return the node of an identifier, or null when there is none
   */
  public static Node getNodeByIdentifier(Session session, String identifier) throws RepositoryException {
    try {
      return ((ExtendedSession) session).getNodeByIdentifier(identifier);
    } catch (ItemNotFoundException e) {
      return null;
    }
  }

  /**
   * @return whether the user of a session may change a node
   */
  @SuppressWarnings("removal")
  public static boolean hasEditPermission(Session session, Node node) throws RepositoryException {
    try {
      session.checkPermission(node.getPath(), "set_property");
      return true;
    } catch (AccessControlException e) {
      return false;
    }
  }

  /**
   * @return the time of the last change of a node in milliseconds, or 0 when it has none
   */
  public static long getLastModifiedDate(Node node) throws RepositoryException {
    Calendar date = null;
    if (node.hasProperty("exo:lastModifiedDate")) {
      date = node.getProperty("exo:lastModifiedDate").getDate();
    } else if (node.hasNode(JCR_CONTENT) && node.getNode(JCR_CONTENT).hasProperty("jcr:lastModified")) {
      date = node.getNode(JCR_CONTENT).getProperty("jcr:lastModified").getDate();
    }
    return date == null ? 0L : date.getTimeInMillis();
  }

  /**
   * @return the id of the identity whose drive holds a path (a user for the path inside their
   *         Private or Public folder, a space for the path inside its Documents folder), or null
   *         when the path is in no drive
   */
  public static String resolveRecycleBinOwner(String path,
                                              NodeHierarchyCreator nodeHierarchyCreator,
                                              IdentityManager identityManager,
                                              SpaceService spaceService,
                                              SessionProvider sessionProvider) throws RepositoryException {
    if (path == null) {
      return null;
    }
    String spacesPath = nodeHierarchyCreator.getJcrPath("groupsPath") + "/spaces/";
    if (path.startsWith(spacesPath)) {
      String[] segments = path.substring(spacesPath.length()).split("/");
      if (segments.length < 3 || !"Documents".equals(segments[1])) {
        return null;
      }
      Space space = spaceService.getSpaceByGroupId("/spaces/" + segments[0]);
      Identity identity = space == null ? null : identityManager.getOrCreateSpaceIdentity(space.getPrettyName());
      return identity == null ? null : identity.getId();
    }
    String[] segments = path.split("/");
    for (int i = 1; i < segments.length - 1; i++) {
      if ("Private".equals(segments[i]) || "Public".equals(segments[i])) {
        String userName = segments[i - 1];
        Identity identity = identityManager.getOrCreateUserIdentity(userName);
        if (identity == null || identity.isDeleted()) {
          return null;
        }
        String homePath = nodeHierarchyCreator.getUserNode(sessionProvider, userName).getPath();
        boolean inDrive = path.startsWith(homePath + "/Private/") || path.startsWith(homePath + "/Public/");
        return inDrive ? identity.getId() : null;
      }
    }
    return null;
  }

  /**
   * @return the bin folder of a drive under the trash home: the home path of the user, or the
   *         group path of the space, repeated there; null when the space is gone, or when the
   *         folder is missing and not to be created
   */
  public static Node getRecycleBinFolder(Identity drive,
                                         Session session,
                                         String trashHomePath,
                                         NodeHierarchyCreator nodeHierarchyCreator,
                                         SpaceService spaceService,
                                         SessionProvider sessionProvider,
                                         boolean create) throws RepositoryException {
    String drivePath;
    if (drive.isSpace()) {
      Space space = spaceService.getSpaceByPrettyName(drive.getRemoteId());
      if (space == null) {
        return null;
      }
      drivePath = nodeHierarchyCreator.getJcrPath("groupsPath") + space.getGroupId();
    } else {
      drivePath = nodeHierarchyCreator.getUserNode(sessionProvider, drive.getRemoteId()).getPath();
    }
    synchronized (BIN_FOLDER_LOCK) {
      Node folder = (Node) session.getItem(trashHomePath);
      boolean firstLevel = true;
      for (String name : drivePath.substring(1).split("/")) {
        Node level = getBinFolderLevel(folder, name);
        if (level == null) {
          if (!create) {
            return null;
          }
          level = addBinFolderLevel(session, folder, name, firstLevel);
        }
        folder = level;
        firstLevel = false;
      }
      return folder;
    }
  }

  private static Node getBinFolderLevel(Node parent, String name) throws RepositoryException {
    NodeIterator children = parent.getNodes(name);
    while (children.hasNext()) {
      Node child = children.nextNode();
      if (child.isNodeType("exo:recycleBinFolder")) {
        return child;
      }
    }
    return null;
  }

  private static Node addBinFolderLevel(Session session, Node parent, String name, boolean firstLevel) throws RepositoryException {
    try {
      Node level = parent.addNode(name, "nt:unstructured");
      level.addMixin("exo:recycleBinFolder");
      level.addMixin("exo:trashFolder");
      if (firstLevel) {
        level.addMixin("exo:privilegeable");
        ((ExtendedNode) level).setPermissions(Map.of(SessionProvider.SYSTEM_USER, PermissionType.ALL));
      }
      session.save();
      // Read again, as the repository may have marked the saved level as a deleted item
      level = (Node) session.getItem(level.getPath());
      if (level.isNodeType("exo:restoreLocation")) {
        level.removeMixin("exo:restoreLocation");
        session.save();
      }
      return level;
    } catch (RepositoryException e) {
      session.refresh(false);
      throw e;
    }
  }

  /**
   * @return the name with an index before its last dot, or at its end:
   *         report.docx and 1 give report(1).docx
   */
  public static String increaseNameIndex(String name, int index) {
    int dot = name.lastIndexOf('.');
    return dot < 0 ? name + "(" + index + ")" : name.substring(0, dot) + "(" + index + ")" + name.substring(dot);
  }
}
