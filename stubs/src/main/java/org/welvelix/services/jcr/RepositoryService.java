/* Stand-in for the portal host: gives the current repository. */
package org.welvelix.services.jcr;

import javax.jcr.RepositoryException;

import org.welvelix.services.jcr.core.ManageableRepository;

public class RepositoryService {

  private final ManageableRepository repository;

  public RepositoryService(ManageableRepository repository) {
    this.repository = repository;
  }

  public ManageableRepository getCurrentRepository() throws RepositoryException {
    return repository;
  }
}
