package org.welvelix.documents.storage;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

/**
 * Accesses the trash folder where deleted documents are kept.
 */
public interface TrashStorage {

  /**
   * @return the home node of the trash
   * @throws RepositoryException when a repository error occurs
   */
  Node getTrashHomeNode() throws RepositoryException;

  /**
   * Gives the trashed items that lack them their recycle bin facts.
   *
   * @return the number of items that were normalised
   * @throws RepositoryException when a repository error occurs
   */
  int normalizeRecycleBinItems() throws RepositoryException;
}
