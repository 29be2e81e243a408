package org.welvelix.documents.storage.jcr.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.documents.storage.jcr.FakeJcr;
import org.welvelix.services.jcr.access.PermissionType;
import org.welvelix.services.jcr.ext.common.SessionProvider;
import org.welvelix.services.jcr.ext.hierarchy.NodeHierarchyCreator;
import org.welvelix.services.jcr.impl.core.SessionImpl;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

/**
 * The two pieces of the location contract that live in the JCR layer: which
 * drive a recycled item belongs to, and the bin folder it is stored under.
 */
class RecycleBinLocationTest {

  /**
   * The two homes differ only in their last segment, and "john" is a prefix of "johnny". This
   * keeps apart a match on whole path segments and a plain string-prefix match.
   */
  private static final String                    JOHN_HOME    = "/Users/j___/jo___/joh___/john";

  private static final String                    JOHNNY_HOME  = "/Users/j___/jo___/joh___/johnny";

  /**
   * Opened once for the class and closed after all tests, so the static mock does not remain
   * registered for later test classes.
   */
  private static MockedStatic<CommonsUtils> commonsUtils;

  private FakeJcr                workspace;

  private SessionImpl            systemSession;

  private SessionProvider        systemProvider;

  private NodeHierarchyCreator   nodeHierarchyCreator;

  private IdentityManager        identityManager;

  private SpaceService           spaceService;

  private Identity               john;

  private Identity               sales;

  /**
   * The static container lookups are mocked for the whole class.
   */
  @BeforeAll
  static void mockContainerLookups() {
    commonsUtils = mockStatic(CommonsUtils.class);
  }

  @AfterAll
  static void releaseContainerLookups() {
    commonsUtils.close();
  }

  @BeforeEach
  void setUp() throws Exception {
    workspace = new FakeJcr("collaboration");
    // The Trash home that every bin folder is built under; it starts out with no children.
    workspace.add("/Trash", "exo:trashFolder");
    // The personal drives of the two users.
    workspace.add(JOHN_HOME + "/Private", "nt:unstructured");
    workspace.add(JOHNNY_HOME + "/Private", "nt:unstructured");
    systemSession = workspace.session("__system");

    systemProvider = mock(SessionProvider.class);
    nodeHierarchyCreator = mock(NodeHierarchyCreator.class);
    lenient().when(nodeHierarchyCreator.getJcrPath("groupsPath")).thenReturn("/Groups");
    // The home lookup answers through the system session, whatever provider
    // it is given.
    lenient().when(nodeHierarchyCreator.getUserNode(any(), eq("john")))
             .thenAnswer(invocation -> workspace.node(systemSession, workspace.at(JOHN_HOME)));
    lenient().when(nodeHierarchyCreator.getUserNode(any(), eq("johnny")))
             .thenAnswer(invocation -> workspace.node(systemSession, workspace.at(JOHNNY_HOME)));

    identityManager = mock(IdentityManager.class);
    // These ids are what owner() returns; the tests compare them against "7", "8", "20" and "21".
    john = identity("organization", "john", "7");
    Identity johnny = identity("organization", "johnny", "8");
    sales = identity("space", "sales", "20");
    Identity sales2 = identity("space", "sales2", "21");
    lenient().when(identityManager.getOrCreateUserIdentity("john")).thenReturn(john);
    lenient().when(identityManager.getOrCreateUserIdentity("johnny")).thenReturn(johnny);
    lenient().when(identityManager.getOrCreateSpaceIdentity("sales")).thenReturn(sales);
    lenient().when(identityManager.getOrCreateSpaceIdentity("sales2")).thenReturn(sales2);

    spaceService = mock(SpaceService.class);
    lenient().when(spaceService.getSpaceByGroupId("/spaces/sales")).thenReturn(space("sales"));
    lenient().when(spaceService.getSpaceByGroupId("/spaces/sales2")).thenReturn(space("sales2"));
    // Only "sales" is found by pretty name; any other name, such as "gone", gets null from the
    // mock.
    lenient().when(spaceService.getSpaceByPrettyName("sales")).thenReturn(space("sales"));
  }

  /**
   * A path under a user's drive belongs to that user, wherever in their
   * drive it lies.
   */
  @Test
  void aPathOfAPersonalDriveBelongsToItsUser() throws Exception {
    assertEquals("7", owner(JOHN_HOME + "/Private/Documents/report.docx"));
    assertEquals("7", owner(JOHN_HOME + "/Private/report.docx"));
    // Public counts as part of the drive just as Private does, unlike ApplicationData in the next
    // test.
    assertEquals("7", owner(JOHN_HOME + "/Public/report.docx"));
  }

