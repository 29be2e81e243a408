package org.welvelix.documents.storage;

import io.meeds.portal.thumbnail.model.FileContent;

import java.time.Instant;
import java.util.List;

import javax.jcr.RepositoryException;

import org.welvelix.documents.model.RecycleBinDrive;
import org.welvelix.documents.model.RecycleBinFilter;
import org.welvelix.documents.model.RecycleBinItem;
import org.welvelix.services.security.Identity;

/**
 * Accesses items of the documents recycle bin.
 */
public interface RecycleBinStorage {

  /**
   * Searches for recycle bin items matching the provided filter criteria.
   *
   * @param  filter RecycleBinFilter
   * @return List of RecycleBinItem
   * @throws RepositoryException when a repository error occurs
   */
  List<RecycleBinItem> getItems(RecycleBinFilter filter) throws RepositoryException; // NOSONAR

  /**
   * Returns the IDs of recycle bin items for the given epoch value.
   *
   * @param  epoch epoch value
   * @return List of item IDs as Strings
   * @throws RepositoryException when a repository error occurs
   */
  List<String> getItemIds(long epoch) throws RepositoryException; // NOSONAR

  /**
   * Counts recycle bin items matching the provided filter criteria.
   *
   * @param  filter RecycleBinFilter
   * @return number of matching items
   * @throws RepositoryException when a repository error occurs
   */
  int countItems(RecycleBinFilter filter) throws RepositoryException; // NOSONAR

  /**
   * Retrieves the recycle bin item with the given id.
   *
   * @param  itemId id of the item
   * @return RecycleBinItem
   * @throws RepositoryException when a repository error occurs
   */
  RecycleBinItem getItem(String itemId) throws RepositoryException;

  /**
   * Retrieves the recycle bin item of a given document.
   *
   * @param  documentId id of the document
   * @return RecycleBinItem
   * @throws RepositoryException when a repository error occurs
   */
  RecycleBinItem getItemOfDocument(String documentId) throws RepositoryException;

  /**
   * Retrieves the recycle bin item at a given location.
   *
   * @param  path location of the item
   * @return RecycleBinItem
   * @throws RepositoryException when a repository error occurs
   */
  RecycleBinItem getItemAt(String path) throws RepositoryException;

  /**
   * Retrieves a removable recycle bin item.
   *
   * @param  itemId id of the item
   * @return RecycleBinItem
   * @throws RepositoryException when a repository error occurs
   */
  RecycleBinItem getRemovableItem(String itemId) throws RepositoryException;

  /**
   * Removes a recycle bin item.
   *
   * @param  itemId id of the item to remove
   * @return List of removed RecycleBinItem
   * @throws RepositoryException when a repository error occurs
   */
  List<RecycleBinItem> removeItem(String itemId) throws RepositoryException;

  /**
   * Retrieve the {@link FileContent} of an item {@code itemId}.
   *
   * @param itemId ID of the recycled item
   * @return {@link FileContent} of item
   * @throws RepositoryException when a repository error occurs
   */
  FileContent getItemContent(String itemId) throws RepositoryException;

  /**
   * Gets ids of items that have been deleted before a date.
   *
   * @param expirationDate expiration date
   * @return ids of deleted items
   */
  List<String> getIdsDeletedBefore(Instant expirationDate) throws RepositoryException;

  /**
   * Lists recycle bin totals per drive.
   *
   * @return list of {@link RecycleBinDrive} entries
   */
  List<RecycleBinDrive> getDriveTotals() throws RepositoryException; // NOSONAR

  /**
   * Restores a recycled item.
   *
   * @param  itemId      id of the item to restore
   * @param  identity    current user identity
   * @param  all         true when restored from the Recycle Bin of a drive, by an administrator:
   *                      the user's right to add to the target folder is not checked
   * @return RecycleBinItem representing the restored item
   * @throws RepositoryException              when a repository error occurs
   * @throws org.welvelix.commons.exception.ObjectNotFoundException if an object is not found
   * @throws IllegalAccessException           if access is denied
   */
  RecycleBinItem restoreItem(String itemId, Identity identity, boolean all) throws RepositoryException,
                                                                               org.welvelix.commons.exception.ObjectNotFoundException,
                                                                               IllegalAccessException; // NOSONAR
}
