package org.welvelix.documents.storage.jcr.util;

import java.security.AccessControlException;
import java.util.Calendar;

import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.welvelix.services.jcr.core.ExtendedSession;
import org.welvelix.services.jcr.ext.hierarchy.NodeHierarchyCreator;
import org.welvelix.social.core.space.model.Space;

/**
 * Helpers to read the documents of the content repository.
 */
public class JCRDocumentsUtil {

  private static final String JCR_CONTENT = "jcr:content";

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
   * @return the name with an index before its last dot, or at its end:
   *         report.docx and 1 give report(1).docx
   */
  public static String increaseNameIndex(String name, int index) {
    int dot = name.lastIndexOf('.');
    return dot < 0 ? name + "(" + index + ")" : name.substring(0, dot) + "(" + index + ")" + name.substring(dot);
  }
}
