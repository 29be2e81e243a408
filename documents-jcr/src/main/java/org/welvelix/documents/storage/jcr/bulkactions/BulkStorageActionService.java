/*
 * Keeps a registry of running bulk actions keyed by action id and hands each one, as an
 * ActionThread, to a cached pool of daemon threads. executeItemAction registers the ActionData
 * before submitting it, and ActionThread calls releaseActionData when it ends, so
 * getActionDataById finds an action only between those two points.
 */
package org.welvelix.documents.storage.jcr.bulkactions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.welvelix.documents.model.ActionData;
import org.welvelix.documents.model.ActionStatus;
import org.welvelix.documents.storage.BulkItemAction;
import org.welvelix.services.listener.ListenerService;
import org.springframework.stereotype.Service;

/**
 * Runs the bulk actions in a pool of background threads and knows each one by its id while it
 * runs.
 */
@Service
public class BulkStorageActionService {

  private static final String           ACTION_THREAD_NAME = "documents-bulk-action";

  /**
   * Concurrent map, as it is written both by callers of executeItemAction and by the action
   * threads as they finish.
   */
  private final Map<String, ActionData> actionsById   = new ConcurrentHashMap<>();

  /**
   * A cached pool creates a thread whenever none is idle, so actions run side by side with no
   * upper bound. The threads are daemons, so they do not keep the JVM alive.
   */
  private final ExecutorService         executorService = Executors.newCachedThreadPool(task -> {
                                                          Thread thread = new Thread(task, ACTION_THREAD_NAME);
                                                          thread.setDaemon(true);
                                                          return thread;
                                                        });

  /**
   * Starts an action applying its task to each of the items given, and returns at once.
   */
  public void executeItemAction(ListenerService listenerService,
                                ActionData actionData,
                                List<String> itemIds,
                                BulkItemAction itemAction) {
    actionData.setStatus(ActionStatus.STARTED.name());
    // Registered before submission so that a status query right after this call finds the action;
    // a second action with the same id replaces the first in the map.
    actionsById.put(actionData.getActionId(), actionData);
    try {
      // The id list is copied, so later changes by the caller do not reach the running action. If
      // submission throws, the entry is removed and the exception rethrown.
      execute(new ActionThread(this, listenerService, actionData, new ArrayList<>(itemIds), itemAction));
    } catch (RuntimeException e) {
      releaseActionData(actionData);
      throw e;
    }
  }

  public ActionData getActionDataById(String actionId) {
    return actionsById.get(actionId);
  }

  public void releaseActionData(ActionData actionData) {
    // Two-argument remove deletes only when the id still maps to this same object, so a finishing
    // action cannot remove a newer one registered under its id.
    actionsById.remove(actionData.getActionId(), actionData);
  }

  void execute(Runnable action) {
    executorService.execute(action);
  }

}
