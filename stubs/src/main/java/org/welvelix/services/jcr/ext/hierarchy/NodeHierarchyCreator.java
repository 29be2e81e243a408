/* Stand-in for the portal host: the paths of the repository's homes, and the user homes and group drives. */
package org.welvelix.services.jcr.ext.hierarchy;

import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.welvelix.services.jcr.RepositoryService;
import org.welvelix.services.jcr.ext.common.SessionProvider;

public class NodeHierarchyCreator {

  private static final Map<String, String> PATHS = Map.of("usersPath", "/Users", "groupsPath", "/Groups");

  private final RepositoryService          repositoryService;

  public NodeHierarchyCreator(RepositoryService repositoryService) {
    this.repositoryService = repositoryService;
  }

  /** The path named by an alias: "usersPath" or "groupsPath". */
  public String getJcrPath(String alias) {
    return PATHS.get(alias);
  }

  /** The home of a user, in the provider's session of the default workspace, created on demand. */
  public Node getUserNode(SessionProvider sessionProvider, String userName) throws RepositoryException {
    throw new UnsupportedOperationException();
  }
}
