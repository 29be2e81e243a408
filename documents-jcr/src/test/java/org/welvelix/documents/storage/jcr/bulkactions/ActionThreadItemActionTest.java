package org.welvelix.documents.storage.jcr.bulkactions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import java.util.ArrayList;
import java.util.List;

import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.documents.model.ActionData;
import org.welvelix.documents.storage.BulkItemAction;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.Identity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * ActionThread is checked here when it is built around a BulkItemAction. The checks cover per-item
 * requests, ordering, failures, cancellation and restoring thread state.
 */
class ActionThreadItemActionTest {

  private final BulkStorageActionService service  = mock(BulkStorageActionService.class);

  private final ListenerService          listener = mock(ListenerService.class);

  private final Identity                 john     = new Identity("john");

  private ConversationState              before;

  private ActionData                     actionData;

  @BeforeEach
  void setUp() {
    before = new ConversationState(new Identity("mary"));
    ConversationState.setCurrent(before);

    actionData = new ActionData();
    actionData.setActionId("12");
    actionData.setActionType("RESTORE");
    actionData.setIdentity(john);
    actionData.setStatus("STARTED");
  }

  @AfterEach
  void tearDown() {
    ConversationState.setCurrent(null);
  }

  @Test
  void onlyWhatAnswersTheUserIsToldApartFromADefect() {
    // A typed refusal, a missing item and a missing location answer the user
    assertTrue(ActionThread.isRefusal(new IllegalAccessException("The user may not act on the item")));
    // Both checked and unchecked exception types count as refusals when they mean the user or the
    // target cannot be served.
    assertTrue(ActionThread.isRefusal(new ObjectNotFoundException("The space is not found")));
    assertTrue(ActionThread.isRefusal(new IllegalArgumentException("recycleBin.restore.locationMissing")));

    // A defect of the server is not told to the user, whatever its message says
    assertFalse(ActionThread.isRefusal(new NumberFormatException("For input string: \"x\"")));
    // An IllegalArgumentException with no message must be handled without failing and counts as a
    // defect.
    assertFalse(ActionThread.isRefusal(new IllegalArgumentException()));
    // Containing the prefix is not enough. Only a full message key makes an
    // IllegalArgumentException a refusal.
    assertFalse(ActionThread.isRefusal(new IllegalArgumentException("The recycleBin. code comes later")));
    // The message never decides on its own. The same key on another exception type is a defect.
    assertFalse(ActionThread.isRefusal(new IllegalStateException("recycleBin.restore.locationMissing")));
  }

  @Test
  void eachItemIsTreatedInARequestOfItsOwnThatEndsWhateverHappensToIt() throws Exception {
    List<String> seen = new ArrayList<>();
    BulkItemAction action = id -> {
      seen.add(id);
      // One item is no longer there, one cannot be treated: neither stops the rest
      if ("broken".equals(id)) {
        throw new IllegalStateException("The item cannot be treated");
      }
      // Returning false means the item is no longer there, which is different from throwing.
      return !"gone".equals(id);
    };

    // The request hooks are overridden only to record where each item's request begins and ends.
    new ActionThread(service, listener, actionData, List.of("a", "gone", "broken", "c"), action) {
      @Override
      void beginItem() {
        seen.add("begin");
      }

      @Override
      void endItem() {
        seen.add("end");
      }
    }.processAction();

    // Each request ends whatever its outcome
    assertEquals(List.of("begin", "a", "end", "begin", "gone", "end", "begin", "broken", "end", "begin", "c", "end"),
                 seen);
  }

  @Test
  void theItemsAreTreatedInTheOrderTheOperationAsksForOrAsGivenWhenItCannotTell() throws Exception {
    List<String> seen = new ArrayList<>();

    new ActionThread(service, listener, actionData, List.of("a", "b", "c"), new BulkItemAction() {
      @Override
      public boolean apply(String id) {
        return seen.add(id);
      }

      @Override
      public List<String> order(List<String> ids) {
        // The ordering is asked for as the action's user, before any item is treated.
        seen.add("order as " + ConversationState.getCurrent().getIdentity().getUserId());
        return List.of("c", "a", "b");
      }
    }).processAction();

    // The operation orders the work, and the progress of the action follows
    // that order
    assertEquals(List.of("order as john", "c", "a", "b"), seen);
    // The treated ids follow the order the operation returned, not the order that was given.
    assertEquals(List.of("c", "a", "b"), actionData.getTreatedItemsIds());

    seen.clear();
    new ActionThread(service, listener, actionData, List.of("a", "b"), new BulkItemAction() {
      @Override
      public boolean apply(String id) {
        return seen.add(id);
      }

      @Override
      public List<String> order(List<String> ids) {
        // A failure while ordering falls back to the given order and is not counted as a failed
        // action.
        throw new IllegalStateException("The items cannot be read");
      }
    }).processAction();

    // An operation that cannot order the items loses none of them
    assertEquals(List.of("a", "b"), seen);
    assertEquals("DONE_SUCCESSFULLY", actionData.getStatus());
  }

