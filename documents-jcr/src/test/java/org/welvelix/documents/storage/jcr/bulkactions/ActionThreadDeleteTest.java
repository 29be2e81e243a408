/*
 * Checks that a bulk DELETE action moves each file to the trash as the action's user and not as
 * the thread's own user. The thread starts as mary and the action belongs to john. The mocked
 * storage records each item it receives together with the user who is current at that moment. The
 * test then checks three things after the run: the calls were made as john, the action ended
 * successfully, and mary's state is back on the thread.
 */
package org.welvelix.documents.storage.jcr.bulkactions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.ArrayList;
import java.util.List;

import org.welvelix.documents.model.AbstractNode;
import org.welvelix.documents.model.ActionData;
import org.welvelix.documents.model.FileNode;
import org.welvelix.documents.storage.JCRDeleteFileStorage;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.Identity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ActionThreadDeleteTest {

  private final BulkStorageActionService service    = mock(BulkStorageActionService.class);

  private final JCRDeleteFileStorage     deleteStorage = mock(JCRDeleteFileStorage.class);

  private final Identity                 john       = new Identity("john");

  private ConversationState              before;

  private ActionData                     actionData;

  @BeforeEach
  void setUp() {
    before = new ConversationState(new Identity("mary"));
    // Setting a different user first lets the test tell whether the run switched to john and then
    // restored this exact state.
    ConversationState.setCurrent(before);

    actionData = new ActionData();
    actionData.setActionId("12");
    actionData.setActionType("DELETE");
    actionData.setIdentity(john);
    actionData.setStatus("STARTED");
    // A lookup of id 12 yields this same object, so the status the thread sets is the one read
    // after the run.
    when(service.getActionDataById("12")).thenReturn(actionData);
  }

  @AfterEach
  void tearDown() {
    // Clearing the state keeps mary from leaking into other tests run on this thread.
    ConversationState.setCurrent(null);
  }

  @Test
  void eachItemIsMovedToTheTrashAsTheUserOfTheActionAndTheThreadGetsItsStateBack() throws Exception {
    List<String> seen = new ArrayList<>();
    doAnswer(invocation -> {
      // Argument index 2 carries the item id, so item a gives "a as john" when the switch worked.
      seen.add(invocation.getArgument(2) + " as " + ConversationState.getCurrent().getIdentity().getUserId());
      return null;
    }).when(deleteStorage).deleteDocument(any(), anyString(), anyString(), anyBoolean(), anyBoolean(), anyLong(),
                                          any(), anyLong());

    new ActionThread(null,
                     deleteStorage,
                     service,
                     mock(ListenerService.class),
                     null,
                     actionData,
                     null,
                     null,
                     null,
                     List.of(item("a"), item("b")),
                     7L).processAction();

    // Each one is moved to the trash as the user of the action
    assertEquals(List.of("a as john", "b as john"), seen);
    assertEquals("DONE_SUCCESSFULLY", actionData.getStatus());
    // The assertSame check requires the very object set in setUp, not just an equal one.
    assertSame(before, ConversationState.getCurrent());
  }

  private static AbstractNode item(String id) {
    FileNode file = new FileNode();
    file.setId(id);
    file.setPath("/Groups/spaces/marketing/Documents/" + id + ".txt");
    return file;
  }
}
