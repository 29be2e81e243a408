/*
 * Tests restoreItem of the recycle-bin storage against FakeJcr, a fake repository that plays the
 * collaboration workspace and a second "archive" workspace. setUp builds the node tree and mocks
 * the container, identity, space, trash and hierarchy services. It also subclasses the storage so
 * its system provider and its per-user sessions come from the fakes. Each test seeds bin items
 * through binItem, cascade or deletedShortcut, calls restoreItem, then checks where nodes ended up
 * and their mixins, properties and permissions. It also checks the fake's records of saves, moves,
 * permission checks, logouts and statements. Queries the storage sends to the collaboration fake
 * are answered by answer, and the fake is checked after every test for marks changed after a move.
 */
package org.welvelix.documents.storage.jcr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.InvalidItemStateException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.documents.model.RecycleBinItem;
import org.welvelix.documents.storage.TrashStorage;
import org.welvelix.documents.storage.jcr.util.JCRDocumentsUtil;
import org.welvelix.services.jcr.RepositoryService;
import org.welvelix.services.jcr.access.PermissionType;
import org.welvelix.services.jcr.core.ManageableRepository;
import org.welvelix.services.jcr.ext.common.SessionProvider;
import org.welvelix.services.jcr.ext.hierarchy.NodeHierarchyCreator;
import org.welvelix.services.jcr.impl.core.LocationFactory;
import org.welvelix.services.jcr.impl.core.NamespaceRegistryImpl;
import org.welvelix.services.jcr.impl.core.SessionImpl;
import org.welvelix.services.jcr.impl.core.query.DefaultQueryNodeFactory;
import org.welvelix.services.jcr.impl.core.query.sql.JCRSQLQueryBuilder;
import org.welvelix.services.security.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

/**
 * Tests of {@link JCRRecycleBinStorage#restoreItem} on a fake repository.
 */
class JCRRecycleBinStorageRestoreTest {

  /**
   * Name of the collaboration workspace; the openSession override compares against it to pick jcr
   * or archive, and the system provider is stubbed under it.
   */
  private static final String WORKSPACE = "collaboration";

  /**
   * Home of user john; the hierarchy mock returns the node at this path for getUserNode, and the
   * tests expect items owned by identity "7" to fall back to the Private folder below it.
   */
  private static final String    JOHN_HOME    = "/Users/j___/jo___/joh___/john";

  private static final String    JOHN_ROOT    = JOHN_HOME + "/Private";

  /**
   * The folder most of john's items were deleted from; its id is recorded on them as the restore
   * parent id.
   */
  private static final String    JOHN_FOLDER  = JOHN_ROOT + "/Reports";

  /**
   * John's bin mirrors his home path under /Trash, which is where the seeded items of owner "7"
   * sit.
   */
  private static final String    JOHN_BIN     = "/Trash" + JOHN_HOME;

  /**
   * Documents folder of the space "sales"; the tests expect items owned by identity "20" to fall
   * back to it when their folder is gone or refuses the caller.
   */
  private static final String    SALES_ROOT   = "/Groups/spaces/sales/Documents";

  private static final String    SALES_BIN    = "/Trash/Groups/spaces/sales";

  /**
   * Entry of the platform administrators; the tests expect it stripped from what is restored to a
   * personal drive but kept in a space and on shortcuts.
   */
  private static final String    ADMINISTRATORS = "*:/platform/administrators";

  /**
   * Fixed trash ids the tests restore by; one test derives a fourth id with ID_2.replace('2',
   * '4'), which gives the all-4 form.
   */
  private static final String    ID_1          = "11111111-1111-1111-1111-111111111111";

  private static final String    ID_2          = "22222222-2222-2222-2222-222222222222";

  private static final String    ID_3          = "33333333-3333-3333-3333-333333333333";

  /**
   * The caller of every non-administrator restore, so each permission check the fake records reads
   * "mary <folder> add_node".
   */
  private static final Identity  MARY          = new Identity("mary");

  /**
   * Opened once for the class and closed in releaseContainerLookups; the same static mock cannot
   * be opened twice on one thread while it is still active.
   */
  private static MockedStatic<CommonsUtils> commonsUtils;

  /**
   * Rebuilt in setUp for each test, so saves, moves, checks and logouts counted by one test never
   * reach another.
   */
  private FakeJcr         jcr;

  /**
   * Second workspace; items whose restore workspace is "archive" are copied into it, and its own
   * permission checks are asserted apart from jcr's.
   */
  private FakeJcr         archive;

  /**
   * Mocked so each test can verify that the storage closes the system provider, also when the
   * restore fails.
   */
  private SessionProvider systemProvider;

  private IdentityManager identityManager;

  private SpaceService    spaceService;

  private FakeJcr.Item           johnFolder;

  /**
   * Subclass built in setUp whose session sources are overridden to return the fakes.
   */
  private JCRRecycleBinStorage   storage;

  /**
   * Container lookups through {@link CommonsUtils} are mocked for the whole
   * class.
   */
  @BeforeAll
  static void mockContainerLookups() {
    // With no stubbing, every static method of CommonsUtils returns Mockito's default value, null
    // for objects, while the mock is open.
    commonsUtils = mockStatic(CommonsUtils.class);
  }

  @AfterAll
  static void releaseContainerLookups() {
    // Releases the static mock on this thread; without it a later mockStatic of CommonsUtils on
    // the same thread would be rejected.
    commonsUtils.close();
  }

  /**
   * The fake repository accepts what a real JCR may not: a mark or a
   * permission changed on a node after it was moved in the same save.
   */
  @AfterEach
  void noMarkOrPermissionIsChangedAfterAMoveInTheSameSave() {
    // Runs after every test, also after those that expect restoreItem to throw.
    assertEquals(List.of(), jcr.getMarksChangedAfterAMove());
  }

