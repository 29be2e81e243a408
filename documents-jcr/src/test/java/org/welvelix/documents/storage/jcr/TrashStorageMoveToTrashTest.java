/*
 * Drives TrashStorageImpl.moveToTrash against an in-memory FakeJcr tree and checks each effect it
 * leaves behind. setUp builds a trash home at /Trash, John's private Documents folder with its own
 * privileges, and the marketing space's Documents folder. It wires mocked services for the system
 * provider, path lookups, identities 7 and 9, the space and the init params, then builds an
 * anonymous subclass whose two hooks hand back the test's system provider and recycle bin service.
 * Each test adds items, calls moveToTrash through John's or the system session, and then reads the
 * resulting tree, the FakeJcr counters (saves, refreshes, moves, writers, statements) and the
 * mocks' recorded calls. After every test, a check asserts that no mark was changed on a node
 * after its move within the same save.
 */
package org.welvelix.documents.storage.jcr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.security.AccessControlException;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.ValueParam;
import org.welvelix.documents.service.RecycleBinService;
import org.welvelix.documents.storage.jcr.FakeJcr.Item;
import org.welvelix.services.jcr.RepositoryService;
import org.welvelix.services.jcr.access.PermissionType;
import org.welvelix.services.jcr.core.ManageableRepository;
import org.welvelix.services.jcr.ext.app.SessionProviderService;
import org.welvelix.services.jcr.ext.common.SessionProvider;
import org.welvelix.services.jcr.ext.hierarchy.NodeHierarchyCreator;
import org.welvelix.services.jcr.impl.core.ItemImpl;
import org.welvelix.services.jcr.impl.core.LocationFactory;
import org.welvelix.services.jcr.impl.core.NamespaceRegistryImpl;
import org.welvelix.services.jcr.impl.core.SessionImpl;
import org.welvelix.services.jcr.impl.core.query.DefaultQueryNodeFactory;
import org.welvelix.services.jcr.impl.core.query.sql.JCRSQLQueryBuilder;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentMatcher;
import org.mockito.InOrder;
import org.mockito.MockedStatic;

/**
 * Tests of {@link TrashStorageImpl#moveToTrash} over a fake JCR: effects on
 * nodes, properties and mixins, owner and size facts, shortcuts, listener
 * notification, the save and the refusals.
 */
class TrashStorageMoveToTrashTest {

  /**
   * Serves both as the FakeJcr workspace and as the trashWorkspace param, so documents and trash
   * share one workspace unless a test links another.
   */
  private static final String WORKSPACE = "collaboration";

  /**
   * getUserNode for john is stubbed to resolve to the node at this path, so it is the home the
   * storage sees for him.
   */
  private static final String JOHN_HOME = "/Users/j___/jo___/joh___/john";

  /**
   * The bin of John's personal drive repeats his home path under the trash home; for example,
   * Private/Documents/report.docx is expected to land at JOHN_BIN + "/report.docx".
   */
  private static final String JOHN_BIN = "/Trash" + JOHN_HOME;

  /**
   * John's identity id; the tests expect it as exo:recycleBinOwner ("7") and as the first argument
   * of itemTrashed (7).
   */
  private static final String JOHN_ID = "7";

  /**
   * The marketing space's identity id; a deletion from the space drive is expected to be reported
   * as itemTrashed(9, size).
   */
  private static final String MARKETING_ID = "9";

  /**
   * Class-wide static mock. Mockito binds a static mock to the creating thread until close, so it
   * is opened once in BeforeAll and released in AfterAll.
   */
  private static MockedStatic<CommonsUtils> commonsUtils;

  /**
   * Rebuilt in each setUp, so no tree, counter or failure armed with failNextSave carries over
   * between tests.
   */
  private FakeJcr               jcr;

  /**
   * System session of the FakeJcr; every write is expected to go through it, as shown by the
   * writers check in the one-save test.
   */
  private SessionImpl           systemSession;

  /**
   * John's session, which is used to hand nodes to moveToTrash. Tests stub and verify calls on it
   * with Mockito (checkPermission, getActionHandler), so Mockito must be able to stub and verify
   * the object FakeJcr.session returns.
   */
  private SessionImpl           johnSession;

  /**
   * Returned by the overridden createSystemProvider. Tests stub getSession on it per workspace and
   * count its close calls.
   */
  private SessionProvider       systemProvider;

  /**
   * Mocked, so broadcast does nothing unless a test stubs it; tests record or fail the FileRemoved
   * event through it.
   */
  private ListenerService       listenerService;

  private TrashStorageImpl      trashStorage;

  /**
   * Deliberately not final: getRecycleBinService reads this field on every call, so a test that
   * sets it to null changes what the storage gets for later deletions.
   */
  private RecycleBinService     recycleBinService = mock(RecycleBinService.class);

  @BeforeAll
  static void mockContainerLookups() {
    // No stubbing is added, so every static CommonsUtils call returns Mockito's defaults (null,
    // zero or false) for the whole class.
    commonsUtils = mockStatic(CommonsUtils.class);
  }

  @AfterAll
  static void releaseContainerLookups() {
    commonsUtils.close();
  }

  /**
   * Runs after each test's own assertions, so it also covers tests that only check positions or
   * ids.
   */
  @AfterEach
  void noMixinIsChangedAfterAMoveInTheSameSave() {
    // no test may change a mark on a node after its move within the same save
    assertEquals(List.of(), jcr.getMarksChangedAfterAMove());
  }

