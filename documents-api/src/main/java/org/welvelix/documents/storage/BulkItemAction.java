package org.welvelix.documents.storage;

import java.util.List;

/**
 * The task of a bulk action on one item.
 */
@FunctionalInterface
public interface BulkItemAction {

  /**
   * @param  itemId    the id of the item to act on
   * @return           {@code true} when the item was acted on, {@code false} when it was skipped
   * @throws Exception when the item could not be acted on
   */
  boolean apply(String itemId) throws Exception; // NOSONAR

  /**
   * @param  itemIds the ids of the action's items
   * @return         the ids in the order in which the action treats them, by default as given
   */
  default List<String> order(List<String> itemIds) {
    return itemIds;
  }
}