  @BeforeEach
  void setUp() throws Exception {
    // The tests later reach JOHN_ROOT and JOHN_HOME through at, so adding a deep path also leaves
    // its ancestors in the tree.
    jcr = new FakeJcr(WORKSPACE);
    jcr.add("/Trash", "nt:unstructured");
    johnFolder = jcr.add(JOHN_FOLDER, "nt:folder");
    jcr.add(SALES_ROOT, "nt:unstructured");
    // Only this fake gets a query handler, and answer reads the jcr field, so queries are answered
    // from the collaboration tree.
    jcr.setQueryHandler(this::answer);

    // The system session of the collaboration workspace.
    SessionImpl systemSession = jcr.session("__system");

    // A second workspace, to which the items deleted from it are restored.
    archive = new FakeJcr("archive");
    archive.add("/Library", "nt:folder");
    // The cross-workspace test relies on this link for an item of the collaboration trash to be
    // copied into the archive.
    archive.linkWorkspace(jcr);
    SessionImpl archiveSession = archive.session("__system");

    RepositoryService repositoryService = mock(RepositoryService.class);
    // The repository is a bare mock; sessions come from systemProvider and from the openSession
    // override instead.
    when(repositoryService.getCurrentRepository()).thenReturn(mock(ManageableRepository.class));

    systemProvider = mock(SessionProvider.class);
    // The system session of each workspace is returned whatever the second argument is.
    lenient().when(systemProvider.getSession(eq(WORKSPACE), any())).thenReturn(systemSession);
    lenient().when(systemProvider.getSession(eq("archive"), any())).thenReturn(archiveSession);

    TrashStorage       trashStorage      = mock(TrashStorage.class);
    NodeHierarchyCreator hierarchy       = mock(NodeHierarchyCreator.class);
    // thenAnswer looks the trash home up at call time, so it reflects the current tree and belongs
    // to the system session.
    lenient().when(trashStorage.getTrashHomeNode()).thenAnswer(invocation -> jcr.node(systemSession, jcr.at("/Trash")));
    lenient().when(hierarchy.getJcrPath("groupsPath")).thenReturn("/Groups");
    // Only user john has a home; the hierarchy resolves groups under /Groups, which gives the
    // space drive path used by SALES_ROOT.
    lenient().when(hierarchy.getUserNode(any(), eq("john")))
             .thenAnswer(invocation -> jcr.node(systemSession, jcr.at(JOHN_HOME)));

    identityManager = mock(IdentityManager.class);
    // Owner ids recorded on bin items are identity ids: "7" resolves to user john and "20" to
    // space sales; other ids such as "8" return Mockito's null.
    org.welvelix.social.core.identity.model.Identity john  = identity("organization", "john", "7");
    org.welvelix.social.core.identity.model.Identity sales = identity("space", "sales", "20");
    lenient().when(identityManager.getIdentity("7")).thenReturn(john);
    lenient().when(identityManager.getIdentity("20")).thenReturn(sales);
    lenient().when(identityManager.getOrCreateUserIdentity("john")).thenReturn(john);
    lenient().when(identityManager.getOrCreateSpaceIdentity("sales")).thenReturn(sales);

    spaceService = mock(SpaceService.class);
    // The space is found both by its group id and by its pretty name; one test later nulls the
    // pretty-name lookup so the drive counts as gone.
    lenient().when(spaceService.getSpaceByGroupId("/spaces/sales")).thenReturn(space("sales"));
    lenient().when(spaceService.getSpaceByPrettyName("sales")).thenReturn(space("sales"));

    // The overrides keep the storage away from a real provider and login: the system provider is
    // the mock, and a caller's session is opened by the caller's user id on the fake matching the
    // workspace name.
    storage = new JCRRecycleBinStorage(repositoryService, trashStorage, hierarchy, identityManager, spaceService) {
      @Override
      SessionProvider createSystemProvider() {
        return systemProvider;
      }

      @Override
      Session openSession(Identity user, String workspace) {
        // The fake records permission checks under this user id and counts the logouts of these
        // sessions, which the tests compare with the number of checks.
        return (WORKSPACE.equals(workspace) ? jcr : archive).session(user.getUserId());
      }
    };
  }

  @Test
  void anItemGoesBackToTheFolderItWasDeletedFromWithoutItsMarksInOneSave() throws Exception {
    FakeJcr.Item file = binItem(JOHN_BIN + "/report.docx",
                           ID_1,
                           "7",
                           JOHN_FOLDER + "/report.docx",
                           johnFolder.getId());
    file.set("exo:deletedBy", "john")
        .set("exo:recycleBinPermissions", new String[] { "john read" });
    jcr.commit();

    RecycleBinItem restored = storage.restoreItem(ID_1, MARY, false);

    assertSame(jcr.find(file.getId()), jcr.at(JOHN_FOLDER + "/report.docx"));
    assertEquals(Set.of(), file(JOHN_FOLDER + "/report.docx").getMixins());
    assertEquals(Set.of("exo:title"), file(JOHN_FOLDER + "/report.docx").getProperties().keySet());
    assertEquals("Report.docx", file(JOHN_FOLDER + "/report.docx").get("exo:title"));
    assertTrue(file(JOHN_FOLDER + "/report.docx").getPermissions().isEmpty());
    // One save holding exactly one move; the writers set holds only the system session, so the
    // caller's session is used to check access and not to write.
    assertEquals(1, jcr.getSaves());
    assertEquals(List.of(JOHN_BIN + "/report.docx -> " + JOHN_FOLDER + "/report.docx"), jcr.getMoves());
    assertEquals(Set.of("__system"), jcr.getWriters());
    assertEquals(ID_1, restored.getId());
    // Owner id 7 comes from the owner recorded by binItem, and size 5 from the recorded size it
    // sets.
    assertEquals(7L, restored.getOwnerId());
    assertEquals(5L, restored.getSize());
    // The single check is add_node on the destination folder, and its session is logged out once.
    assertEquals(List.of("mary " + JOHN_FOLDER + " add_node"), jcr.getPermissionChecks());
    assertEquals(1, jcr.getLogouts());
    verify(systemProvider).close();
  }

  @Test
  void theFolderIsFoundByItsIdWhereverItWasMovedAndAFolderMadeAgainAtItsPathIsNotUsed() throws Exception {
    binItem(JOHN_BIN + "/report.docx",
            ID_1,
            "7",
            JOHN_FOLDER + "/report.docx",
            johnFolder.getId());
    jcr.add(JOHN_ROOT + "/2026", "nt:folder");
    // The move is done by editing children and parent directly in the fake.
    jcr.at(JOHN_ROOT).getChildren().remove(johnFolder);
    jcr.at(JOHN_ROOT + "/2026").getChildren().add(johnFolder);
    johnFolder.parent = jcr.at(JOHN_ROOT + "/2026");
    jcr.add(JOHN_FOLDER, "nt:folder");
    jcr.commit();

    storage.restoreItem(ID_1, MARY, false);

    assertNotNull(jcr.at(JOHN_ROOT + "/2026/Reports/report.docx"));
    assertNull(jcr.at(JOHN_FOLDER + "/report.docx"));
  }

  @Test
  void aFolderThatLeftTheDriveOrIsInTheTrashOrIsGoneSendsTheItemToTheRootOfItsDrive()
      throws Exception {
    FakeJcr.Item elsewhere = jcr.add(SALES_ROOT + "/Reports", "nt:folder");
    FakeJcr.Item trashed   = jcr.add("/Trash" + JOHN_HOME + "/Old", "nt:folder");
    binItem(JOHN_BIN + "/a.txt", ID_1, "7", JOHN_FOLDER + "/a.txt", elsewhere.getId());
    binItem(JOHN_BIN + "/b.txt", ID_2, "7", JOHN_FOLDER + "/b.txt", trashed.getId());
    binItem(JOHN_BIN + "/c.txt", ID_3, "7", JOHN_FOLDER + "/c.txt", "an-id-of-no-node");

    storage.restoreItem(ID_1, MARY, false);
    storage.restoreItem(ID_2, MARY, false);
    storage.restoreItem(ID_3, MARY, false);

    assertNotNull(jcr.at(JOHN_ROOT + "/a.txt"));
    assertNotNull(jcr.at(JOHN_ROOT + "/b.txt"));
    assertNotNull(jcr.at(JOHN_ROOT + "/c.txt"));
    // Neither the foreign folder nor the folder of origin receives anything.
    assertTrue(jcr.at(SALES_ROOT + "/Reports").getChildren().isEmpty());
    assertTrue(jcr.at(JOHN_FOLDER).getChildren().isEmpty());
  }