  @BeforeEach
  void setUp() throws Exception {
    // The workspace name given here is the one the storage is configured to trash into.
    jcr = new FakeJcr(WORKSPACE);
    // The trash home named by the trashHomeNodePath param; bin folders are created under it.
    jcr
            .add("/Trash", "nt:unstructured");
    // Private carries privileges of its own. The personal-drive test expects exactly these two
    // entries, in this order, as the exo:recycleBinPermissions snapshot of a document below it.
    jcr
            .add(JOHN_HOME + "/Private", "nt:unstructured")
            .mixin("exo:privilegeable")
            .permission("john", "read")
            .permission("john", "add_node");
    // Its id is read in the personal-drive test and expected back as exo:restoreParentId of a
    // document deleted from it.
    jcr
            .add(JOHN_HOME + "/Private/Documents", "nt:folder")
            .mixin("mix:referenceable");
    // The space drive: with groupsPath mapped to /Groups, the group id /spaces/marketing is what
    // spaceService resolves to the marketing space.
    jcr
            .add("/Groups/spaces/marketing/Documents", "nt:unstructured");
    // Commits the built tree before any session is opened; tests that add marks or shortcuts
    // commit again before calling moveToTrash.
    jcr.commit();
    systemSession = jcr.session("__system");
    johnSession = jcr.session("john");
    ManageableRepository repository = mock(ManageableRepository.class);
    RepositoryService repositoryService = mock(RepositoryService.class);
    // The repository is a bare mock; only its presence as the current repository is needed here.
    when(repositoryService.getCurrentRepository()).thenReturn(repository);
    systemProvider = mock(SessionProvider.class);
    // Lenient because not every path asks for a session. Any workspace gets the system session
    // until a test stubs dms-system more specifically.
    lenient().when(systemProvider.getSession(anyString(), any())).thenReturn(systemSession);
    listenerService = mock(ListenerService.class);
    NodeHierarchyCreator nodeHierarchyCreator = mock(NodeHierarchyCreator.class);
    // These two roots tell group and user paths apart. A path under neither, such as /sites or
    // /Application Data, is treated as belonging to no drive.
    lenient().when(nodeHierarchyCreator.getJcrPath("groupsPath")).thenReturn("/Groups");
    lenient().when(nodeHierarchyCreator.getJcrPath("usersPath")).thenReturn("/Users");
    // thenAnswer builds the node at call time, so it reflects the tree as it stands during
    // moveToTrash, not as it stood in setUp.
    lenient().when(nodeHierarchyCreator.getUserNode(any(), eq("john")))
             .thenAnswer(invocation -> jcr.node(systemSession, jcr.at(JOHN_HOME)));
    IdentityManager identityManager = mock(IdentityManager.class);
    // John is a user identity with id 7; both lookups by name and by id return the same object.
    Identity john = new Identity("organization", "john");
    john.setId(JOHN_ID);
    // The space identity, with id 9, is resolved the same way by name and by id.
    Identity marketing = new Identity("space", "marketing");
    marketing.setId(MARKETING_ID);
    lenient().when(identityManager.getOrCreateUserIdentity("john")).thenReturn(john);
    lenient().when(identityManager.getIdentity(JOHN_ID)).thenReturn(john);
    lenient().when(identityManager.getOrCreateSpaceIdentity("marketing")).thenReturn(marketing);
    lenient().when(identityManager.getIdentity(MARKETING_ID)).thenReturn(marketing);
    SpaceService spaceService = mock(SpaceService.class);
    // Found both by group id and by pretty name, so either lookup from a /Groups/spaces/marketing
    // path reaches it.
    Space space = new Space();
    space.setPrettyName("marketing");
    space.setGroupId("/spaces/marketing");
    lenient().when(spaceService.getSpaceByGroupId("/spaces/marketing")).thenReturn(space);
    lenient().when(spaceService.getSpaceByPrettyName("marketing")).thenReturn(space);
    // Only the trash workspace and the trash home path are configured.
    InitParams params = new InitParams();
    params.addParameter(valueParam("trashWorkspace", WORKSPACE));
    params.addParameter(valueParam("trashHomeNodePath", "/Trash"));
    // A subclass overrides the two package-private hooks, so the storage uses this test's provider
    // and service instead of container lookups.
    trashStorage = new TrashStorageImpl(repositoryService,
                                        mock(SessionProviderService.class),
                                        listenerService,
                                        nodeHierarchyCreator,
                                        identityManager,
                                        spaceService,
                                        params) {
      @Override
      SessionProvider createSystemProvider() {
        // The same provider on each call, so close calls add up across deletions (two in the
        // one-save test).
        return systemProvider;
      }

      @Override
      RecycleBinService getRecycleBinService() {
        // Reads the field at call time rather than capturing it, which lets a test switch to null
        // midway.
        return recycleBinService;
      }
    };
  }

  /**
   * Archive holds 5 + 7 = 12 bytes in John's drive, and plan.txt holds 3 in marketing. The
   * expected reports are therefore (7, 12) and (9, 3).
   */
  @Test
  void aDeletionFromADriveIsReportedWithItsDriveAndItsSizeOnceItIsSaved() throws Exception {
    jcr.add(JOHN_HOME + "/Private/Documents/archive", "nt:folder");
    jcr.addFile(JOHN_HOME + "/Private/Documents/archive/a.txt", 5);
    jcr.addFile(JOHN_HOME + "/Private/Documents/archive/b.txt", 7);
    Item file = jcr.addFile("/Groups/spaces/marketing/Documents/plan.txt", 3);
    // A one-element array because the lambda may only capture effectively final locals but must
    // write the count.
    int[] savesAtReport = new int[1];
    // Only the (7, 12) report records the save count, so the value belongs to the first deletion
    // alone.
    doAnswer(invocation -> {
      savesAtReport[0] = jcr.getSaves();
      return null;
    }).when(recycleBinService).itemTrashed(7, 12);
    trashStorage.moveToTrash(jcr.node(johnSession, jcr.at(JOHN_HOME + "/Private/Documents/archive")),
                             mock(SessionProvider.class),
                             "john");
    // The count of saves once the first deletion has returned. The report recorded by itemTrashed must see
    // this same count, which proves it ran after that deletion's save.
    int savesOfTheFirst = jcr.getSaves();
    trashStorage.moveToTrash(jcr.node(johnSession, file), mock(SessionProvider.class), "john");
    // each deletion is reported with the identity of its drive and its size,
    // once its save ran
    verify(recycleBinService).itemTrashed(7, 12);
    verify(recycleBinService).itemTrashed(9, 3);
    // Had itemTrashed run before the first deletion's save, the recorded count would be lower than
    // this one.
    assertEquals(savesOfTheFirst, savesAtReport[0]);
  }

