package org.welvelix.documents.storage.jcr.bulkactions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.welvelix.documents.model.ActionData;
import org.welvelix.services.listener.ListenerService;
import org.junit.jupiter.api.Test;

class BulkStorageActionServiceTest {

  private final ListenerService   listener = mock(ListenerService.class);

  private final List<Runnable>    handed   = new ArrayList<>();

  @Test
  void anItemActionIsHandedToThePoolAndKnownByItsIdUntilItIsOver() throws Exception {
    // The pool is replaced by a list so the test decides when the handed runnable runs.
    BulkStorageActionService service = new BulkStorageActionService() {
      @Override
      void execute(Runnable action) {
        handed.add(action);
      }
    };
    ActionData actionData = action("item-action-known");
    // The list is mutable so that a later addition can show the action keeps the ids it was given
    // at submission.
    List<String> ids = new ArrayList<>(List.of("a", "b"));
    List<String> treated = new ArrayList<>();

    service.executeItemAction(listener, actionData, ids, treated::add);

    // The action is started and known by its id while it is handed to the pool
    assertEquals("STARTED", actionData.getStatus());
    assertSame(actionData, service.getActionDataById("item-action-known"));
    assertEquals(1, handed.size());
    // Nothing is treated at submission; the work only happens when the pool runs the action.
    assertEquals(List.of(), treated);

    // The ids given are the ones treated, whatever happens to the list afterwards
    ids.add("c");

    // When the pool runs the action, it is the item action that runs
    assertInstanceOf(ActionThread.class, handed.get(0)).processAction();
    assertEquals(List.of("a", "b"), treated);
    assertEquals(List.of("a", "b"), actionData.getTreatedItemsIds());

    // Once over, the action is forgotten by the service
    assertNull(service.getActionDataById("item-action-known"));
  }

  @Test
  void anActionThePoolDoesNotTakeIsForgotten() {
    BulkStorageActionService service = new BulkStorageActionService() {
      @Override
      void execute(Runnable action) {
        // This stands for a pool that refuses new work at submission.
        throw new RejectedExecutionException("The pool is stopping");
      }
    };
    ActionData actionData = action("item-action-refused");

    // The rejection reaches the caller, and the action must not stay registered after it.
    assertThrows(RejectedExecutionException.class,
                 () -> service.executeItemAction(listener, actionData, List.of("a"), id -> true));

    // An action the pool did not take is no longer known
    assertNull(service.getActionDataById("item-action-refused"));
  }

  /**
   * The helper builds an action with no status or identity; executeItemAction is the one expected
   * to set STARTED.
   */
  private static ActionData action(String id) {
    ActionData actionData = new ActionData();
    actionData.setActionId(id);
    actionData.setActionType("PERMANENTLY_DELETE");
    return actionData;
  }
}
