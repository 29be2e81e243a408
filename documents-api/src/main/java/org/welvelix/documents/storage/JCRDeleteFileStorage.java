package org.welvelix.documents.storage;

import java.util.List;

import org.welvelix.documents.model.ActionData;

/**
 * Runs bulk actions on the documents of the content repository.
 */
public interface JCRDeleteFileStorage {

  /**
   * Starts a bulk action in the background and returns at once.
   *
   * @param actionData the action
   * @param itemIds    the ids of its items
   * @param itemAction its task on one item
   */
  void executeBulkAction(ActionData actionData, List<String> itemIds, BulkItemAction itemAction);
}