  /**
   * The documents of {@code johnny} are not those of {@code john}.
   */
  @Test
  void johnnyDocumentsAreNotJohns() throws Exception {
    assertEquals("8", owner(JOHNNY_HOME + "/Private/report.docx"));
    // Guards against a string-prefix match, which would give johnny's documents to john.
    assertNotEquals(owner(JOHN_HOME + "/Private/report.docx"),
                    owner(JOHNNY_HOME + "/Private/report.docx"));
  }

  /**
   * A node of a user's home outside their drive belongs to no bin.
   */
  @Test
  void aNodeOfAUserHomeOutsideTheDriveBelongsToNoBin() throws Exception {
    // Only items strictly inside a drive folder have an owner.
    assertNull(owner(JOHN_HOME + "/ApplicationData/settings"));
    // The drive folder itself belongs to no bin.
    assertNull(owner(JOHN_HOME + "/Private"));
    assertNull(owner(JOHN_HOME));
  }

  /**
   * A folder named Private elsewhere in the users tree is no drive.
   */
  @Test
  void aFolderNamedPrivateElsewhereInTheUsersTreeIsNoDrive() throws Exception {
    lenient().when(identityManager.getOrCreateUserIdentity("other"))
             .thenReturn(identity("organization", "other", "30"));
    workspace.add("/Users/o___/ot___/oth___/other", "nt:unstructured");
    lenient().when(nodeHierarchyCreator.getUserNode(any(), eq("other")))
             .thenAnswer(invocation -> workspace.node(systemSession, workspace.at("/Users/o___/ot___/oth___/other")));
    // The final segments name a real user, but this path is not that user's home, so it has no
    // owner.
    assertNull(owner("/Users/shared/other/Private/report.docx"));
  }

  /**
   * A user who does not exist owns nothing, and their home is not read.
   */
  @Test
  void aUserWhoDoesNotExistOwnsNothingAndTheirHomeIsNotRead() throws Exception {
    assertNull(owner("/Users/g___/gh___/gho___/ghost/Private/report.docx"));
    // No identity is stubbed for "ghost", so the mock answers null and the home is never looked
    // up.
    verify(nodeHierarchyCreator, never()).getUserNode(any(), anyString());
  }

  /**
   * A profile that exists is not enough: a deleted user owns no bin either.
   */
  @Test
  void aDeletedUserOwnsNothingAndTheirHomeIsNotRead() throws Exception {
    // The identity is rebuilt in setUp before every test, so this flag does not carry over to
    // other tests.
    john.setDeleted(true);

    assertNull(owner(JOHN_HOME + "/Private/report.docx"));
    verify(nodeHierarchyCreator, never()).getUserNode(any(), anyString());
  }

  /**
   * A path under a space's documents folder belongs to the space, wherever
   * in it.
   */
  @Test
  void aPathOfASpaceDocumentsFolderBelongsToTheSpace() throws Exception {
    assertEquals("20", owner("/Groups/spaces/sales/Documents/plan.txt"));
    assertEquals("20", owner("/Groups/spaces/sales/Documents/folder/plan.txt"));
  }

  /**
   * Each space is its own drive: {@code sales2} is not {@code sales}.
   */
  @Test
  void theSpaceSales2IsNotTheSpaceSales() throws Exception {
    assertEquals("21", owner("/Groups/spaces/sales2/Documents/plan.txt"));
  }

  /**
   * Anywhere in a space group outside its drive is no drive and has no
   * owner.
   */
  @Test
  void aNodeOfASpaceGroupOutsideItsDocumentsBelongsToNoBin() throws Exception {
    // The documents folder itself belongs to no bin.
    assertNull(owner("/Groups/spaces/sales/Documents"));
    // The folder name has to match as a whole segment; "Documents2" does not count.
    assertNull(owner("/Groups/spaces/sales/Documents2/plan.txt"));
    assertNull(owner("/Groups/spaces/sales/ApplicationData/plan.txt"));

    assertNull(owner("/Groups/spaces/sales"));
    // A group outside /spaces names no space, even when it has a Documents folder.
    assertNull(owner("/Groups/platform/users/Documents/plan.txt"));
    // The group names no space.
    assertNull(owner("/Groups/spaces/unknown/Documents/plan.txt"));
    // Outside the users and groups trees there is no drive at all.
    assertNull(owner("/sites/intranet/page.html"));
    // A null path gives null rather than an exception.
    assertNull(owner(null));
  }