  @Test
  void eachItemIsTreatedInTheOrderGivenAsTheUserOfTheActionAndTheEndIsToldOnce() throws Exception {
    List<String> seen = new ArrayList<>();
    BulkItemAction action = id -> {
      // The status is captured inside the item, so it shows the value a running action exposes.
      seen.add(id + " as " + ConversationState.getCurrent().getIdentity().getUserId() + " " + actionData.getStatus());
      return true;
    };

    new ActionThread(service, listener, actionData, List.of("a", "b", "c"), action).processAction();

    // Every item is treated, in the order given, as the user of the action,
    // while the status is still the one of a running action
    assertEquals(List.of("a as john IN_PROGRESS", "b as john IN_PROGRESS", "c as john IN_PROGRESS"), seen);
    assertEquals("DONE_SUCCESSFULLY", actionData.getStatus());
    assertEquals(List.of("a", "b", "c"), actionData.getTreatedItemsIds());

    // The end of the action is broadcast as the user of the action, once
    verify(listener, times(1)).broadcast("bulk_actions_document_event", john, actionData);

    // And the thread gets its state back, then the action data is released
    assertSame(before, ConversationState.getCurrent());
    verify(service).releaseActionData(actionData);
    // The thread works on the action data it was handed and never looks it up again by id.
    verify(service, never()).getActionDataById(anyString());
  }

  @Test
  void anItemThatIsNoLongerThereIsLeftOutAndIsNoFailure() throws Exception {
    // An item reported as gone is left out of the treated ids but does not turn the status into
    // one with errors.
    new ActionThread(service, listener, actionData, List.of("a", "gone", "c"), id -> !"gone".equals(id)).processAction();

    // The item that is no longer there is left out
    assertEquals("DONE_SUCCESSFULLY", actionData.getStatus());
    assertEquals(List.of("a", "c"), actionData.getTreatedItemsIds());
  }

  @Test
  void anItemThatFailsIsCountedAndTheOthersGoOn() throws Exception {
    BulkItemAction action = id -> {
      // One item is refused, one cannot be treated: neither stops the others
      if ("refused".equals(id)) {
        throw new IllegalAccessException("The user may not act on the item");
      }
      if ("broken".equals(id)) {
        throw new IllegalStateException("The repository is not available");
      }
      return true;
    };

    // Expected: a checked refusal and an unchecked failure are both counted, and the remaining
    // items still run.
    new ActionThread(service, listener, actionData, List.of("refused", "a", "broken", "c"), action).processAction();

    // The failures are counted, the treated items are listed
    assertEquals("DONE_WITH_ERRORS", actionData.getStatus());
    assertEquals(List.of("a", "c"), actionData.getTreatedItemsIds());
    // The end is broadcast once, whatever mix of outcomes the items had.
    verify(listener, times(1)).broadcast(anyString(), any(), any());
    verify(service).releaseActionData(actionData);
  }

  @Test
  void aCancellationLeavesTheItemsNotYetReachedAndStaysTheStatusTold() throws Exception {
    List<String> seen = new ArrayList<>();
    BulkItemAction action = id -> {
      seen.add(id);
      // The action is canceled while the second item is treated
      if ("b".equals(id)) {
        // The cancellation is set from inside an item. The thread must check the status before
        // each next item and must not overwrite CANCELED with a final status.
        actionData.setStatus("CANCELED");
      }
      return true;
    };

    new ActionThread(service, listener, actionData, List.of("a", "b", "c", "d"), action).processAction();

    // Only the items treated before the cancellation are listed, and the
    // status told while the action is alive is not lost on the way
    assertEquals(List.of("a", "b"), seen);
    assertEquals("CANCELED", actionData.getStatus());
    assertEquals(List.of("a", "b"), actionData.getTreatedItemsIds());
    verify(listener, times(1)).broadcast("bulk_actions_document_event", john, actionData);
    verify(service).releaseActionData(actionData);
  }

  @Test
  void anActionStartedForNoOneRunsAsNoOne() throws Exception {
    // With no identity on the action, the items run with no conversation state at all, not as the
    // thread's previous user.
    actionData.setIdentity(null);
    List<ConversationState> states = new ArrayList<>();

    new ActionThread(service, listener, actionData, List.of("a"), id -> states.add(ConversationState.getCurrent()))
                                                                                                                   .processAction();

    // The items are treated with no conversation state
    assertEquals(1, states.size());
    assertNull(states.get(0));
    assertSame(before, ConversationState.getCurrent());
  }

  @Test
  void aRunThatBreaksOffGivesTheThreadItsStateBackAndForgetsTheAction() {
    // The run breaks off on an error that escapes the item action
    ActionThread thread =
                        new ActionThread(service, listener, actionData, List.of("a", "b"), id -> {
                          // An Error is not treated as an item failure and escapes processAction,
                          // but the cleanup still has to run.
                          throw new StackOverflowError("The run breaks off");
                        });

    assertThrows(StackOverflowError.class, thread::processAction);

    // Whatever happens, the thread keeps its state and the action is forgotten
    assertSame(before, ConversationState.getCurrent());
    verify(service).releaseActionData(actionData);
  }
}