  @Test
  void aDeletionFromNoDriveAndOneThatIsNotSavedAreNotReported() throws Exception {
    // /Application Data lies under neither /Users nor /Groups, so this deletion has no drive to
    // report.
    Item form = jcr.addFile("/Application Data/form.txt", 4);
    trashStorage.moveToTrash(jcr.node(johnSession, form), mock(SessionProvider.class), "john");
    // A deletion from John's drive runs before the cleared invocations, so the failing one below
    // is not its first.
    Item first = jcr.addFile(JOHN_HOME + "/Private/Documents/first.txt", 1);
    trashStorage.moveToTrash(jcr.node(johnSession, first), mock(SessionProvider.class), "john");
    // Forgets the reports so far, so never() below speaks only of the failing deletion.
    clearInvocations(recycleBinService);
    Item file = jcr.addFile(JOHN_HOME + "/Private/Documents/report.docx", 10);
    Node node = jcr.node(johnSession, file);
    // Arms one save failure, so the save of the next moveToTrash throws this exception.
    jcr.failNextSave(new RepositoryException("save refused"));
    assertThrows(RepositoryException.class,
                 () -> trashStorage.moveToTrash(node, mock(SessionProvider.class), "john"));
    verify(recycleBinService, never()).itemTrashed(anyLong(), anyLong());
  }

  @Test
  void aDeletionStandsWhenItsReportFailsOrFindsNoService() throws Exception {
    // Two one-byte files, each reported as (7, 1) if reported at all.
    Item first = jcr.addFile(JOHN_HOME + "/Private/Documents/first.txt", 1);
    Item second = jcr.addFile(JOHN_HOME + "/Private/Documents/second.txt", 1);
    // The first report throws an unchecked exception; the deletion is still expected to stand.
    doThrow(new IllegalStateException("The database refuses the statement")).when(recycleBinService)
                                                                            .itemTrashed(7l, 1);
    trashStorage.moveToTrash(jcr.node(johnSession, first), mock(SessionProvider.class), "john");
    // The hook now returns null, so the second deletion finds no service.
    recycleBinService = null;
    trashStorage.moveToTrash(jcr.node(johnSession, second), mock(SessionProvider.class), "john");
    assertNotNull(jcr.at("/Trash" + JOHN_HOME + "/first.txt"));
    assertNotNull(jcr.at("/Trash" + JOHN_HOME + "/second.txt"));
    // both deletions stood: no session was refreshed
    assertEquals(0, jcr.getRefreshes());
    // Both deletions still broadcast FileRemoved, so neither report's failure stopped the
    // notification.
    verify(listenerService, times(2)).broadcast(eq("FileActivityNotify.event.FileRemoved"),
                                                any(),
                                                any());
  }

  @Test
  void aDocumentOfAPersonalDriveGoesToItsBinFolderWithItsFacts() throws Exception {
    // Ten bytes in John's drive: expected owner "7" and size 10.
    Item file = jcr.addFile(JOHN_HOME + "/Private/Documents/report.docx", 10);
    // A title that differs in case from the node name; the expected exo:recycleBinName
    // "report.docx" is the node name, not this title.
    file.set("exo:title", "Report.DOCX");
    jcr.commit();
    // Read before the move so it can be compared with exo:restoreParentId afterwards.
    String documentsId = jcr.at(JOHN_HOME + "/Private/Documents").getId();
    // Taken before the call, so exo:deletedDate must be this instant or later.
    Calendar before = Calendar.getInstance();
    String trashId = trashStorage.moveToTrash(jcr.node(johnSession, file),
                                              mock(SessionProvider.class),
                                              "john");
    Item trashed = jcr.at(JOHN_BIN + "/report.docx");
    assertNotNull(trashed);
    // The move keeps the node's id; the trashed node is the same node, not a copy.
    assertEquals(file.getId(), trashed.getId());
    assertNull(jcr.at(JOHN_HOME + "/Private/Documents/report.docx"));
    assertTrue(trashed.has("exo:restoreLocation"));
    assertTrue(trashed.has("exo:recycleBinItem"));
    assertEquals(JOHN_HOME + "/Private/Documents/report.docx", trashed.get("exo:restorePath"));
    assertEquals(WORKSPACE, trashed.get("exo:restoreWorkspace"));
    // The id returned by moveToTrash is the one written on the node.
    assertEquals(trashId, trashed.get("exo:trashId"));
    assertEquals("7", trashed.get("exo:recycleBinOwner"));
    assertEquals(documentsId, trashed.get("exo:restoreParentId"));
    assertEquals("john", trashed.get("exo:deletedBy"));
    assertEquals(10l, trashed.get("exo:recycleBinSize"));
    assertEquals("report.docx", trashed.get("exo:recycleBinName"));
    assertFalse(((Calendar) trashed.get("exo:deletedDate")).before(before));
    // exo:recycleBinOf is expected only on shortcuts trashed along with a document, never on the
    // deleted document itself.
    assertFalse(trashed.getProperties().containsKey("exo:recycleBinOf"));
    assertArrayEquals(new String[] { "john read", "john add_node" },
                      (String[]) trashed.get("exo:recycleBinPermissions"));
  }

  @Test
  void theMoveAndTheFactsAreOneSaveOfASessionMove() throws Exception {
    // The count is taken after a first deletion, so only the second deletion's saves are measured;
    // the expectation is exactly one.
    Item first = jcr.addFile(JOHN_HOME + "/Private/Documents/first.txt", 1);
    trashStorage.moveToTrash(jcr.node(johnSession, first), mock(SessionProvider.class), "john");
    int savesBefore = jcr.getSaves();
    Item file = jcr.addFile(JOHN_HOME + "/Private/Documents/report.docx", 10);
    trashStorage.moveToTrash(jcr.node(johnSession, file), mock(SessionProvider.class), "john");
    assertEquals(savesBefore + 1, jcr.getSaves());
    // and the move is the one of the session, not the workspace's
    assertEquals(JOHN_HOME + "/Private/Documents/report.docx -> " + JOHN_BIN + "/report.docx",
                 jcr.getMoves().get(1));
    // A workspace move would save on its own, apart from the facts; never() pins the move to the
    // session.
    verify(systemSession.getWorkspace(), never()).move(anyString(), anyString());
    // only the system session wrote
    assertEquals(Set.of("__system"), jcr.getWriters());
    // the system provider is closed after each deletion
    verify(systemProvider, times(2)).close();
  }

