/*
 * Exercises TrashStorageImpl.updateRestorePath, which rewrites the restore paths kept on trashed
 * nodes when a folder moves, against an in-memory FakeJcr workspace holding a /Trash home and
 * john's user node. Each test builds fixtures with trashed() or binItem(), calls updateRestorePath
 * one or more times, then reads the nodes back by id to check their restore path and recycle bin
 * owner. The storage is an anonymous subclass whose session provider and recycle bin service are
 * replaced by the fakes here. The query handler answers every marked node under /Trash whatever
 * the statement says, so the path and workspace filtering under test is done by the storage code
 * itself.
 */
package org.welvelix.documents.storage.jcr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.jcr.RepositoryException;

import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.ValueParam;
import org.welvelix.documents.service.RecycleBinService;
import org.welvelix.services.jcr.RepositoryService;
import org.welvelix.services.jcr.core.ManageableRepository;
import org.welvelix.services.jcr.ext.app.SessionProviderService;
import org.welvelix.services.jcr.ext.common.SessionProvider;
import org.welvelix.services.jcr.ext.hierarchy.NodeHierarchyCreator;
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
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

/**
 * Tests how the restore paths of trashed nodes follow a moved folder.
 */
class TrashStorageRestorePathTest {
  /**
   * Passed to the storage as trashWorkspace and stamped by trashed() as each node's restore
   * workspace, so fixtures match the storage's workspace unless a test overwrites it.
   */
  private static final String WORKSPACE = "collaboration";

  /**
   * Lies under the node /Users/j___/jo___/joh___/john that setUp creates and that getUserNode
   * answers for john.
   */
  private static final String JOHN_ROOT = "/Users/j___/jo___/joh___/john/Private";

  /**
   * Lies under the groupsPath root /Groups and the marketing space's group id /spaces/marketing.
   */
  private static final String SPACE_ROOT = "/Groups/spaces/marketing/Documents";

  /**
   * Opened once for the class and closed in releaseContainerLookups, because a static mock stays
   * registered on its thread until it is closed.
   */
  private static MockedStatic<CommonsUtils> commonsUtils;

  private FakeJcr jcr;

  private SessionImpl systemSession;

  private SessionProvider systemProvider;

  /**
   * Handed out by the overridden getRecycleBinService; the tests check that moving a folder never
   * calls it.
   */
  private RecycleBinService recycleBinService = mock(RecycleBinService.class);

  private TrashStorageImpl trashStorage;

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
    // A fresh repository per test, so saves, writers, refreshes and statements are counted from
    // zero.
    jcr = new FakeJcr(WORKSPACE);
    jcr.add("/Trash", "nt:unstructured");
    jcr.add("/Users/j___/jo___/joh___/john", "nt:unstructured");
    jcr.commit();
    // Every query answers all the nodes under the trash that carry a restore location.
    jcr.setQueryHandler(statement -> {
      // The trash starts with no marked nodes, so the last test's query answers nothing and it can
      // only inspect the recorded statement.
      List<FakeJcr.Item> marked = new ArrayList<>();
      collect(jcr.at("/Trash"), marked);
      return marked;
    });

    // The writer name checked through getWriters in the first test.
    systemSession = jcr.session("__system");

    RepositoryService repositoryService = mock(RepositoryService.class);
    when(repositoryService.getCurrentRepository()).thenReturn(mock(ManageableRepository.class));

    systemProvider = mock(SessionProvider.class);
    // Lenient so these stubs are not reported as unused in tests that never reach them.
    lenient().when(systemProvider.getSession(anyString(), any()))
             .thenReturn(systemSession);

    NodeHierarchyCreator nodeHierarchyCreator = mock(NodeHierarchyCreator.class);
    // With these roots, /Library lies in no drive, which the bin tests use as "outside any drive".
    lenient().when(nodeHierarchyCreator.getJcrPath("groupsPath")).thenReturn("/Groups");
    lenient().when(nodeHierarchyCreator.getJcrPath("usersPath")).thenReturn("/Users");
    lenient().when(nodeHierarchyCreator.getUserNode(any(),
                                                    eq("john"))).thenAnswer(invocation -> jcr.node(systemSession,
                                                                                                   jcr.at("/Users/j___/jo___/joh___/john")));