  @Test
  void anItemThatRecordedNoFolderIdGoesBackByItsPathAndToTheRootWhenThePathIsGone()
      throws Exception {
    binItem(JOHN_BIN + "/a.txt", ID_1, "7", JOHN_FOLDER + "/a.txt", null);
    binItem(JOHN_BIN + "/b.txt", ID_2, "7", JOHN_ROOT + "/Gone/b.txt", null);
    binItem(JOHN_BIN + "/c.txt", ID_3, "7", SALES_ROOT + "/c.txt", null);

    storage.restoreItem(ID_1, MARY, false);
    storage.restoreItem(ID_2, MARY, false);
    storage.restoreItem(ID_3, MARY, false);

    assertNotNull(jcr.at(JOHN_FOLDER + "/a.txt"));
    assertNotNull(jcr.at(JOHN_ROOT + "/b.txt"));
    assertNotNull(jcr.at(JOHN_ROOT + "/c.txt"));
  }

  @Test
  void anItemOfASpaceGoesBackToTheDocumentsFolderOfTheSpace() throws Exception {
    binItem(SALES_BIN + "/a.txt", ID_1, "20", SALES_ROOT + "/Gone/a.txt", null);

    storage.restoreItem(ID_1, MARY, false);

    assertNotNull(jcr.at(SALES_ROOT + "/a.txt"));
  }

  @Test
  void aFolderThatCannotBeReadLeavesTheItemInTheBinAndIsNotTakenForAGoneOne()
      throws Exception {
    binItem(JOHN_BIN + "/a.txt", ID_1, "7", JOHN_FOLDER + "/a.txt", johnFolder.getId());
    RepositoryException failure = new RepositoryException("The repository cannot answer");
    jcr.failNextLookup(failure);

    assertSame(failure,
               assertThrows(RepositoryException.class, () -> storage.restoreItem(ID_1, MARY, false)));
    assertNotNull(jcr.at(JOHN_BIN + "/a.txt"));
    assertNull(jcr.at(JOHN_ROOT + "/a.txt"));
    assertEquals(0, jcr.getSaves());
    assertEquals(1, jcr.getRefreshes());
    verify(systemProvider).close();
  }

  @Test
  void anItemWhoseOwnerOrWhoseDriveNoLongerExistsHasNoLocationAndIsLookedForNowhere() throws Exception {
    // Owner "8" has no identity stub and owner "9" is a deleted identity, so neither item has a
    // location.
    binItem(JOHN_BIN + "/a.txt", ID_1, "8", JOHN_FOLDER + "/a.txt", johnFolder.getId());
    binItem(JOHN_BIN + "/b.txt", ID_2, "9", JOHN_FOLDER + "/b.txt", johnFolder.getId());
    org.welvelix.social.core.identity.model.Identity deleted = identity("organization", "jack", "9");
    deleted.setDeleted(true);
    when(identityManager.getIdentity("9")).thenReturn(deleted);
    binItem(SALES_BIN + "/c.txt", ID_3, "20", SALES_ROOT + "/Gone/c.txt", null);

    assertLocationMissing(ID_1);
    assertLocationMissing(ID_2);
    // No permission is checked before a missing location is found.
    assertTrue(jcr.getPermissionChecks().isEmpty());

    // Removing the space's Documents folder makes the drive gone while the space still exists;
    // nulling the space lookup afterwards gives the same refusal.
    jcr.at("/Groups/spaces/sales").getChildren().clear();
    jcr.commit();
    assertLocationMissing(ID_3);
    when(spaceService.getSpaceByPrettyName("sales")).thenReturn(null);
    assertLocationMissing(ID_3);

    assertEquals(0, jcr.getSaves());
    assertTrue(jcr.getMoves().isEmpty());
    assertNotNull(jcr.at(JOHN_BIN + "/a.txt"));
  }

  @Test
  void aCallerTheFolderRefusesGetsTheItemAtTheRootWithThePermissionsItHadAndNoOther()
      throws Exception {
    FakeJcr.Item file = binItem(JOHN_BIN + "/a.txt",
                           ID_1,
                           "20",
                           SALES_ROOT + "/Reports/a.txt",
                           null);
    file.set("exo:recycleBinPermissions", new String[] { "*:/spaces/sales read",
                                                     "manager:/spaces/sales read",
                                                     "manager:/spaces/sales add_node" });
    jcr.add(SALES_ROOT + "/Reports", "nt:folder");
    jcr.commit();
    jcr.refuse(MARY.getUserId(), SALES_ROOT + "/Reports");

    storage.restoreItem(ID_1, MARY, false);

    FakeJcr.Item restored = jcr.at(SALES_ROOT + "/a.txt");
    assertNotNull(restored);
    assertEquals(Set.of("exo:privilegeable"), restored.getMixins());
    assertEquals(List.of("*:/spaces/sales read",
                         "manager:/spaces/sales read",
                         "manager:/spaces/sales add_node"),
                 permissions(restored));
    // Two checks, folder then root, each made in its own session, which gives the two logouts.
    assertEquals(List.of("mary " + SALES_ROOT + "/Reports add_node",
                         "mary " + SALES_ROOT + " add_node"),
                 jcr.getPermissionChecks());
    assertEquals(2, jcr.getLogouts());
    assertEquals(1, jcr.getSaves());
  }

  @Test
  void anItemWithPermissionsOfItsOwnKeepsThemAtTheRoot() throws Exception {
    FakeJcr.Item file = binItem(SALES_BIN + "/a.txt",
                           ID_1,
                           "20",
                           SALES_ROOT + "/Reports/a.txt",
                           null);
    file.mixin("exo:privilegeable").permission("mary", "read");
    jcr.add(SALES_ROOT + "/Reports", "nt:folder");
    jcr.commit();
    jcr.refuse(MARY.getUserId(), SALES_ROOT + "/Reports");

    storage.restoreItem(ID_1, MARY, false);

    assertEquals(List.of("mary read"), permissions(jcr.at(SALES_ROOT + "/a.txt")));
    assertEquals(Set.of("exo:privilegeable"), jcr.at(SALES_ROOT + "/a.txt").getMixins());
  }