  @Test
  void aFailedSaveLeavesTheDocumentWhereItWas() throws Exception {
    // A prior deletion, so the failing one runs like the second deletion in the one-save test.
    Item first = jcr.addFile(JOHN_HOME + "/Private/Documents/first.txt", 1);
    trashStorage.moveToTrash(jcr.node(johnSession, first), mock(SessionProvider.class), "john");
    Item file = jcr.addFile(JOHN_HOME + "/Private/Documents/report.docx", 10);
    Node node = jcr.node(johnSession, file);
    RepositoryException failure = new RepositoryException("save refused");
    // The save inside the next moveToTrash will throw this instance.
    jcr.failNextSave(failure);
    // the exception of the save goes to the caller and the added marks are undone
    assertSame(failure,
               assertThrows(RepositoryException.class,
                            () -> trashStorage.moveToTrash(node,
                                                           mock(SessionProvider.class),
                                                           "john")));
    Item untouched = jcr.at(JOHN_HOME + "/Private/Documents/report.docx");
    assertNotNull(untouched);
    // The node had no mixins or properties before, so anything left here would be a mark that was
    // not undone.
    assertTrue(untouched.getMixins().isEmpty());
    assertTrue(untouched.getProperties().isEmpty());
    assertNull(jcr.at(JOHN_BIN + "/report.docx"));
    // the session is rolled back once
    assertEquals(1, jcr.getRefreshes());
    // no listener is told of a move that was not saved
    verify(listenerService, never()).broadcast(eq("FileActivityNotify.event.FileRemoved"),
                                               any(),
                                               argThat(isAt(JOHN_BIN + "/report.docx")));
  }

  /**
   * The save count recorded inside the broadcast must equal the final count. Only one save
   * happens, so a broadcast run before it would have recorded one less.
   */
  @Test
    // FileRemoved is broadcast only after the move has been saved
  void theListenersAreToldOnceTheMoveIsSaved() throws Exception {
    Item file = jcr.addFile(JOHN_HOME + "/Private/Documents/report.docx", 10);
    int[] savesAtBroadcast = new int[1];
    doAnswer(invocation -> {
      savesAtBroadcast[0] = jcr.getSaves();
      return null;
    }).when(listenerService)
      .broadcast(eq("FileActivityNotify.event.FileRemoved"), isNull(), any());
    trashStorage.moveToTrash(jcr.node(johnSession, file),
                             mock(SessionProvider.class),
                             "john");
    verify(listenerService).broadcast(eq("FileActivityNotify.event.FileRemoved"),
                                      isNull(),
                                      argThat(isAt(JOHN_BIN + "/report.docx")));
    // the broadcast only ever ran after the save
    assertEquals(jcr.getSaves(), savesAtBroadcast[0]);
  }

  @Test
    // a failing listener must not undo a move already saved
  void aFailingListenerDoesNotUndoTheMove() throws Exception {
    Item file = jcr.addFile(JOHN_HOME + "/Private/Documents/report.docx", 10);
    // Every broadcast throws, including the FileRemoved event fired after the save.
    doThrow(new IllegalStateException("listener failed")).when(listenerService)
                                                         .broadcast(anyString(), any(), any());
    String trashId = trashStorage.moveToTrash(jcr.node(johnSession, file),
                                              mock(SessionProvider.class),
                                              "john");
    // A returned id and a node in the bin show the exception from the listener did not undo the
    // move.
    assertNotNull(trashId);
    assertNotNull(jcr.at(JOHN_BIN + "/report.docx"));
  }

  @Test
    // the bin folders: their marks, the system-only rights of the first level
    // and the plain folder types
  void theBinFolderIsMarkedAndItsFirstLevelIsReadableByTheSystemOnly() throws Exception {
    // A personal-drive document, so bin folders are created along the home path under /Trash.
    Item file = jcr.addFile(JOHN_HOME + "/Private/Documents/report.docx", 10);
    trashStorage.moveToTrash(jcr.node(johnSession, file), mock(SessionProvider.class), "john");
    Item firstLevel = jcr.at("/Trash/Users");
    assertTrue(firstLevel.has("exo:recycleBinFolder"));
    assertTrue(firstLevel.has("exo:privilegeable"));
    // One entry per PermissionType.ALL member, each held by __system, so only the system identity
    // has rights on the first level.
    assertEquals(PermissionType.ALL.length, firstLevel.getPermissions().size());
    for (String[] permission : firstLevel.getPermissions()) {
      assertEquals("__system", permission[0]);
    }
    // the levels below carry no permissions of their own
    for (String level : List.of("/Trash/Users/j___",
                                "/Trash/Users/j___/jo___",
                                "/Trash/Users/j___/jo___/joh___",
                                JOHN_BIN)) {
      Item below = jcr.at(level);
      assertTrue(below.has("exo:recycleBinFolder"), level);
      assertFalse(below.has("exo:privilegeable"), level);
      assertFalse(below.has("exo:recycleBinItem"), level);
      assertEquals("nt:unstructured", below.primaryType, level);
    }
  }

  @Test
  void aDocumentOfASpaceDriveGoesToTheSpaceBinFolder() throws Exception {
    // A 4-byte file in the marketing space drive.
    Item file = jcr.addFile("/Groups/spaces/marketing/Documents/plan.txt", 4);
    trashStorage.moveToTrash(jcr.node(johnSession, file), mock(SessionProvider.class), "john");
    // The space bin drops the Documents level: the file lands directly under
    // /Trash/Groups/spaces/marketing.
    Item trashed = jcr.at("/Trash/Groups/spaces/marketing/plan.txt");
    assertNotNull(trashed);
    assertEquals(MARKETING_ID, trashed.get("exo:recycleBinOwner"));
    // The first level under /Trash for groups gets its own privileges as well.
    assertTrue(jcr.at("/Trash/Groups").has("exo:privilegeable"));
    // no restore parent is recorded for a space document
    assertFalse(trashed.getProperties().containsKey("exo:restoreParentId"));
  }

  @Test
    // a node outside any drive is still trashed, under the home of the trash
  void aDocumentOfNoDriveStaysUnderTheTrashHomeAndBelongsToNoBin() throws Exception {
    // /sites is under neither /Users nor /Groups, so no drive, owner or bin folder applies.
    Item file = jcr.addFile("/sites/intranet/page.html", 3);
    trashStorage.moveToTrash(jcr.node(johnSession, file), mock(SessionProvider.class), "john");
    // Trashed straight under the trash home, keeping its name.
    Item trashed = jcr.at("/Trash/page.html");
    assertNotNull(trashed);
    assertTrue(trashed.has("exo:recycleBinItem"));
    assertFalse(trashed.getProperties().containsKey("exo:recycleBinOwner"));
    assertEquals("john", trashed.get("exo:deletedBy"));
    assertNotNull(trashed.get("exo:deletedDate"));
    // a single save
    assertEquals(1, jcr.getSaves());
  }