  /**
   * The bin folder mirrors the home path under the Trash home, and each
   * level is itself a bin folder.
   */
  @Test
  void theBinFolderOfAUserIsAtTheirHomePathUnderTheTrashHome() throws Exception {
    Node binFolder = binFolder(john, true);

    // The Trash home followed by the home path: "/Trash" + "/Users/j___/jo___/joh___/john".
    assertEquals("/Trash/Users/j___/jo___/joh___/john", binFolder.getPath());
    for (String level : new String[] { "/Trash/Users", "/Trash/Users/j___", "/Trash/Users/j___/jo___",
        "/Trash/Users/j___/jo___/joh___", "/Trash/Users/j___/jo___/joh___/john" }) {
      assertTrue(workspace.at(level).has("exo:recycleBinFolder"), level);
      assertTrue(workspace.at(level).has("exo:trashFolder"), level);
    }
    // One save per level.
    assertEquals(5, workspace.getSaves());
  }

  /**
   * A space drive is kept under the Trash home at its group path.
   */
  @Test
  void theBinFolderOfASpaceIsAtItsGroupPathUnderTheTrashHome() throws Exception {
    assertEquals("/Trash/Groups/spaces/sales", binFolder(sales, true).getPath());
  }

  /**
   * Only the first level carries permissions, and they name the system
   * alone.
   */
  @Test
  void onlyTheFirstLevelCarriesPermissionsAndTheyNameTheSystemAlone() throws Exception {
    binFolder(john, true);

    FakeJcr.Item firstLevel = workspace.at("/Trash/Users");
    assertTrue(firstLevel.has("exo:privilegeable"));
    // Exactly one entry for each permission type, and every one of them for __system.
    assertEquals(PermissionType.ALL.length, firstLevel.getPermissions().size());
    for (String[] permission : firstLevel.getPermissions()) {
      assertEquals("__system", permission[0]);
    }

    FakeJcr.Item underFirstLevel = workspace.at("/Trash/Users/j___");
    assertFalse(underFirstLevel.has("exo:privilegeable"));
    assertTrue(underFirstLevel.getPermissions().isEmpty());
  }

  /**
   * An existing bin folder is not built again, and finding it saves
   * nothing.
   */
  @Test
  void anExistingBinFolderIsReusedAndNothingIsSaved() throws Exception {
    Node created = binFolder(john, true);
    int saves = workspace.getSaves();

    Node found = binFolder(john, true);

    assertEquals(created.getPath(), found.getPath());
    assertEquals(saves, workspace.getSaves());
    // /Trash still holds only its single "Users" child.
    assertEquals(1, workspace.at("/Trash").getChildren().size());
  }

  /**
   * A bin folder that does not exist is not created when not asked for.
   */
  @Test
  void aBinFolderThatDoesNotExistIsNotCreatedWhenNotAsked() throws Exception {
    assertNull(binFolder(john, false));
    assertTrue(workspace.at("/Trash").getChildren().isEmpty());
    assertEquals(0, workspace.getSaves());
  }

  /**
   * A folder the user has deleted at a level's path is not taken for that
   * level.
   */
  @Test
  void aDeletedFolderNamedLikeALevelIsNotTakenForIt() throws Exception {
    // Committed first, so the bin folder code finds a persisted deleted folder already holding the
    // name of the first level.
    FakeJcr.Item deletedFolder = workspace.add("/Trash/Users", "nt:folder").mixin("exo:restoreLocation");
    workspace.commit();

    Node binFolder = binFolder(john, true);

    // The bin root becomes a same-name sibling with index [2], for example
    // "/Trash/Users[2]/j___/jo___/joh___/john".
    assertEquals("/Trash/Users[2]" + JOHN_HOME.substring("/Users".length()), binFolder.getPath());
    FakeJcr.Item binRoot = workspace.at("/Trash/Users[2]");
    assertTrue(binRoot.has("exo:recycleBinFolder"));
    // The first level carries the permissions, whichever name it was given.
    assertTrue(binRoot.has("exo:privilegeable"));

    // The folder the user deleted is left as the user found it: not turned
    // into a bin folder, not given permissions, not emptied.
    FakeJcr.Item untouched = workspace.find(deletedFolder.getId());
    assertEquals("/Trash/Users", workspace.pathOf(untouched));
    assertFalse(untouched.has("exo:recycleBinFolder"));
    assertFalse(untouched.has("exo:privilegeable"));
    assertTrue(untouched.getChildren().isEmpty());
  }

