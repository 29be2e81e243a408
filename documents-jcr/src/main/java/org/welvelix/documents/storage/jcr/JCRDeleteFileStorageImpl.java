/*
 * Hands each bulk action on a list of item ids to BulkStorageActionService, passing along the
 * ListenerService so the action's end can be announced to listeners.
 */
package org.welvelix.documents.storage.jcr;

import java.util.List;

import org.welvelix.documents.model.ActionData;
import org.welvelix.documents.storage.BulkItemAction;
import org.welvelix.documents.storage.JCRDeleteFileStorage;
import org.welvelix.documents.storage.jcr.bulkactions.BulkStorageActionService;
import org.welvelix.services.listener.ListenerService;
import org.springframework.stereotype.Service;

/**
 * Runs the bulk actions on the documents through the bulk action service, which tells their end
 * to the listeners.
 */
@Service
public class JCRDeleteFileStorageImpl implements JCRDeleteFileStorage {

  private final BulkStorageActionService bulkStorageActionService;

  private final ListenerService          listenerService;

  public JCRDeleteFileStorageImpl(BulkStorageActionService bulkStorageActionService, ListenerService listenerService) {
    this.bulkStorageActionService = bulkStorageActionService;
    this.listenerService = listenerService;
  }

  @Override
  public void executeBulkAction(ActionData actionData, List<String> itemIds, BulkItemAction itemAction) {
    // Holds no state of its own. Each call forwards its arguments along with the listener service,
    // so ordering and failures are up to the bulk action service.
    bulkStorageActionService.executeItemAction(listenerService, actionData, itemIds, itemAction);
  }

}