  @Test
    // a folder is sized by the files below it; symlinks are not followed
  void aFolderIsSizedByTheFilesItHolds() throws Exception {
    // Archive holds a.txt (5) and sub/b.txt (7), with b.txt one level deeper, plus a symlink to an
    // id not in the tree.
    Item folder = jcr.add(JOHN_HOME + "/Private/Documents/archive", "nt:folder");
    jcr.addFile(JOHN_HOME + "/Private/Documents/archive/a.txt", 5);
    jcr.addFile(JOHN_HOME + "/Private/Documents/archive/sub/b.txt", 7);
    jcr
       .add(JOHN_HOME + "/Private/Documents/archive/link", "exo:symlink")
       .set("exo:uuid", "elsewhere");
    jcr.commit();
    // The folder is looked up again by id after the commit before being handed to the session.
    trashStorage.moveToTrash(jcr.node(johnSession, jcr.find(folder.getId())),
                             mock(SessionProvider.class),
                             "john");
    assertEquals(12l, jcr.at(JOHN_BIN + "/archive").get("exo:recycleBinSize"));
  }

  @Test
  void aDocumentWithPermissionsOfItsOwnKeepsNoSnapshot() throws Exception {
    Item file = jcr.addFile(JOHN_HOME + "/Private/Documents/shared.txt", 2);
    // The file gets its own privileges (mary read) on top of those inherited from Private.
    file.mixin("exo:privilegeable").permission("mary", "read");
    jcr.commit();
    trashStorage.moveToTrash(jcr.node(johnSession, file), mock(SessionProvider.class), "john");
    Item trashed = jcr.at(JOHN_BIN + "/shared.txt");
    // With privileges of its own, no snapshot is written and the node keeps its single entry.
    assertFalse(trashed.getProperties().containsKey("exo:recycleBinPermissions"));
    assertEquals(1, trashed.getPermissions().size());
  }

  @Test
    // The shortcuts pointing to the deleted document are trashed with it in the
    // same save, as items of their own marked as belonging to the document
  void theShortcutsToADeletedDocumentAreTrashedWithItInTheSameSave() throws Exception {
    Item file = jcr.addFile(JOHN_HOME + "/Private/Documents/report.docx", 10);
    // A shortcut in marketing pointing by exo:uuid and exo:workspace to the document.
    Item shortcut = jcr
                          .add("/Groups/spaces/marketing/Documents/report.docx", "exo:symlink")
                          .set("exo:uuid", file.getId())
                          .set("exo:workspace", WORKSPACE);
    // a shortcut that is already in the trash
    Item alreadyTrashed = jcr
                                .add("/Trash/old-shortcut", "exo:symlink")
                                .set("exo:uuid", file.getId())
                                .set("exo:workspace", WORKSPACE);
    jcr.commit();
    // A prior deletion, so the save count below measures only the document's deletion.
    Item first = jcr.addFile(JOHN_HOME + "/Private/Documents/first.txt", 1);
    trashStorage.moveToTrash(jcr.node(johnSession, first), mock(SessionProvider.class), "john");
    int savesBefore = jcr.getSaves();
    String trashId = trashStorage.moveToTrash(jcr.node(johnSession, jcr.find(file.getId())),
                                              mock(SessionProvider.class),
                                              "john");
    // the document and its shortcut are one save
    assertEquals(savesBefore + 1, jcr.getSaves());
    Item trashedShortcut = jcr.find(shortcut.getId());
    // The shortcut follows the document into John's bin, not the marketing bin. It takes the same
    // name, so it is the second same-name sibling, [2].
    assertEquals(JOHN_BIN + "/report.docx[2]",
                 jcr.pathOf(trashedShortcut));
    // Links the shortcut to the document's trash id, while the shortcut gets a distinct trash id
    // of its own.
    assertEquals(trashId,
                 trashedShortcut.get("exo:recycleBinOf"));
    assertTrue(trashedShortcut.has("exo:recycleBinItem"));
    assertEquals("/Groups/spaces/marketing/Documents/report.docx", trashedShortcut.get("exo:restorePath"));
    assertNotEquals(trashId,
                    trashedShortcut.get("exo:trashId"));
    assertEquals("john", trashedShortcut.get("exo:deletedBy"));
    // Shortcuts carry no owner and no size; they are items that belong to the document.
    assertFalse(trashedShortcut.getProperties().containsKey("exo:recycleBinOwner"));
    assertFalse(trashedShortcut.getProperties().containsKey("exo:recycleBinSize"));
    // the shortcut already in the trash is left alone
    assertEquals("/Trash/old-shortcut", jcr.pathOf(jcr.find(alreadyTrashed.getId())));
    assertFalse(jcr.find(alreadyTrashed.getId()).has("exo:recycleBinItem"));
    // FileRemoved is broadcast for the shortcut too, at its bin path.
    verify(listenerService).broadcast(eq("FileActivityNotify.event.FileRemoved"),
                                      isNull(),
                                      argThat(isAt(JOHN_BIN + "/report.docx[2]")));
  }

  @Test
  void aFailedSaveLeavesTheShortcutsInPlaceToo() throws Exception {
    // Runs a first deletion, so the failing deletion is not the first.
    Item first = jcr.addFile(JOHN_HOME + "/Private/Documents/first.txt", 1);
    trashStorage.moveToTrash(jcr.node(johnSession, first), mock(SessionProvider.class), "john");
    Item file = jcr.addFile(JOHN_HOME + "/Private/Documents/report.docx", 10);
    Item shortcut = jcr
                          .add("/Groups/spaces/marketing/Documents/report.docx", "exo:symlink")
                          .set("exo:uuid", file.getId())
                          .set("exo:workspace", WORKSPACE);
    jcr.commit();
    Node node = jcr.node(johnSession, jcr.find(file.getId()));
    // The one save that would carry both the document and its shortcut fails.
    jcr.failNextSave(new RepositoryException("save refused"));
    assertThrows(RepositoryException.class,
                 () -> trashStorage.moveToTrash(node,
                                                mock(SessionProvider.class),
                                                "john"));
    // the shortcut and the document are back where they were
    assertEquals("/Groups/spaces/marketing/Documents/report.docx", jcr.pathOf(jcr.find(shortcut.getId())));
    assertEquals(JOHN_HOME + "/Private/Documents/report.docx",
                 jcr.pathOf(jcr.find(file.getId())));
  }