  @Test
  void anItemWithNoPermissionToTakeStaysInTheBinWhenItsFolderRefusesTheCaller() throws Exception {
    binItem(SALES_BIN + "/a.txt",
            ID_1,
            "20",
            SALES_ROOT + "/Reports/a.txt",
            null);
    jcr.add(SALES_ROOT + "/Reports", "nt:folder");
    jcr.commit();
    jcr.refuse(MARY.getUserId(), SALES_ROOT + "/Reports");

    assertTargetForbidden(ID_1, MARY);

    assertNotNull(jcr.at(SALES_BIN + "/a.txt"));
    assertEquals(List.of("mary " + SALES_ROOT + "/Reports add_node"), jcr.getPermissionChecks());

    // Once the folder is gone, the item goes to the root with no permission
    // of its own.
    jcr.at(SALES_ROOT).getChildren().clear();
    jcr.commit();
    storage.restoreItem(ID_1, MARY, false);
    assertNotNull(jcr.at(SALES_ROOT + "/a.txt"));
    assertTrue(jcr.at(SALES_ROOT + "/a.txt").getPermissions().isEmpty());
  }

  @Test
  void aCallerTheRootRefusesTooRestoresNothing() throws Exception {
    FakeJcr.Item file = binItem(SALES_BIN + "/a.txt",
                           ID_1,
                           "20",
                           SALES_ROOT + "/Gone/a.txt",
                           null);
    file.set("exo:recycleBinPermissions", new String[] { "mary read" });
    jcr.commit();
    jcr.refuse(MARY.getUserId(), SALES_ROOT);

    assertTargetForbidden(ID_1, MARY);
    assertTargetForbidden(ID_1, null);

    assertNotNull(jcr.at(SALES_BIN + "/a.txt"));
    assertEquals(0, jcr.getSaves());
    // The bin marks stay, so the item can still be restored later.
    assertEquals(Set.of("exo:restoreLocation", "exo:recycleBinItem"), jcr.at(SALES_BIN + "/a.txt").getMixins());
  }

  @Test
  void anAdministratorOfThePlatformIsAskedNothingAndTheItemGoesToItsFolder() throws Exception {
    binItem(SALES_BIN + "/a.txt",
            ID_1,
            "20",
            SALES_ROOT + "/Reports/a.txt",
            null);
    binItem(SALES_BIN + "/b.txt",
            ID_2,
            "20",
            SALES_ROOT + "/Gone/b.txt",
            null);
    jcr.add(SALES_ROOT + "/Reports", "nt:folder");
    jcr.commit();
    jcr.refuse("root", SALES_ROOT + "/Reports");
    jcr.refuse("root", SALES_ROOT);

    storage.restoreItem(ID_1, new Identity("root"), true);
    storage.restoreItem(ID_2, null, true);

    assertNotNull(jcr.at(SALES_ROOT + "/Reports/a.txt"));
    assertNotNull(jcr.at(SALES_ROOT + "/b.txt"));
    assertTrue(jcr.getPermissionChecks().isEmpty());
    assertEquals(0, jcr.getLogouts());
  }

  @Test
  void aTakenNameIsKeptAndTheRestoredItemIsRenamedInItsNameAndItsTitleAsAMovedOne() throws Exception {
    binItem(JOHN_BIN + "/report.docx",
            ID_1,
            "7",
            JOHN_FOLDER + "/report.docx",
            johnFolder.getId());
    // The recorded path ends in a same-name-sibling index; binItem strips it, so both items are
    // named report.docx and end up as report(1).docx and report(2).docx.
    binItem(JOHN_BIN + "/report-2.docx",
            ID_2,
            "7",
            JOHN_FOLDER + "/report.docx[2]",
            johnFolder.getId());
    FakeJcr.Item folder = jcr.add(JOHN_BIN + "/Plans", "nt:folder");
    folder.mixin("exo:restoreLocation", "exo:recycleBinItem")
          .set("exo:trashId", ID_3)
          .set("exo:recycleBinOwner", "7")
          .set("exo:restorePath", JOHN_FOLDER + "/Plans")
          .set("exo:restoreWorkspace", WORKSPACE)
          .set("exo:title", "Plans");
    FakeJcr.Item taken = jcr.addFile(JOHN_FOLDER + "/report.docx", 1L);
    jcr.add(JOHN_FOLDER + "/Plans", "nt:folder");
    jcr.commit();

    storage.restoreItem(ID_1, MARY, false);
    storage.restoreItem(ID_2, MARY, false);
    storage.restoreItem(ID_3, MARY, false);

    assertSame(jcr.find(taken.getId()), jcr.at(JOHN_FOLDER + "/report.docx"));
    assertEquals("Report(1).docx", jcr.at(JOHN_FOLDER + "/report(1).docx").get("exo:title"));
    assertEquals("Report(2).docx", jcr.at(JOHN_FOLDER + "/report(2).docx").get("exo:title"));
    assertEquals("Plans(1)",
                 jcr.at(JOHN_FOLDER + "/Plans(1)").get("exo:title"));
    // Each of the three restores makes one move.
    assertEquals(3, jcr.getMoves().size());
  }

  @Test
  void aFolderWhoseNameHoldsADotIsRenamedForATakenNameAsAMovedOneIs() throws Exception {
    FakeJcr.Item folder = jcr.add(JOHN_BIN + "/v1.2", "nt:folder");
    folder.mixin("exo:restoreLocation", "exo:recycleBinItem")
          .set("exo:trashId", ID_1)
          .set("exo:recycleBinOwner", "7")
          .set("exo:restorePath", JOHN_FOLDER + "/v1.2")
          .set("exo:restoreWorkspace", WORKSPACE)
          .set("exo:title", "v1.2");
    FakeJcr.Item taken = jcr.add(JOHN_FOLDER + "/v1.2", "nt:folder");
    jcr.commit();

    storage.restoreItem(ID_1, MARY, false);

    assertSame(jcr.find(taken.getId()), jcr.at(JOHN_FOLDER + "/v1.2"));
    String name = JCRDocumentsUtil.increaseNameIndex("v1.2", 1);
    assertSame(jcr.find(folder.getId()), jcr.at(JOHN_FOLDER + "/" + name));
    assertEquals("v1(1).2", name);
    // The title follows the new name.
    assertEquals("v1(1).2", jcr.at(JOHN_FOLDER + "/" + name).get("exo:title"));
  }

