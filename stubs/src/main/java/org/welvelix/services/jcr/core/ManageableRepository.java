/* Stand-in for the portal host: the repository, its workspaces and the sessions opened on them. */
package org.welvelix.services.jcr.core;

import javax.jcr.Repository;
import javax.jcr.RepositoryException;

import org.welvelix.services.security.Identity;

import lombok.Getter;

public interface ManageableRepository extends Repository {

  Configuration getConfiguration() throws RepositoryException;

  /**
   * Opens a session on a workspace as the given user, with its group memberships; the user
   * "__system" may do all.
   */
  ExtendedSession login(Identity identity, String workspaceName) throws RepositoryException;

  @Getter
  class Configuration {

    private final String defaultWorkspaceName;

    public Configuration(String defaultWorkspaceName) {
      this.defaultWorkspaceName = defaultWorkspaceName;
    }
  }
}