  @Test
    // Deleting a folder trashes the shortcuts outside it that point to its
    // documents, while the shortcuts it holds simply move with it
  void theShortcutsToTheDocumentsOfADeletedFolderFollowItButNotTheOnesItHolds() throws Exception {
    // Archive holds a.txt, a shortcut to it outside the folder (in marketing) and another shortcut
    // to it inside the folder.
    Item folder = jcr.add(JOHN_HOME + "/Private/Documents/archive", "nt:folder");
    Item file = jcr.addFile(JOHN_HOME + "/Private/Documents/archive/a.txt", 5);
    Item outside = jcr
                         .add("/Groups/spaces/marketing/Documents/a.txt", "exo:symlink")
                         .set("exo:uuid", file.getId())
                         .set("exo:workspace", WORKSPACE);
    Item inside = jcr
                        .add(JOHN_HOME + "/Private/Documents/archive/a-link", "exo:symlink")
                        .set("exo:uuid", file.getId())
                        .set("exo:workspace", WORKSPACE);
    jcr.commit();
    String trashId = trashStorage.moveToTrash(jcr.node(johnSession, jcr.find(folder.getId())),
                                              mock(SessionProvider.class),
                                              "john");
    // The outside shortcut joins John's bin under its own name and is tied to the folder's trash
    // id, not to a.txt's.
    assertEquals(JOHN_BIN + "/a.txt", jcr.pathOf(jcr.find(outside.getId())));
    assertEquals(trashId, jcr.find(outside.getId()).get("exo:recycleBinOf"));
    // The inside shortcut simply moves with the folder and stays unmarked.
    assertEquals(JOHN_BIN + "/archive/a-link", jcr.pathOf(jcr.find(inside.getId())));
    assertFalse(jcr.find(inside.getId()).has("exo:recycleBinItem"));
    // Descendants of a trashed folder are not items of their own.
    assertFalse(jcr.find(file.getId()).has("exo:recycleBinItem"));
  }

  @Test
    // a deleted shortcut is trashed as an item of its own, and no search for
    // shortcuts pointing to it is made
  void aDeletedShortcutIsAnItemOfItsOwnAndLooksForNoShortcut() throws Exception {
    Item shortcut = jcr
                          .add(JOHN_HOME + "/Private/Documents/a-link", "exo:symlink")
                          .set("exo:uuid", "target")
                          .set("exo:workspace", WORKSPACE);
    jcr.commit();
    trashStorage.moveToTrash(jcr.node(johnSession, shortcut), mock(SessionProvider.class), "john");
    Item trashed = jcr.at(JOHN_BIN + "/a-link");
    // The shortcut is its own item in John's drive: owner "7" and size 0, as the size of a symlink
    // is never summed.
    assertEquals(JOHN_ID, trashed.get("exo:recycleBinOwner"));
    assertEquals(0l, trashed.get("exo:recycleBinSize"));
    // No statement at all was issued, so no search for shortcuts ran.
    assertTrue(jcr.getStatements().isEmpty());
  }

  @Test
    // stale marks of an earlier stay in the trash are replaced by the facts of
    // the new deletion
  void marksLeftByAnEarlierStayInTheTrashAreWrittenAgain() throws Exception {
    Item file = jcr.addFile(JOHN_HOME + "/Private/Documents/report.docx", 10);
    // Marks from an earlier stay in the trash: a wrong path, trash id, owner, link and deleter.
    file
        .mixin("exo:restoreLocation", "exo:recycleBinItem")
        .set("exo:restorePath", "/somewhere/else")
        .set("exo:trashId", "old-trash-id")
        .set("exo:recycleBinOwner", "99")
        .set("exo:recycleBinOf", "another-item")
        .set("exo:deletedBy", "mary");
    jcr.commit();
    String trashId = trashStorage.moveToTrash(jcr.node(johnSession, file),
                                              mock(SessionProvider.class),
                                              null);
    Item trashed = jcr.at(JOHN_BIN + "/report.docx");
    assertNotNull(trashId);
    assertEquals(trashId, trashed.get("exo:trashId"));
    assertEquals(JOHN_HOME + "/Private/Documents/report.docx", trashed.get("exo:restorePath"));
    assertEquals("7", trashed.get("exo:recycleBinOwner"));
    // The stale link to another item is removed, not kept.
    assertFalse(trashed.getProperties().containsKey("exo:recycleBinOf"));
    assertEquals("john", trashed.get("exo:deletedBy"));
  }

  @Test
    // marks of an earlier deletion carried by descendants are removed
  void marksCarriedByADescendantAreRemoved() throws Exception {
    Item folder = jcr.add(JOHN_HOME + "/Private/Documents/archive", "nt:folder");
    Item file = jcr.addFile(JOHN_HOME + "/Private/Documents/archive/a.txt", 5);
    // A descendant carrying marks of an earlier deletion inside the folder about to be trashed.
    file
        .mixin("exo:restoreLocation", "exo:recycleBinItem")
        .set("exo:restorePath", "/somewhere/else")
        .set("exo:recycleBinOwner", "99");
    jcr.commit();
    trashStorage.moveToTrash(jcr.node(johnSession, jcr.find(folder.getId())),
                             mock(SessionProvider.class),
                             "john");
    Item descendant = jcr.at(JOHN_BIN + "/archive/a.txt");
    // Only the folder is the item; the descendant is stripped of both mixins and their properties.
    assertFalse(descendant.has("exo:restoreLocation"));
    assertFalse(descendant.has("exo:recycleBinItem"));
    assertFalse(descendant.getProperties().containsKey("exo:restorePath"));
    assertFalse(descendant.getProperties().containsKey("exo:recycleBinOwner"));
  }