  @Test
  void anItemRestoredToAPersonalDriveLosesTheEntryOfThePlatformAdministratorsAndSoDoesWhatItHolds()
      throws Exception {
    FakeJcr.Item folder = jcr.add(JOHN_BIN + "/Plans", "nt:folder");
    folder.mixin("exo:restoreLocation", "exo:recycleBinItem", "exo:privilegeable")
          .set("exo:trashId", ID_1)
          .set("exo:recycleBinOwner", "7")
          .set("exo:restorePath", JOHN_FOLDER + "/Plans")
          .set("exo:restoreWorkspace", WORKSPACE)
          .permission("john", "read")
          .permission(ADMINISTRATORS, "read")
          .permission("john", "add_node")
          .permission(ADMINISTRATORS, "remove");
    // A node left with no entry gets full access for its owner, or for the
    // owner of the drive when it has none.
    FakeJcr.Item owned = jcr.addFile(JOHN_BIN + "/Plans/owned.txt", 1L);
    // The owned node left with no entry gets every PermissionType for its owner property, mary;
    // the unowned one gets them for the drive owner, john.
    owned.mixin("exo:privilegeable").set("exo:owner", "mary").permission(ADMINISTRATORS, "read");
    FakeJcr.Item unowned = jcr.addFile(JOHN_BIN + "/Plans/Deep/unowned.txt", 1L);
    unowned.mixin("exo:privilegeable").permission(ADMINISTRATORS, "read");
    // A node without the entry of the administrators is left as it is.
    FakeJcr.Item untouched = jcr.addFile(JOHN_BIN + "/Plans/untouched.txt", 1L);
    untouched.mixin("exo:privilegeable").permission("mary", "read");
    // A shortcut keeps its entries.
    FakeJcr.Item link = jcr.add(JOHN_BIN + "/Plans/link", "exo:symlink");
    link.mixin("exo:privilegeable").permission(ADMINISTRATORS, "read");
    // A node outside the restored tree is not changed.
    FakeJcr.Item outside = jcr.addFile(JOHN_BIN + "/Plans2/outside.txt", 1L);
    outside.mixin("exo:privilegeable").permission(ADMINISTRATORS, "read");
    jcr.commit();

    storage.restoreItem(ID_1, MARY, false);

    assertEquals(List.of("john read", "john add_node"),
                 permissions(jcr.at(JOHN_FOLDER + "/Plans")));
    assertEquals(permissionsOf("mary"),
                 permissions(jcr.at(JOHN_FOLDER + "/Plans/owned.txt")));
    assertEquals(permissionsOf("john"),
                 permissions(jcr.at(JOHN_FOLDER + "/Plans/Deep/unowned.txt")));
    assertEquals(List.of("mary read"),
                 permissions(jcr.at(JOHN_FOLDER + "/Plans/untouched.txt")));
    assertEquals(List.of(ADMINISTRATORS + " read"),
                 permissions(jcr.at(JOHN_FOLDER + "/Plans/link")));
    assertEquals(List.of(ADMINISTRATORS + " read"),
                 permissions(jcr.at("/Trash" + JOHN_HOME + "/Plans2/outside.txt")));
    assertEquals(1, jcr.getSaves());
  }

  @Test
  void theEntryOfThePlatformAdministratorsIsRemovedFromTheRecordedPermissionsTooAndKeptInASpace()
      throws Exception {
    FakeJcr.Item mine = binItem(JOHN_BIN + "/a.txt",
                           ID_1,
                           "7",
                           JOHN_ROOT + "/Gone/a.txt",
                           null);
    mine.set("exo:recycleBinPermissions", new String[] { ADMINISTRATORS + " read", "john read" });
    FakeJcr.Item document = jcr.addFile(JOHN_FOLDER + "/plan.docx", 1L);
    FakeJcr.Item shortcut = jcr.add("/Trash" + JOHN_HOME + "/link", "exo:symlink");
    shortcut.mixin("exo:restoreLocation", "exo:recycleBinItem", "exo:privilegeable")
            .set("exo:uuid", document.getId())
            .set("exo:trashId", ID_2)
            .set("exo:recycleBinOwner", "7")
            .set("exo:restorePath", JOHN_FOLDER + "/link")
            .set("exo:restoreWorkspace", WORKSPACE)
            .permission(ADMINISTRATORS, "read");
    FakeJcr.Item theirs = binItem(SALES_BIN + "/c.txt",
                             ID_3,
                             "20",
                             SALES_ROOT + "/c.txt",
                             null);
    theirs.mixin("exo:privilegeable").permission(ADMINISTRATORS, "read");
    jcr.commit();

    storage.restoreItem(ID_1, MARY, false);
    storage.restoreItem(ID_2, MARY, false);
    storage.restoreItem(ID_3, MARY, false);

    assertEquals(List.of("john read"), permissions(jcr.at(JOHN_ROOT + "/a.txt")));
    assertEquals(List.of(ADMINISTRATORS + " read"),
                 permissions(jcr.at(JOHN_FOLDER + "/link")));
    assertEquals(List.of(ADMINISTRATORS + " read"),
                 permissions(jcr.at(SALES_ROOT + "/c.txt")));
  }

  @Test
  void theShortcutsTrashedWithTheItemComeBackToTheirOwnFoldersInTheSameSaveOrStayInTheTrash()
      throws Exception {
    FakeJcr.Item file = binItem(JOHN_BIN + "/report.docx",
                           ID_1,
                           "7",
                           JOHN_FOLDER + "/report.docx",
                           johnFolder.getId());
    FakeJcr.Item salesFolder = jcr.add(SALES_ROOT + "/Shared", "nt:folder");

    FakeJcr.Item back = cascade(SALES_BIN + "/report.docx",
                            "44444444-4444-4444-4444-444444444444",
                            SALES_ROOT + "/Former/report.docx",
                            salesFolder.getId());
    FakeJcr.Item trashedFolder = jcr.add(SALES_BIN + "/Old", "nt:folder");
    FakeJcr.Item folderTrashed = cascade(SALES_BIN + "/in-old",
                             "99999999-9999-9999-9999-999999999999",
                             SALES_ROOT + "/Old/in-old",
                             trashedFolder.getId());
    FakeJcr.Item byPath = cascade(SALES_BIN + "/by-path",
                            "55555555-5555-5555-5555-555555555555",
                            SALES_ROOT + "/by-path",
                            null);
    FakeJcr.Item folderGone = cascade(SALES_BIN + "/gone",
                                  "66666666-6666-6666-6666-666666666666",
                                  SALES_ROOT + "/Gone/gone",
                                  "an-id-of-no-node");
    FakeJcr.Item nameTaken = cascade(SALES_BIN + "/taken",
                              "77777777-7777-7777-7777-777777777777",
                              SALES_ROOT + "/Shared/taken",
                              salesFolder.getId());
    FakeJcr.Item ofAnother = cascade(SALES_BIN + "/other",
                              "88888888-8888-8888-8888-888888888888",
                              SALES_ROOT + "/Shared/other",
                              salesFolder.getId());
    ofAnother.set("exo:recycleBinOf", ID_2);
    FakeJcr.Item ofAnotherWorkspace = cascade(SALES_BIN + "/elsewhere",
                              "aaaaaaaa-aaaa-aaaa-aaaa-aaaaaaaaaaaa",
                              SALES_ROOT + "/Shared/elsewhere",
                              null);
    ofAnotherWorkspace.set("exo:restoreWorkspace", "archive");
    jcr.add(SALES_ROOT + "/Shared/taken", "exo:symlink");
    jcr.commit();
    jcr.refuse(MARY.getUserId(), SALES_ROOT + "/Shared");
    jcr.refuse(MARY.getUserId(), SALES_ROOT);

    storage.restoreItem(ID_1, MARY, false);

    assertSame(jcr.find(file.getId()), jcr.at(JOHN_FOLDER + "/report.docx"));
    // The restore parent id sends this shortcut to Shared although its recorded path names Former;
    // its marks go and only the document reference stays.
    assertSame(jcr.find(back.getId()), jcr.at(SALES_ROOT + "/Shared/report.docx"));
    assertEquals(Set.of(), jcr.find(back.getId()).getMixins());
    assertEquals(Set.of("exo:uuid"), jcr.find(back.getId()).getProperties().keySet());

    // Without a parent id, the shortcut goes back by its recorded path.
    assertSame(jcr.find(byPath.getId()), jcr.at(SALES_ROOT + "/by-path"));
    // A parent id of no node, a folder in the trash, a taken name or another restore workspace
    // leaves the shortcut in the trash.
    assertSame(jcr.find(folderGone.getId()), jcr.at(SALES_BIN + "/gone"));
    assertSame(jcr.find(folderTrashed.getId()), jcr.at(SALES_BIN + "/in-old"));
    assertSame(jcr.find(nameTaken.getId()), jcr.at(SALES_BIN + "/taken"));
    // The shortcut left behind still points to ID_1.
    assertEquals(ID_1, jcr.find(nameTaken.getId()).get("exo:recycleBinOf"));
    // This shortcut belongs to ID_2, so the query for ID_1's shortcuts never returns it.
    assertSame(jcr.find(ofAnother.getId()), jcr.at(SALES_BIN + "/other"));
    assertSame(jcr.find(ofAnotherWorkspace.getId()), jcr.at(SALES_BIN + "/elsewhere"));

    assertEquals(1, jcr.getSaves());
    // The only check is for the main item's folder.
    assertEquals(List.of("mary " + JOHN_FOLDER + " add_node"), jcr.getPermissionChecks());
  }

