/*
 * Declares the recycle bin operations: listing and counting trashed items for a scope and filter,
 * restoring or permanently deleting them one at a time, in background bulk actions or all at once,
 * reading an item's content, listing drives, and managing retention and purging. Most methods take
 * the acting user's id and declare ObjectNotFoundException and IllegalAccessException, so callers
 * must handle both.
 */
package org.welvelix.documents.service;

import io.meeds.portal.thumbnail.model.FileContent;

import java.util.List;

import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.documents.model.RecycleBinDrive;
import org.welvelix.documents.model.RecycleBinFilter;
import org.welvelix.documents.model.RecycleBinItem;
import org.welvelix.documents.model.RecycleBinScope;

public interface RecycleBinService {

  /**
   * Event name kept as a constant so that emitters and listeners match on the same string.
   */
  String RESTORED_EVENT = "documents.recycleBin.restored";

  List<RecycleBinItem> getItems(RecycleBinScope scope, RecycleBinFilter filter, String userId) throws ObjectNotFoundException, IllegalAccessException;

  /**
   * Takes the same scope and filter as getItems, so a total can be paired with a listed page.
   */
  int countItems(RecycleBinScope scope, RecycleBinFilter filter, String userId) throws ObjectNotFoundException, IllegalAccessException;

  void restoreItem(String itemId, RecycleBinScope scope, String userId) throws ObjectNotFoundException, IllegalAccessException;
  void deleteItem(String itemId, RecycleBinScope scope, String userId) throws ObjectNotFoundException, IllegalAccessException;

  RecycleBinItem checkCanView(String itemId, String userId) throws ObjectNotFoundException, IllegalAccessException;

  RecycleBinItem checkCanViewDocument(String documentId, String userId) throws ObjectNotFoundException, IllegalAccessException;

  void undoDelete(String documentId, String userId) throws ObjectNotFoundException, IllegalAccessException;

  List<RecycleBinDrive> getDrives(long offset, int limit, String userId) throws IllegalAccessException;

  long countDrives(String userId) throws IllegalAccessException;

  boolean isAdministratorAccessEnabled();

  void itemTrashed(long ownerId, long size);

  FileContent getItemContent(String itemId, String userId) throws ObjectNotFoundException, IllegalAccessException;

  void restoreItems(String actionId, List<String> itemIds, RecycleBinScope scope, String userId) throws ObjectNotFoundException, IllegalAccessException;
  void deleteItems(String actionId, List<String> itemIds, RecycleBinScope scope, String userId) throws ObjectNotFoundException, IllegalAccessException;

  void emptyBin(String actionId, RecycleBinScope scope, String userId) throws ObjectNotFoundException, IllegalAccessException;

  long getRetentionDays();

  /**
   * Unlike getRetentionDays, setting the value takes the user id and can refuse with
   * IllegalAccessException.
   */
  void setRetentionDays(long days, String userId) throws IllegalAccessException;
  void purgeExpired();
  void purgeExpired(String requester);
  int normalizeItems();
  void recountDrives();
}