  @Test
  void aSystemSessionRecordsNoDeleter() throws Exception {
    Item file = jcr.addFile(JOHN_HOME + "/Private/Documents/report.docx", 10);
    // The system session with a null deleter leaves no user to record.
    trashStorage.moveToTrash(jcr.node(systemSession, file), mock(SessionProvider.class), null);
    assertFalse(jcr
                    .at(JOHN_BIN + "/report.docx")
                    .getProperties()
                    .containsKey("exo:deletedBy"));
  }

  @Test
  void twoDocumentsOfTheSameNameCoexistInOneBinFolder() throws Exception {
    // The first copy is 10 bytes and takes the plain name in John's bin.
    Item first = jcr.addFile(JOHN_HOME + "/Private/Documents/report.docx", 10);
    String firstTrashId = trashStorage.moveToTrash(jcr.node(johnSession, first),
                                                   mock(SessionProvider.class),
                                                   "john");
    // A new file at the freed path, 20 bytes; it becomes sibling [2] in the bin.
    Item second = jcr.addFile(JOHN_HOME + "/Private/Documents/report.docx", 20);
    String secondTrashId = trashStorage.moveToTrash(jcr.node(johnSession, second),
                                                    mock(SessionProvider.class),
                                                    "john");
    // Each sibling keeps its own trash id and size: 10 at [1], 20 at [2].
    assertEquals(firstTrashId, jcr.at(JOHN_BIN + "/report.docx").get("exo:trashId"));
    assertEquals(10l, jcr.at(JOHN_BIN + "/report.docx").get("exo:recycleBinSize"));
    assertEquals(secondTrashId, jcr.at(JOHN_BIN + "/report.docx[2]").get("exo:trashId"));
    assertEquals(20l, jcr.at(JOHN_BIN + "/report.docx[2]").get("exo:recycleBinSize"));
  }

  @Test
  void aNodeAlreadyInTheTrashIsLeftAsItIs() throws Exception {
    // Already under the trash home and already carrying a trash id.
    Item trashed = jcr.addFile("/Trash/report.docx", 10);
    trashed.mixin("exo:restoreLocation").set("exo:trashId", "its-trash-id");
    jcr.commit();
    // null is returned for a node already in the trash.
    assertNull(trashStorage.moveToTrash(jcr.node(johnSession, trashed),
                                        mock(SessionProvider.class),
                                        "john"));
    // nothing is moved and the facts are kept
    assertTrue(jcr.getMoves().isEmpty());
    assertEquals("its-trash-id", jcr.at("/Trash/report.docx").get("exo:trashId"));
  }

  @Test
    // the removal actions run only after the remove permission was checked
  void theRemovalActionsRunOnlyOnceTheUserIsAllowedToRemove() throws Exception {
    Item file = jcr.addFile(JOHN_HOME + "/Private/Documents/report.docx", 10);
    Node node = jcr.node(johnSession, file);
    trashStorage.moveToTrash(node, mock(SessionProvider.class), "john");
    // InOrder spans both the session and its action handler, so the order between the two calls is
    // checked.
    InOrder order = inOrder(johnSession, johnSession.getActionHandler());
    order.verify(johnSession)
         .checkPermission(JOHN_HOME + "/Private/Documents/report.docx", "remove");
    // preRemoveItem must come after the permission check, not merely occur.
    order.verify(johnSession.getActionHandler()).preRemoveItem((ItemImpl) node);
  }

  @Test
  void aUserNotAllowedToRemoveMovesNothingAndRunsNoRemovalAction() throws Exception {
    Item file = jcr.addFile("/Groups/spaces/marketing/Documents/plan.txt", 4);
    Node node = jcr.node(johnSession, file);
    // Removing this space document is refused to John.
    doThrow(new AccessControlException("Permission denied")).when(johnSession)
                                                            .checkPermission("/Groups/spaces/marketing/Documents/plan.txt",
                                                                             "remove");
    // The AccessControlException propagates unchanged.
    assertThrows(AccessControlException.class,
                 () -> trashStorage.moveToTrash(node, mock(SessionProvider.class), "john"));
    // Neither the removal action nor a move runs once the check fails.
    verify(johnSession.getActionHandler(), never()).preRemoveItem((ItemImpl) any());
    assertTrue(jcr.getMoves().isEmpty());
    // the document must still be in place
    assertNotNull(jcr.at("/Groups/spaces/marketing/Documents/plan.txt"));
  }

  @Test
    // a user may trash documents of their own private space even without the
    // remove right
  void aUserClearsTheirOwnPrivateSpaceDespiteAMissingRemoveRight() throws Exception {
    Item file = jcr.addFile(JOHN_HOME + "/Private/Documents/report.docx", 10);
    Node node = jcr.node(johnSession, file);
    // The same refusal, this time for a document in John's own private drive.
    doThrow(new AccessControlException("Permission denied")).when(johnSession)
                                                            .checkPermission(JOHN_HOME + "/Private/Documents/report.docx",
                                                                             "remove");
    // Deletion still succeeds and the removal action still runs, as the private-drive exemption
    // requires.
    String trashId = trashStorage.moveToTrash(node, mock(SessionProvider.class), "john");
    assertNotNull(trashId);
    assertNotNull(jcr.at(JOHN_BIN + "/report.docx"));
    verify(johnSession.getActionHandler()).preRemoveItem((ItemImpl) node);
  }

  @Test
  void theOverloadsWithoutADeleterRecordTheUserOfTheSession() throws Exception {
    // without an explicit deleter, the user of the session is recorded
    Item first = jcr.addFile(JOHN_HOME + "/Private/Documents/first.txt", 1);
    Item second = jcr.addFile(JOHN_HOME + "/Private/Documents/second.txt", 1);
    // The two-argument overload, with no deleter given.
    trashStorage.moveToTrash(jcr.node(johnSession, first), mock(SessionProvider.class));
    // The overload taking an int (0 here) also takes no deleter; both record John from the
    // session.
    trashStorage.moveToTrash(jcr.node(johnSession, second), mock(SessionProvider.class), 0);
    assertEquals("john", jcr.at(JOHN_BIN + "/first.txt").get("exo:deletedBy"));
    assertEquals("john", jcr.at(JOHN_BIN + "/second.txt").get("exo:deletedBy"));
  }