  @Test
  void aShortcutADeleterSentToTheBinIsRestoredOnlyWhileItsDocumentIsOutOfTheTrash() throws Exception {
    FakeJcr.Item live    = jcr.addFile(JOHN_FOLDER + "/live.docx", 5L);
    FakeJcr.Item trashed = jcr.addFile(SALES_BIN + "/trashed.docx", 5L);
    FakeJcr.Item archived = archive.addFile("/Library/book.pdf", 5L);

    FakeJcr.Item toLive = deletedShortcut(JOHN_BIN + "/to-live",
                                      ID_1,
                                      JOHN_FOLDER + "/to-live",
                                      live.getId());
    deletedShortcut(JOHN_BIN + "/to-trashed",
                    ID_2,
                    JOHN_FOLDER + "/to-trashed",
                    trashed.getId());
    deletedShortcut(JOHN_BIN + "/to-gone",
                    ID_3,
                    JOHN_FOLDER + "/to-gone",
                    "an-id-of-no-node");
    // A blank document reference is refused like a reference to no node.
    deletedShortcut(JOHN_BIN + "/to-nothing",
                    "55555555-5555-5555-5555-555555555555",
                    JOHN_FOLDER + "/to-nothing",
                    " ");
    FakeJcr.Item toArchived = deletedShortcut(JOHN_BIN + "/to-archived",
                                          "44444444-4444-4444-4444-444444444444",
                                          JOHN_FOLDER + "/to-archived",
                                          archived.getId());
    // The document of this shortcut lives in the archive, so the check for it must look in the
    // workspace the shortcut names.
    toArchived.set("exo:workspace", "archive");
    jcr.commit();

    // Each refusal carries its own message code and saves nothing.
    assertShortcutRefused(ID_2, "recycleBin.restore.shortcutTargetInBin");
    assertShortcutRefused(ID_3, "recycleBin.restore.shortcutTargetGone");
    assertShortcutRefused("55555555-5555-5555-5555-555555555555", "recycleBin.restore.shortcutTargetGone");
    assertNotNull(jcr.at(JOHN_BIN + "/to-trashed"));
    assertNotNull(jcr.at(JOHN_BIN + "/to-gone"));
    assertNotNull(jcr.at(JOHN_BIN + "/to-nothing"));
    assertEquals(0, jcr.getSaves());

    storage.restoreItem(ID_1, MARY, false);
    storage.restoreItem("44444444-4444-4444-4444-444444444444", MARY, false);

    assertSame(jcr.find(toLive.getId()), jcr.at(JOHN_FOLDER + "/to-live"));
    assertSame(jcr.find(toArchived.getId()), jcr.at(JOHN_FOLDER + "/to-archived"));
  }

  @Test
  void anItemOfNoDriveOnlyGoesBackToTheFolderItWasDeletedFrom() throws Exception {
    FakeJcr.Item folder = jcr.add("/Library/Shelf", "nt:folder");

    binItem("/Trash/a.txt", ID_1, null, "/Library/Shelf/a.txt", folder.getId());
    binItem("/Trash/b.txt", ID_2, null, "/Library/Gone/b.txt", null);
    binItem("/Trash/c.txt", ID_3, null, "/Library/Shelf/c.txt", folder.getId());
    jcr.refuse("jack", "/Library/Shelf");

    storage.restoreItem(ID_1, MARY, false);

    // No drive root to fall back on when the folder is gone.
    assertLocationMissing(ID_2);

    // A caller the folder refuses restores nothing.
    assertTargetForbidden(ID_3, new Identity("jack"));

    // A folder in the trash is no location either.
    FakeJcr.Item trashedFolder = jcr.add("/Trash/Shelf2", "nt:folder");
    // The fourth id is the all-4 form of ID_2; its folder sits in the trash and counts as no
    // location.
    binItem("/Trash/d.txt", ID_2.replace('2', '4'), null, "/Library/Shelf2/d.txt", trashedFolder.getId());
    assertLocationMissing(ID_2.replace('2', '4'));
    assertNotNull(jcr.at("/Trash/d.txt"));
    assertTrue(jcr.at("/Trash/Shelf2").getChildren().isEmpty());

    assertNotNull(jcr.at("/Library/Shelf/a.txt"));
    assertNotNull(jcr.at("/Trash/b.txt"));
    assertNotNull(jcr.at("/Trash/c.txt"));
    // Only a.txt was restored, hence one save.
    assertEquals(1, jcr.getSaves());
  }

