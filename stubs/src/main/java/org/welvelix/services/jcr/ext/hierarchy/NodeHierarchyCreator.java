/*
 * Stand-in for the portal host: the paths of the repository's homes, created at start (/Users,
 * /Groups/spaces and the trash home /Trash, in the default workspace), and the user homes and group
 * drives, created on demand with their owners' permissions.
 */
package org.welvelix.services.jcr.ext.hierarchy;

import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.welvelix.services.jcr.RepositoryService;
import org.welvelix.services.jcr.access.PermissionType;
import org.welvelix.services.jcr.core.ExtendedNode;
import org.welvelix.services.jcr.core.ManageableRepository;
import org.welvelix.services.jcr.ext.common.SessionProvider;

public class NodeHierarchyCreator {

  private static final Map<String, String> PATHS          = Map.of("usersPath", "/Users", "groupsPath", "/Groups");

  private static final String              TRASH_HOME     = "/Trash";

  private static final String              ADMINISTRATORS = "*:/platform/administrators";

  private final RepositoryService          repositoryService;

  public NodeHierarchyCreator(RepositoryService repositoryService) {
    this.repositoryService = repositoryService;
    try {
      ensure(getJcrPath("usersPath"), "nt:unstructured", null, null);
      ensure(getJcrPath("groupsPath") + "/spaces", "nt:unstructured", null, null);
      ensure(TRASH_HOME, "nt:unstructured", null, Map.of("*:/platform/users", PermissionType.ALL, ADMINISTRATORS, PermissionType.ALL));
    } catch (RepositoryException e) {
      throw new IllegalStateException("The repository's homes could not be created", e);
    }
  }

  /** The path named by an alias: "usersPath" or "groupsPath". */
  public String getJcrPath(String alias) {
    return PATHS.get(alias);
  }

  /**
   * The home of a user, seen through the provider's session of the default workspace. The home
   * and its drive "Private" are created if missing, owned by the user, who alone has permissions
   * on them. The home sits under folders named by the user name's first one, two and three letters,
   * as "/Users/j___/jo___/joh___/john".
   */
  public Node getUserNode(SessionProvider sessionProvider, String userName) throws RepositoryException {
    StringBuilder home = new StringBuilder(getJcrPath("usersPath"));
    for (int length = 1; length <= Math.min(3, userName.length()); length++) {
      home.append('/').append(userName, 0, length).append("___");
    }
    home.append('/').append(userName);
    Map<String, String[]> permissions = Map.of(userName, PermissionType.ALL);
    ensure(home.toString(), "nt:unstructured", userName, permissions);
    ensure(home + "/Private", "nt:folder", userName, permissions);
    return (Node) session(sessionProvider).getItem(home.toString());
  }

  /**
   * The home of a group, as "/Groups/spaces/marketing" for "/spaces/marketing", seen through the
   * provider's session of the default workspace. Its drive "Documents" is created if missing, with
   * all permissions for the group's members.
   */
  public Node getGroupNode(SessionProvider sessionProvider, String groupId) throws RepositoryException {
    String home = getJcrPath("groupsPath") + groupId;
    ensure(home + "/Documents", "nt:folder", null, Map.of("*:" + groupId, PermissionType.ALL, ADMINISTRATORS, PermissionType.ALL));
    return (Node) session(sessionProvider).getItem(home);
  }

  private Session session(SessionProvider sessionProvider) throws RepositoryException {
    ManageableRepository repository = repositoryService.getCurrentRepository();
    return sessionProvider.getSession(repository.getConfiguration().getDefaultWorkspaceName(), repository);
  }

  /**
   * Creates a node and its missing ancestors (as nt:unstructured) as the system; the node gets an
   * owner and its own permissions when they are given.
   */
  private synchronized void ensure(String path, String type, String owner, Map<String, String[]> permissions)
                                                                                                       throws RepositoryException {
    SessionProvider system = SessionProvider.createSystemProvider();
    try {
      Session session = session(system);
      if (session.itemExists(path)) {
        return;
      }
      Node node = session.getRootNode();
      String[] names = path.substring(1).split("/");
      for (int i = 0; i < names.length; i++) {
        node = node.hasNode(names[i]) ? node.getNode(names[i])
                                      : node.addNode(names[i], i == names.length - 1 ? type : "nt:unstructured");
      }
      if (owner != null) {
        node.addMixin("exo:owneable");
        node.setProperty("exo:owner", owner);
      }
      if (permissions != null) {
        node.addMixin("exo:privilegeable");
        ((ExtendedNode) node).setPermissions(permissions);
      }
      session.save();
    } finally {
      system.close();
    }
  }
}