  /**
   * A level that the repository marks as a deleted item when it is saved
   * has that mark removed.
   */
  @Test
  void aLevelMarkedAsADeletedItemByTheRepositoryLosesThatMark() throws Exception {
    // Stands in for the repository marking a node saved under the Trash as a deleted item, with
    // the restore path it would record.
    workspace.setSavedNodeAction(added -> {
      if ("/Trash/Users".equals(workspace.pathOf(added))) {
        added.mixin("exo:restoreLocation").set("exo:restorePath", "/Users");
      }
    });

    binFolder(john, true);

    FakeJcr.Item firstLevel = workspace.at("/Trash/Users");
    assertFalse(firstLevel.has("exo:restoreLocation"));
    assertFalse(firstLevel.getProperties().containsKey("exo:restorePath"));
    assertTrue(firstLevel.has("exo:recycleBinFolder"));
    // The clearing was a save of its own.
    assertEquals(6, workspace.getSaves());
  }

  /**
   * A refused save does not leave the abandoned level in the session to be
   * published by the next save of it.
   */
  @Test
  void aFailedCreationDiscardsThePendingLevel() throws Exception {
    RepositoryException failure = new RepositoryException("save refused");
    // The very first save, the one for /Trash/Users, is refused.
    workspace.failNextSave(failure);

    RepositoryException thrown = assertThrows(RepositoryException.class,
                                              () -> binFolder(john, true));
    assertEquals(failure, thrown);
    // Nothing is left pending in the session.
    assertTrue(workspace.at("/Trash").getChildren().isEmpty());
    // Exactly one refresh, which drops the unsaved level from the session.
    assertEquals(1, workspace.getRefreshes());
  }

  /**
   * A space that no longer exists has no drive, and so no bin folder to
   * read from.
   */
  @Test
  void aSpaceThatNoLongerExistsHasNoBinFolder() throws Exception {
    // No space is stubbed for "gone", so the lookup gets null.
    assertNull(binFolder(identity("space", "gone", "40"), true));
  }

  /**
   * Two first deletions into a bin that does not exist yet, at the same
   * time, build its folders exactly once.
   */
  @Test
  void twoFirstDeletionsAtTheSameTimeCreateOneBinFolder() throws Exception {
    // A separate Identity object with john's id, so the two threads share no instance.
    Identity johnCopy = identity("organization", "john", "7");
    Thread[] second = new Thread[1];
    Throwable[] failure = new Throwable[1];

    workspace.setAddNodeAction(added -> {
      // Only the first node added starts the second request; later additions, including those made
      // by that thread, skip this.
      if (second[0] == null) {
        // The second request starts while the first is adding its levels.
        second[0] = new Thread(() -> {
          try {
            binFolder(johnCopy, true);
          } catch (Throwable e) {
            failure[0] = e;
          }
        });
        second[0].start();

        try {
          // Bounded, in case the second request waits for this one; it is
          // joined fully below.
          second[0].join(500);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
    });

    Node binFolder = binFolder(johnCopy, true);
    // The limit keeps a hung second request from stalling the whole run.
    second[0].join(10000);

    assertNull(failure[0]);
    // One folder at every level, nothing built twice.
    FakeJcr.Item level = workspace.at("/Trash");
    // Walks down from /Trash one level at a time and requires exactly one child at each.
    for (String name : binFolder.getPath().substring("/Trash/".length()).split("/")) {
      assertEquals(1, level.getChildren().size(), name);
      level = level.getChildren().get(0);
    }
  }

  private String owner(String nodePath) throws RepositoryException {
    // The home lookup stubs ignore this provider and always read through the system session.
    return JCRDocumentsUtil.resolveRecycleBinOwner(nodePath,
                                                   nodeHierarchyCreator,
                                                   identityManager,
                                                   spaceService,
                                                   systemProvider);
  }

  private Node binFolder(Identity drive, boolean create) throws RepositoryException {
    return JCRDocumentsUtil.getRecycleBinFolder(drive,
                                                systemSession,
                                                "/Trash",
                                                nodeHierarchyCreator,
                                                spaceService,
                                                systemProvider,
                                                create);
  }

  private static Identity identity(String provider, String remoteId, String id) {
    Identity identity = new Identity(provider, remoteId);
    identity.setId(id);
    return identity;
  }

  private static Space space(String prettyName) {
    Space space = new Space();
    space.setPrettyName(prettyName);
    space.setGroupId("/spaces/" + prettyName);
    return space;
  }

}