  @Test
  void whatIsNoItemOfABinIsNotFoundAndNothingMoves() throws Exception {
    binItem(JOHN_BIN + "/a.txt", ID_1, "7", JOHN_FOLDER + "/a.txt", johnFolder.getId());
    cascade(JOHN_BIN + "/link",
            ID_2,
            JOHN_FOLDER + "/link",
            johnFolder.getId());

    // No item holds this id.
    assertNotFound(ID_3);

    // A shortcut trashed along with another item is not restored on its own.
    assertNotFound(ID_2);
    // Each of the two calls sent one lookup statement.
    assertEquals(2, jcr.getStatements().size());

    // Neither a missing id nor one holding a quote is sent to the repository.
    assertNotFound(null);
    assertNotFound(ID_1 + "' OR exo:recycleBinOwner = '7");
    // A null id and an id holding a quote are refused before any statement, so the count stays at
    // two.
    assertEquals(2, jcr.getStatements().size());

    assertTrue(jcr.getMoves().isEmpty());
    assertEquals(0, jcr.getSaves());
  }

  @Test
  void aRestoreThatCannotBeSavedLeavesTheItemAndItsShortcutsInTheTrashAndTellsWhy()
      throws Exception {
    FakeJcr.Item file = binItem(JOHN_BIN + "/a.txt", ID_1, "7", JOHN_FOLDER + "/a.txt", johnFolder.getId());
    FakeJcr.Item link = cascade(JOHN_BIN + "/link",
                            ID_2,
                            JOHN_FOLDER + "/link",
                            johnFolder.getId());
    InvalidItemStateException failure = new InvalidItemStateException("The item was changed by another session");
    jcr.failNextSave(failure);

    Exception thrown = assertThrows(InvalidItemStateException.class,
                                    () -> storage.restoreItem(ID_1, MARY, false));

    assertSame(failure, thrown);
    assertSame(jcr.find(file.getId()), jcr.at(JOHN_BIN + "/a.txt"));
    assertSame(jcr.find(link.getId()), jcr.at(JOHN_BIN + "/link"));
    assertEquals(Set.of("exo:restoreLocation", "exo:recycleBinItem"), jcr.find(file.getId()).getMixins());
    assertEquals(1, jcr.getRefreshes());
    verify(systemProvider).close();
  }

  @Test
  void aVersionedItemLeftCheckedInIsCheckedOutBeforeItsMarksAreRemoved() throws Exception {
    FakeJcr.Item file = binItem(JOHN_BIN + "/a.txt", ID_1, "7", JOHN_FOLDER + "/a.txt", johnFolder.getId());
    file.mixin("mix:versionable").set("jcr:isCheckedOut", Boolean.FALSE);
    jcr.commit();

    storage.restoreItem(ID_1, MARY, false);

    assertEquals(Set.of("mix:versionable"), jcr.at(JOHN_FOLDER + "/a.txt").getMixins());
    assertEquals(Boolean.TRUE, jcr.at(JOHN_FOLDER + "/a.txt").get("jcr:isCheckedOut"));
  }

  @Test
  void anItemDeletedFromAnotherWorkspaceIsCopiedBackThereThenRemovedFromTheTrash() throws Exception {
    FakeJcr.Item file = binItem("/Trash/a.txt", ID_1, null, "/Library/a.txt", null);
    file.set("exo:restoreWorkspace", "archive");
    FakeJcr.Item taken = binItem("/Trash/b.txt", ID_2, null, "/Library/b.txt", null);
    taken.set("exo:restoreWorkspace", "archive");
    FakeJcr.Item gone  = binItem("/Trash/c.txt", ID_3, null, "/Gone/c.txt", null);
    gone.set("exo:restoreWorkspace", "archive");
    jcr.commit();

    // A file of the other workspace already holds the name of the second item.
    archive.addFile("/Library/b.txt", 1L);

    storage.restoreItem(ID_1, MARY, false);
    storage.restoreItem(ID_2, MARY, false);

    // A path gone from the other workspace is no location.
    assertLocationMissing(ID_3);

    // The copy keeps the id of the item and leaves nothing in the trash.
    assertNull(jcr.at("/Trash/a.txt"));
    assertEquals(file.getId(), archive.at("/Library/a.txt").getId());
    assertEquals(Set.of(), archive.at("/Library/a.txt").getMixins());
    // A taken name in the archive yields an indexed name and title, as in the collaboration
    // workspace.
    assertEquals("B(1).txt", archive.at("/Library/b(1).txt").get("exo:title"));
    assertNotNull(jcr.at("/Trash/c.txt"));

    assertEquals(List.of("mary /Library add_node", "mary /Library add_node"),
                 archive.getPermissionChecks());
    assertTrue(jcr.getPermissionChecks().isEmpty());

    // A folder of the other workspace that refuses the caller keeps the item
    // in the bin.
    binItem("/Trash/d.txt", ID_1, null, "/Library/d.txt", null)
      .set("exo:restoreWorkspace", "archive");
    jcr.commit();
    archive.refuse("mary", "/Library");

    assertTargetForbidden(ID_1, MARY);
    assertNotNull(jcr.at("/Trash/d.txt"));
    assertNull(archive.at("/Library/d.txt"));
  }

  @Test
  void theStatementsOfARestoreAreAcceptedByTheRepositoryParser() throws Exception {
    binItem(JOHN_BIN + "/john's plan.txt",
            ID_1,
            "7",
            JOHN_FOLDER + "/john's plan.txt",
            johnFolder.getId());
    storage.restoreItem(ID_1, MARY, false);

    // A quote in a path is doubled in the statement.
    assertEquals(List.of("SELECT * FROM exo:recycleBinItem WHERE jcr:path LIKE '/Trash/%' AND exo:trashId = '" + ID_1 + "'",
                         "SELECT * FROM exo:recycleBinItem WHERE jcr:path LIKE '/Trash/%' AND exo:recycleBinOf = '" + ID_1 + "'",
                         "SELECT * FROM exo:privilegeable WHERE jcr:path LIKE '" + JOHN_BIN + "/john''s plan.txt/%'"),
                 jcr.getStatements());

    // Each recorded statement is run through the repository's SQL parser; the assertion fails when
    // it returns null.
    LocationFactory locationFactory = new LocationFactory(new NamespaceRegistryImpl());
    for (String statement : jcr.getStatements()) {
      assertNotNull(JCRSQLQueryBuilder.createQuery(statement, locationFactory, new DefaultQueryNodeFactory()),
                    statement);
    }
  }

  /**
   * Expects the missing-location refusal, which the storage reports as an IllegalArgumentException
   * with a message code.
   */
  private void assertLocationMissing(String itemId) {
    IllegalArgumentException refusal =
      assertThrows(IllegalArgumentException.class, () -> storage.restoreItem(itemId, MARY, false));
    assertEquals("recycleBin.restore.locationMissing", refusal.getMessage());
  }

  /**
   * Expects the access refusal for the given caller, as an IllegalAccessException with a message
   * code.
   */
  private void assertTargetForbidden(String itemId, Identity caller) {
    IllegalAccessException refusal =
      assertThrows(IllegalAccessException.class, () -> storage.restoreItem(itemId, caller, false));
    assertEquals("recycleBin.restore.targetForbidden", refusal.getMessage());
  }

  private void assertShortcutRefused(String itemId, String code) {
    IllegalArgumentException refusal =
      assertThrows(IllegalArgumentException.class, () -> storage.restoreItem(itemId, MARY, false));
    assertEquals(code, refusal.getMessage());
  }

