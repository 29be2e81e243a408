/*
 * Runs one bulk action, as a Runnable handed to BulkStorageActionService's pool, under the
 * identity stored in its ActionData. It applies the task to each item id in the order the task
 * gives and records the ids it treated. The status moves from IN_PROGRESS to DONE_SUCCESSFULLY,
 * DONE_WITH_ERRORS or FAILED, unless a CANCELED status found in the same ActionData stops the loop
 * between items. Whatever the outcome, the end is broadcast, the caller's ConversationState is put
 * back, and the action is dropped from the service's registry.
 */
package org.welvelix.documents.storage.jcr.bulkactions;

import java.util.List;
import java.util.regex.Pattern;

import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.container.PortalContainer;
import org.welvelix.container.component.RequestLifeCycle;
import org.welvelix.documents.model.ActionData;
import org.welvelix.documents.model.ActionStatus;
import org.welvelix.documents.storage.BulkItemAction;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.welvelix.services.security.ConversationState;

/**
 * Runs a bulk action in the background: its task on each item, as the user of the action, then
 * tells its end to the listeners of the bulk action events.
 */
public class ActionThread implements Runnable {

  /**
   * Event name under which the finished ActionData is broadcast, with the action's identity as the
   * source.
   */
  static final String                    BULK_ACTION_EVENT = "bulk_actions_document_event";

  private static final Log               LOG               = ExoLogger.getLogger(ActionThread.class);

  /** A message that is a key of the Recycle Bin, such as "recycleBin.restore.locationMissing". */
  private static final Pattern           REFUSAL_KEY       = Pattern.compile("^recycleBin\\.[\\w.]+$");

  private final BulkStorageActionService bulkStorageActionService;

  private final ListenerService          listenerService;

  /**
   * Same object the service's registry holds, so the status and treated ids written here are what
   * getActionDataById readers see.
   */
  private final ActionData               actionData;

  private final List<String>             itemIds;

  private final BulkItemAction           itemAction;

  /** Whether the request of the current item was begun by beginItem. */
  private boolean                        inRequest;

  public ActionThread(BulkStorageActionService bulkStorageActionService,
                      ListenerService listenerService,
                      ActionData actionData,
                      List<String> itemIds,
                      BulkItemAction itemAction) {
    this.bulkStorageActionService = bulkStorageActionService;
    this.listenerService = listenerService;
    this.actionData = actionData;
    this.itemIds = itemIds;
    this.itemAction = itemAction;
  }

  @Override
  public void run() {
    processAction();
  }

  public void processAction() {
    ConversationState previous = ConversationState.getCurrent();
    try {
      // A null identity runs the items with no current ConversationState; the previous state is
      // restored in the finally block.
      ConversationState.setCurrent(actionData.getIdentity() == null ? null : new ConversationState(actionData.getIdentity()));
      actionData.setStatus(ActionStatus.IN_PROGRESS.name());
      int errors = 0;
      // Cancel is checked only before each item, so an item already in progress always finishes.
      for (String itemId : orderedItemIds()) {
        if (isCanceled()) {
          break;
        }
        // Each item gets its own request lifecycle, ended in finally even when apply throws, so
        // one item's failure does not leave a request open for the next.
        beginItem();
        try {
          if (itemAction.apply(itemId)) {
            // An id is recorded as treated only when apply returns true; false counts as neither
            // treated nor an error.
            actionData.getTreatedItemsIds().add(itemId);
          }
        } catch (Exception e) {
          // An item failure is counted and the loop goes on. For example, two of five items
          // throwing ends the action as DONE_WITH_ERRORS.
          errors++;
          if (isRefusal(e)) {
            LOG.debug("The item {} of the action {} is refused", itemId, actionData.getActionId(), e);
          } else {
            LOG.warn("The item {} of the action {} could not be treated", itemId, actionData.getActionId(), e);
          }
        } finally {
          endItem();
        }
      }
      // After a cancel the status stays CANCELED rather than being overwritten with a final
      // result.
      if (!isCanceled()) {
        actionData.setStatus(errors > 0 ? ActionStatus.DONE_WITH_ERRORS.name() : ActionStatus.DONE_SUCCESSFULLY.name());
      }
    } catch (RuntimeException | Error e) {
      actionData.setStatus(ActionStatus.FAILED.name());
      throw e;
    } finally {
      // The broadcast is guarded, so a listener failure still lets the state be restored and the
      // action released.
      try {
        listenerService.broadcast(BULK_ACTION_EVENT, actionData.getIdentity(), actionData);
      } catch (Exception e) {
        LOG.warn("The end of the action {} could not be told", actionData.getActionId(), e);
      }
      ConversationState.setCurrent(previous);
      // Removal comes last, so the registry shows the final status until after listeners have been
      // told.
      bulkStorageActionService.releaseActionData(actionData);
    }
  }

  /**
   * Tells a refusal that answers the user apart from a defect of the server.
   */
  static boolean isRefusal(Throwable e) {
    // An IllegalArgumentException whose message is recycleBin.restore.locationMissing is a
    // refusal. One with a null message or any other text, for example "bad id", counts as a defect
    // and is logged at warn.
    return e instanceof IllegalAccessException || e instanceof ObjectNotFoundException
        || (e instanceof IllegalArgumentException && e.getMessage() != null
            && REFUSAL_KEY.matcher(e.getMessage()).matches());
  }

  /** Begins the request of an item, when a container runs. */
  void beginItem() {
    PortalContainer container = ExoContainerContext.getCurrentContainer();
    if (container != null) {
      RequestLifeCycle.begin(container);
      // inRequest records whether begin happened, so endItem ends only a request begun here; with
      // no current container, neither method touches RequestLifeCycle.
      inRequest = true;
    }
  }

  /** Ends the request begun for an item. */
  void endItem() {
    if (inRequest) {
      inRequest = false;
      RequestLifeCycle.end();
    }
  }

  /**
   * Falls back to the given list when the task's ordering throws, so an ordering failure never
   * stops the action.
   */
  private List<String> orderedItemIds() {
    try {
      return itemAction.order(itemIds);
    } catch (RuntimeException e) {
      LOG.debug("The items of the action {} could not be ordered: they are treated as given", actionData.getActionId(), e);
      return itemIds;
    }
  }

  private boolean isCanceled() {
    return ActionStatus.CANCELED.name().equals(actionData.getStatus());
  }

}