    IdentityManager identityManager = mock(IdentityManager.class);
    // Id 7 is the owner binItem stamps on john's bin items; it must survive moves into the space,
    // whose identity has id 9.
    Identity john = new Identity("organization", "john");
    john.setId("7");
    Identity marketing = new Identity("space", "marketing");
    marketing.setId("9");
    lenient().when(identityManager.getOrCreateUserIdentity("john")).thenReturn(john);
    lenient().when(identityManager.getOrCreateSpaceIdentity("marketing")).thenReturn(marketing);

    SpaceService spaceService = mock(SpaceService.class);
    Space space = new Space();
    space.setPrettyName("marketing");
    space.setGroupId("/spaces/marketing");
    lenient().when(spaceService.getSpaceByGroupId("/spaces/marketing")).thenReturn(space);

    InitParams params = new InitParams();
    params.addParameter(valueParam("trashWorkspace", WORKSPACE));
    params.addParameter(valueParam("trashHomeNodePath", "/Trash"));

    // Overriding the two hooks makes the storage use systemProvider and the mock bin service; the
    // other collaborators are bare mocks.
    trashStorage = new TrashStorageImpl(repositoryService,
                                        mock(SessionProviderService.class),
                                        mock(ListenerService.class),
                                        nodeHierarchyCreator,
                                        identityManager,
                                        spaceService,
                                        params) {
      @Override
      SessionProvider createSystemProvider() {
        return systemProvider;
      }

      @Override
      RecycleBinService getRecycleBinService() {
        return recycleBinService;
      }
    };
  }

  @Test
  void theNodesDeletedFromUnderTheFolderFollowItAndTheOthersDoNot() throws Exception {
    FakeJcr.Item direct = trashed("/Trash/a", JOHN_ROOT + "/foo/a.txt");
    FakeJcr.Item deep = trashed("/Trash/b", JOHN_ROOT + "/foo/sub/b.txt");
    FakeJcr.Item sibling = trashed("/Trash/c", JOHN_ROOT + "/foobar/c.txt");

    // A folder of the same name in the space.
    FakeJcr.Item elsewhere = trashed("/Trash/d", SPACE_ROOT + "/foo/d.txt");

    // The same path, but to be restored into another workspace.
    FakeJcr.Item ofAnotherWorkspace = trashed("/Trash/e", JOHN_ROOT + "/foo/e.txt");
    // Same path as a, but the restore workspace no longer matches, so only the workspace keeps it
    // from following.
    ofAnotherWorkspace.set("exo:restoreWorkspace", "dms-system");
    jcr.commit();

    // Under the old path plus "/", a, b and e match by path; e is dropped by workspace, c's
    // "/foobar" lacks the slash and d has another root, so two nodes change.
    trashStorage.updateRestorePath(JOHN_ROOT + "/foo", JOHN_ROOT + "/foo2");

    assertEquals(JOHN_ROOT + "/foo2/a.txt", path(direct));
    assertEquals(JOHN_ROOT + "/foo2/sub/b.txt", path(deep));

    // A sibling starting with the name is not inside the folder.
    assertEquals(JOHN_ROOT + "/foobar/c.txt", path(sibling));

    // Nor is a folder of the same name elsewhere.
    assertEquals(SPACE_ROOT + "/foo/d.txt", path(elsewhere));

    assertEquals(JOHN_ROOT + "/foo/e.txt", path(ofAnotherWorkspace));

    // Only the nodes that actually carry the path are saved, with the system session.
    assertEquals(2, jcr.getSaves());
    // Proves the updates were written through the system session and no other.
    assertEquals(Set.of("__system"), jcr.getWriters());
    verify(systemProvider).close();
    verifyNoInteractions(recycleBinService);
  }

  @Test
  void theNameOfTheFolderIsReadLiterallyWhateverItsCharacters() throws Exception {
    // Characters special to patterns and replacements are read as text, and no wildcard is expanded.
    FakeJcr.Item item = trashed("/Trash/a", JOHN_ROOT + "/a(1)+{x}$/a.txt");
    // Differs from the moved folder's name only where that name has parentheses, so it follows
    // only if the name were read as a pattern.
    FakeJcr.Item wildcard = trashed("/Trash/b", JOHN_ROOT + "/aX1Y+{x}$/b.txt");

    // The new name is "$1 \ new" at run time; a regex replacement would take $1 as a group
    // reference and the backslash as an escape.
    trashStorage.updateRestorePath(JOHN_ROOT + "/a(1)+{x}$", JOHN_ROOT + "/$1 \\ new");

    assertEquals(JOHN_ROOT + "/$1 \\ new/a.txt", path(item));
    assertEquals(JOHN_ROOT + "/aX1Y+{x}$/b.txt", path(wildcard));
  }

  @Test
  void aPathGivenWithoutItsLeadingSlashIsFollowedToo() throws Exception {
    FakeJcr.Item item = trashed("/Trash/a", "/Library/foo/a.txt");

    // The old path lacks its leading slash but must still match "/Library/foo/a.txt".
    trashStorage.updateRestorePath("Library/foo", "/Library/foo2");

    assertEquals("/Library/foo2/a.txt", path(item));
  }

  @Test
  void anItemStaysInTheBinOfTheDriveItWasDeletedFromWhereverItsFolderGoes() throws Exception {
    // The first two were deleted from john's drive, the third from outside any drive.
    FakeJcr.Item toSpace = binItem("/Trash/a", JOHN_ROOT + "/foo/a.txt", "7", 5L);
    FakeJcr.Item toNoDrive = binItem("/Trash/b", JOHN_ROOT + "/bar/b.txt", "7", 6L);
    FakeJcr.Item fromNoDrive = binItem("/Trash/c", "/Library/baz/c.txt", null, 4L);

    // A node deleted along with another bin item.
    FakeJcr.Item cascade = binItem("/Trash/d", JOHN_ROOT + "/foo/d", null, 0L);
    // Points at another bin item and has no owner, as a node deleted along with that item.
    cascade.set("exo:recycleBinOf", "11111111-1111-1111-1111-111111111111");

    // A simple node of the path must not be put in the bin by the move.
    FakeJcr.Item notTakenIn = trashed("/Trash/e", JOHN_ROOT + "/foo/e.txt");
    jcr.commit();

    // Three moves: foo from john's drive into the space, bar out of any drive, baz from outside
    // any drive into the space.
    trashStorage.updateRestorePath(JOHN_ROOT + "/foo", SPACE_ROOT + "/foo");
    trashStorage.updateRestorePath(JOHN_ROOT + "/bar", "/Library/bar");
    trashStorage.updateRestorePath("/Library/baz", SPACE_ROOT + "/baz");

    // Owned items whose folder leaves their drive keep their old path and owner, so they stay in
    // john's bin.
    assertEquals(JOHN_ROOT + "/foo/a.txt", path(toSpace));
    assertEquals(JOHN_ROOT + "/bar/b.txt", path(toNoDrive));

    // The nodes without an owner follow their folder.
    assertEquals(SPACE_ROOT + "/baz/c.txt", path(fromNoDrive));
    assertEquals(SPACE_ROOT + "/foo/d", path(cascade));
    assertEquals(SPACE_ROOT + "/foo/e.txt", path(notTakenIn));

    assertEquals("7", jcr.find(toSpace.getId()).get("exo:recycleBinOwner"));
    assertEquals("7", jcr.find(toNoDrive.getId()).get("exo:recycleBinOwner"));
    // binItem sets no owner when given null, so these nodes lack the property entirely, and the
    // moves must not add one.
    assertFalse(jcr.find(fromNoDrive.getId()).getProperties().containsKey("exo:recycleBinOwner"));
    assertFalse(jcr.find(cascade.getId()).getProperties().containsKey("exo:recycleBinOwner"));
    assertFalse(jcr.find(notTakenIn.getId()).getProperties().containsKey("exo:recycleBinOwner"));

    verifyNoInteractions(recycleBinService);
  }

  @Test
  void anItemFollowsItsFolderInsideItsDrive() throws Exception {
    FakeJcr.Item item = binItem("/Trash/a", JOHN_ROOT + "/foo/a.txt", "7", 5L);

    // Stays within john's drive, so the owned item follows and keeps its owner.
    trashStorage.updateRestorePath(JOHN_ROOT + "/foo", JOHN_ROOT + "/Projects/foo2");

    assertEquals(JOHN_ROOT + "/Projects/foo2/a.txt", path(item));
    assertEquals("7", jcr.find(item.getId()).get("exo:recycleBinOwner"));
    verifyNoInteractions(recycleBinService);
  }

  @Test
  void aNodeThatCannotBeSavedIsLeftAsItWasAndTheOthersStillFollow() throws Exception {
    FakeJcr.Item failing = binItem("/Trash/a", JOHN_ROOT + "/foo/a.txt", "7", 5L);
    FakeJcr.Item following = binItem("/Trash/b", JOHN_ROOT + "/foo/b.txt", "7", 3L);
    // Only the first save fails; a, the first node under the trash, meets it.
    jcr.failNextSave(new RepositoryException("The save failed"));

    trashStorage.updateRestorePath(JOHN_ROOT + "/foo", JOHN_ROOT + "/foo2");

    // The single refresh drops a's pending change, which would otherwise be saved along with b's
    // through the shared system session.
    assertEquals(JOHN_ROOT + "/foo/a.txt", path(failing));
    assertEquals("7", jcr.find(failing.getId()).get("exo:recycleBinOwner"));
    assertEquals(JOHN_ROOT + "/foo2/b.txt", path(following));
    assertEquals("7", jcr.find(following.getId()).get("exo:recycleBinOwner"));
    assertEquals(1, jcr.getRefreshes());
    verify(systemProvider).close();
  }

  @Test
  void theStatementIsKeptToTheTrashReadsThePathLiterallyAndIsAcceptedByTheRepositoryParser() throws Exception {
    // The old path holds a quote, the LIKE wildcards % and _, and a backslash, the escape
    // character.
    trashStorage.updateRestorePath("/Library/john's 100%_done\\x", "/Library/new");

    // Quotes are doubled and the LIKE wildcards and the escape character are escaped.
    assertEquals(List.of("SELECT * FROM exo:restoreLocation WHERE jcr:path LIKE '/Trash/%' AND exo:restorePath LIKE '/Library/john''s 100\\%\\_done\\\\x/%' ESCAPE '\\'"),
                 jcr.getStatements());

    // The statement must be accepted by the repository's SQL parser.
    assertNotNull(JCRSQLQueryBuilder.createQuery(jcr.getStatements().get(0),
                                                 new LocationFactory(new NamespaceRegistryImpl()),
                                                 new DefaultQueryNodeFactory()));
    // Nothing under the trash carries the path, so nothing is saved.
    assertEquals(0, jcr.getSaves());
  }

  private String path(FakeJcr.Item item) {
    // String.valueOf turns a missing property into "null" instead of throwing.
    return String.valueOf(jcr.find(item.getId()).get("exo:restorePath"));
  }

  /**
   * Adds a trashed node to be restored to the given path of the collaboration workspace.
   */
  private FakeJcr.Item trashed(final String path, final String restorePath) {
    FakeJcr.Item item = jcr.addFile(path, 1L);
    item.mixin("exo:restoreLocation").set("exo:restorePath", restorePath).set("exo:restoreWorkspace", WORKSPACE);
    // These commits are not counted by getSaves, since the first test expects 2 saves after
    // committing five fixtures.
    jcr.commit();
    return item;
  }

  /**
   * Adds a trashed node that is also a recycle bin item, with an optional owner.
   */
  private FakeJcr.Item binItem(final String path,
                               final String restorePath,
                               final String ownerId,
                               final long size) {
    FakeJcr.Item item = trashed(path, restorePath);
    // The owner is set only when given, so ownerless items have no owner property at all.
    item.mixin("exo:recycleBinItem").set("exo:recycleBinSize", size);
    if (ownerId != null) {
      item.set("exo:recycleBinOwner", ownerId);
    }
    jcr.commit();
    return item;
  }

  /**
   * Collects every node under the given one that carries a restore location.
   */
  private void collect(final FakeJcr.Item item, final List<FakeJcr.Item> found) {
    // Depth first, in child order, also descending into marked nodes so nested ones are found.
    for (FakeJcr.Item child : item.getChildren()) {
      if (child.has("exo:restoreLocation")) {
        found.add(child);
      }
      collect(child, found);
    }
  }

  /**
   * Builds a named ValueParam for the storage's InitParams.
   */
  private static ValueParam valueParam(final String name, final String value) {
    ValueParam valueParam = new ValueParam();
    valueParam.setName(name);
    valueParam.setValue(value);
    return valueParam;
  }
}