  /**
   * Expects the not-found refusal with its message code.
   */
  private void assertNotFound(String itemId) {
    ObjectNotFoundException refusal =
      assertThrows(ObjectNotFoundException.class, () -> storage.restoreItem(itemId, MARY, false));
    assertEquals("recycleBin.item.notFound", refusal.getMessage());
  }

  private FakeJcr.Item file(String path) {
    // Fails with the path as message when nothing is there.
    FakeJcr.Item file = jcr.at(path);
    assertNotNull(file, path);
    return file;
  }

  /**
   * Seeds a committed bin item: a file of size 5 carrying the restore marks, workspace, name,
   * recorded size and title; owner and parent id are set only when not null.
   */
  private FakeJcr.Item binItem(String path,
                          String id,
                          String ownerId,
                          String restorePath,
                          String parentId) {
    FakeJcr.Item file = jcr.addFile(path, 5L);
    // The name is the last path segment without a trailing index: "/…/report.docx[2]" gives
    // "report.docx".
    String           name = restorePath.substring(restorePath.lastIndexOf('/') + 1)
                                       .replaceAll("\\[\\d+\\]$", "");
    file.mixin("exo:restoreLocation", "exo:recycleBinItem")
        .set("exo:trashId", id)
        .set("exo:restorePath", restorePath)
        .set("exo:restoreWorkspace", WORKSPACE)
        .set("exo:recycleBinName", name)
        .set("exo:recycleBinSize", 5L)
        .set("exo:title", name.substring(0, 1).toUpperCase() + name.substring(1));
    if (ownerId != null) {
      file.set("exo:recycleBinOwner", ownerId);
    }
    if (parentId != null) {
      file.set("exo:restoreParentId", parentId);
    }
    // Several tests expect zero saves after seeding, so commit is not counted among the saves.
    jcr.commit();
    return file;
  }

  /**
   * Seeds a shortcut trashed along with ID_1: it has no owner or size, and its parent id is set
   * only when given.
   */
  private FakeJcr.Item cascade(String path, String id, String restorePath, String parentId) {
    FakeJcr.Item link = jcr.add(path, "exo:symlink");
    link.mixin("exo:restoreLocation", "exo:recycleBinItem")
        .set("exo:uuid", "a-document")
        .set("exo:trashId", id)
        .set("exo:recycleBinOf", ID_1)
        .set("exo:restorePath", restorePath)
        .set("exo:restoreWorkspace", WORKSPACE);
    if (parentId != null) {
      link.set("exo:restoreParentId", parentId);
    }
    jcr.commit();
    return link;
  }

  /**
   * A shortcut sent to the bin on its own, owned by John and deleted from his
   * folder.
   */
  private FakeJcr.Item deletedShortcut(String path, String id, String restorePath, String targetId) {
    // The document reference and its workspace are the shortcut's target; size is 0 and the parent
    // id is always John's folder.
    FakeJcr.Item link = jcr.add(path, "exo:symlink");
    link.mixin("exo:restoreLocation", "exo:recycleBinItem")
        .set("exo:uuid", targetId)
        .set("exo:workspace", WORKSPACE)
        .set("exo:trashId", id)
        .set("exo:recycleBinOwner", "7")
        .set("exo:recycleBinSize", 0L)
        .set("exo:restorePath", restorePath)
        .set("exo:restoreWorkspace", WORKSPACE)
        .set("exo:restoreParentId", johnFolder.getId());
    jcr.commit();
    return link;
  }

  /**
   * Flattens each entry of the node into "identity type", in the order the node holds them.
   */
  private static List<String> permissions(FakeJcr.Item item) {
    assertNotNull(item);
    return item.getPermissions()
               .stream()
               .map(permission -> permission[0] + " " + permission[1])
               .toList();
  }

  /**
   * Full access: one entry per PermissionType.ALL value, in that order, for the given identity.
   */
  private static List<String> permissionsOf(String identity) {
    List<String> permissions = new ArrayList<>();
    for (String type : PermissionType.ALL) {
      permissions.add(identity + " " + type);
    }
    return permissions;
  }

  /**
   * Answers the queries of the storage on the fake repository. Only the
   * forms the storage is expected to send are understood; any other fails.
   */
  private List<FakeJcr.Item> answer(String statement) {
    List<FakeJcr.Item> found = new ArrayList<>();
    // The path in the statement is not applied; every privilegeable node of the workspace is
    // returned, so leaving nodes outside the tree alone rests on the storage's own handling of the
    // results.
    if (statement.startsWith("SELECT * FROM exo:privilegeable WHERE jcr:path LIKE '")) {
      collect(jcr.at("/"), "exo:privilegeable", found);
      return found;
    }
    // Any other form fails the test, with the statement as message.
    assertTrue(statement.startsWith("SELECT * FROM exo:recycleBinItem WHERE jcr:path LIKE '/Trash/%' AND "),
               statement);
    // Candidates are every bin item anywhere under /Trash, before the id filters.
    collect(jcr.at("/Trash"), "exo:recycleBinItem", found);

    // Each filter applies only when its clause appears in the statement; group returns null
    // otherwise.
    String id          = group(statement, "exo:trashId = '([^']*)'");
    String cascadeOf   = group(statement, "exo:recycleBinOf = '([^']*)'");
    found.removeIf(item -> id != null && !id.equals(item.get("exo:trashId")));
    found.removeIf(item -> cascadeOf != null && !cascadeOf.equals(item.get("exo:recycleBinOf")));
    return found;
  }

  /**
   * Depth-first over the descendants; the start node itself is never added, and a matching node is
   * still descended into.
   */
  private void collect(FakeJcr.Item item, String type, List<FakeJcr.Item> found) {
    for (FakeJcr.Item child : item.getChildren()) {
      if (child.has(type)) {
        found.add(child);
      }
      collect(child, type, found);
    }
  }

  /**
   * Returns the first capture group of the first match, or null when the pattern is absent.
   */
  private static String group(String statement, String regex) {
    Matcher matcher = Pattern.compile(regex).matcher(statement);
    return matcher.find() ? matcher.group(1) : null;
  }

  /**
   * A social identity with the given provider, remote id and id, so identity lookups by id resolve
   * to it.
   */
  private static org.welvelix.social.core.identity.model.Identity identity(String provider,
                                                                              String remoteId,
                                                                              String id) {
    org.welvelix.social.core.identity.model.Identity identity =
      new org.welvelix.social.core.identity.model.Identity(provider, remoteId);
    identity.setId(id);
    return identity;
  }

  /**
   * The group id is "/spaces/" plus the pretty name, matching the getSpaceByGroupId stub.
   */
  private static Space space(String prettyName) {
    Space space = new Space();
    space.setPrettyName(prettyName);
    space.setGroupId("/spaces/" + prettyName);
    return space;
  }

}