  @Test
    // the statements issued while deleting are parsed by the JCR SQL query builder
  void theStatementsOfADeleteAreAcceptedByTheRepositoryParser() throws Exception {
    // Archive with one file inside; the deletion is expected to issue two statements.
    Item folder = jcr.add(JOHN_HOME + "/Private/Documents/archive", "nt:folder");
    jcr.addFile(JOHN_HOME + "/Private/Documents/archive/a.txt", 5);
    jcr.commit();
    trashStorage.moveToTrash(jcr.node(johnSession, jcr.find(folder.getId())),
                             mock(SessionProvider.class),
                             "john");
    assertEquals(2, jcr.getStatements().size());
    // A fresh namespace registry feeds the location factory the parser needs.
    LocationFactory locationFactory = new LocationFactory(new NamespaceRegistryImpl());
    for (String statement : jcr.getStatements()) {
      // createQuery must return a query for each recorded statement; the statement is the failure
      // message.
      assertNotNull(JCRSQLQueryBuilder.createQuery(statement, locationFactory, new DefaultQueryNodeFactory()),
                    statement);
    }
  }

  @Test
    // a node of another workspace is copied to the trash with its facts, and
    // the listeners are told once the copy is saved
  void aNodeOfAnotherWorkspaceIsCopiedToTheTrashWithItsFactsAndTheListenersToldOnceItIsSaved()
                                                                                           throws Exception {
    // A second FakeJcr named dms-system holds the document; linkWorkspace lets the trash workspace
    // reach it.
    FakeJcr other = new FakeJcr("dms-system");
    Item file = other.addFile("/templates/form.txt", 4);
    jcr.linkWorkspace(other);
    SessionImpl otherSystemSession = other.session("__system");
    // A system session for dms-system, so the storage can act in that workspace.
    when(systemProvider.getSession(eq("dms-system"), any())).thenReturn(otherSystemSession);
    // Starts at -1 so a broadcast that never ran cannot pass for one seen after the save.
    int[] savesAtBroadcast = { -1 };
    doAnswer(invocation -> {
      savesAtBroadcast[0] = jcr.getSaves();
      return null;
    }).when(listenerService)
      .broadcast(eq("FileActivityNotify.event.FileRemoved"), isNull(), any());
    String trashId = trashStorage.moveToTrash(other.node(other.session("john"), file),
                                              mock(SessionProvider.class),
                                              "john");
    Item trashed = jcr.at("/Trash/form.txt");
    assertNotNull(trashed);
    // The copy keeps the node's id, and the original is gone from the other workspace.
    assertEquals(file.getId(), trashed.getId());
    assertNull(other.at("/templates/form.txt"));
    assertEquals(trashId, trashed.get("exo:trashId"));
    assertEquals("/templates/form.txt", trashed.get("exo:restorePath"));
    // The restore facts name the source workspace and its path, /templates/form.txt.
    assertEquals("dms-system", trashed.get("exo:restoreWorkspace"));
    assertTrue(trashed.has("exo:recycleBinItem"));
    assertEquals("john", trashed.get("exo:deletedBy"));
    assertEquals(4l, trashed.get("exo:recycleBinSize"));
    // /templates is no drive path, so no owner is set, though the 4-byte size is still recorded.
    assertFalse(trashed.getProperties().containsKey("exo:recycleBinOwner"));
    verify(listenerService).broadcast(eq("FileActivityNotify.event.FileRemoved"),
                                      isNull(),
                                      argThat(isAt("/Trash/form.txt")));
    // One save in the trash workspace, and the broadcast saw exactly that one save.
    assertEquals(1, jcr.getSaves());
    assertEquals(1, savesAtBroadcast[0]);
  }

  @Test
    // a node of another workspace at the path of a drive is reported with that drive
  void aNodeOfAnotherWorkspaceDeletedFromTheSamePathAsADriveIsReportedToo() throws Exception {
    FakeJcr other = new FakeJcr("dms-system");
    // The document sits in dms-system at the same path as John's drive in the trash workspace.
    Item file = other.addFile(JOHN_HOME + "/Private/Documents/form.txt", 4);
    jcr.linkWorkspace(other);
    SessionImpl otherSystemSession = other.session("__system");
    when(systemProvider.getSession(eq("dms-system"), any())).thenReturn(otherSystemSession);
    trashStorage.moveToTrash(other.node(other.session("john"), file),
                             mock(SessionProvider.class),
                             "john");
    // Path alone decides the drive: the copy goes to John's bin and is reported as (7, 4).
    assertNotNull(jcr.at(JOHN_BIN + "/form.txt"));
    verify(recycleBinService).itemTrashed(7l, 4);
  }

  @Test
    // when the facts of a copied node cannot be saved, the copy stays unmarked
    // and no listener is told
  void aNodeOfAnotherWorkspaceWhoseFactsCannotBeSavedStaysCopiedAndTellsNoListener()
                                                                                     throws Exception {
    FakeJcr other = new FakeJcr("dms-system");
    Item file = other.addFile("/templates/form.txt", 4);
    jcr.linkWorkspace(other);
    SessionImpl otherSystemSession = other.session("__system");
    when(systemProvider.getSession(eq("dms-system"), any())).thenReturn(otherSystemSession);
    // The failure is armed on the trash workspace, so the save of the copy's facts fails.
    jcr.failNextSave(new RepositoryException("The save failed"));
    assertThrows(RepositoryException.class,
                 () -> trashStorage.moveToTrash(other.node(other.session("john"), file),
                                                mock(SessionProvider.class),
                                                "john"));
    // The copy stays in the trash but carries no item mark.
    Item copied = jcr.at("/Trash/form.txt");
    assertNotNull(copied);
    assertFalse(copied.has("exo:recycleBinItem"));
    // Not one broadcast of any event ran.
    verify(listenerService, never()).broadcast(anyString(), any(), any());
  }

  /**
   * Matches a Node argument whose path equals the given one.
   */
  private ArgumentMatcher<Object> isAt(String path) {
    return data -> {
      try {
        // A pattern variable binds the Node only when data is one; null or other types match
        // false.
        return data instanceof Node node && path.equals(node.getPath());
      } catch (RepositoryException e) {
        return false;
      }
    };
  }

  /**
   * Builds the named ValueParam entries that setUp adds to the InitParams.
   */
  private static ValueParam valueParam(String name, String value) {
    ValueParam valueParam = new ValueParam();
    valueParam.setName(name);
    valueParam.setValue(value);
    return valueParam;
  }
}
