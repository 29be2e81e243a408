package org.welvelix.documents.storage.jcr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.jcr.RepositoryException;

import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.ValueParam;
import org.welvelix.documents.storage.jcr.FakeJcr.Item;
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
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Unit tests of {@link TrashStorageImpl#normalizeRecycleBinItems()}, which writes the recycle bin
 * facts (mark, owner, deletion date, size, name, trash id) on the items of the trash that lack them.
 */
@SuppressWarnings("unchecked")
class TrashStorageNormalizeTest {

  /** The workspace holding the trash. */
  private static final String WORKSPACE       = "collaboration";

  /** The home node path of the test user. */
  private static final String JOHN_HOME       = "/Users/j___/jo___/joh___/john";

  /** The recycle bin folder of the test user. */
  private static final String JOHN_BIN        = "/Trash" + JOHN_HOME;

  /** The identity id of the test user. */
  private static final String JOHN_ID         = "7";

  /** The identity id of the test space. */
  private static final String MARKETING_ID    = "9";

  /** The in-memory tree the service acts on. */
  private FakeJcr             jcr;

  /** The session the service uses for the run. */
  private SessionImpl         systemSession;

  /** The system provider the service opens the session from, and has to close. */
  private SessionProvider     systemProvider;

  /** The service under test. */
  private TrashStorageImpl    trashStorage;

  /**
   * Builds an in-memory repository holding the trash, a user home and a space drive, stubs the
   * trash query to list the restorable items under the trash, and builds the storage around
   * mocked collaborators.
   *
   * @throws Exception
   *           if the setup fails
   */
  @BeforeEach
  void setUp() throws Exception {
    jcr = new FakeJcr(WORKSPACE);
    jcr.add("/Trash", "nt:unstructured");
    jcr.add("/Users/j___/jo___/joh___/john/Private/Documents", "nt:folder");
    jcr.add("/Groups/spaces/marketing/Documents", "nt:unstructured");
    jcr.commit();
    // The handler ignores the statement and lists every restorable descendant of /Trash, nested
    // ones included, as a path LIKE query would. Leaving out items inside a deleted folder or
    // taking a bin folder for an item is therefore the service's job, not the query's.
    jcr.setQueryHandler(statement -> {
      List<Item> found = new ArrayList<>();
      collectRestorable(jcr.at("/Trash"), found);
      return found;
    });
    systemSession = jcr.session("__system");
    ManageableRepository repository = mock(ManageableRepository.class);
    RepositoryService repositoryService = mock(RepositoryService.class);
    when(repositoryService.getCurrentRepository()).thenReturn(repository);
    systemProvider = mock(SessionProvider.class);
    lenient().when(systemProvider.getSession(anyString(), any()))
             .thenReturn(systemSession);
    NodeHierarchyCreator nodeHierarchyCreator = mock(NodeHierarchyCreator.class);
    lenient().when(nodeHierarchyCreator.getJcrPath("groupsPath")).thenReturn("/Groups");
    lenient().when(nodeHierarchyCreator.getJcrPath("usersPath")).thenReturn("/Users");
    // The node is built on each call, so it is bound to the system session and reflects the tree
    // as it is at that moment.
    lenient().when(nodeHierarchyCreator.getUserNode(any(), eq("john")))
             .thenAnswer(invocation -> jcr.node(systemSession, jcr.at(JOHN_HOME)));
    IdentityManager identityManager = mock(IdentityManager.class);
    Identity john = new Identity("organization", "john");
    john.setId(JOHN_ID);
    Identity marketing = new Identity("space", "marketing");
    marketing.setId(MARKETING_ID);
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
    trashStorage = new TrashStorageImpl(repositoryService,
                                        mock(SessionProviderService.class),
                                        mock(ListenerService.class),
                                        nodeHierarchyCreator,
                                        identityManager,
                                        spaceService,
                                        params) {
      // The service takes its provider from this method, so the run uses the stubbed session and
      // the close checked in the failure test reaches the mock.
      SessionProvider createSystemProvider() {
        return TrashStorageNormalizeTest.this.systemProvider;
      }
    };
  }

  /**
   * An item of a user drive gets the mark, its owner, its last modification as deletion date, its
   * size and its lower-cased title as name.
   *
   * @throws Exception
   *           if the test fails
   */
  @Test
  void anItemDeletedBeforeTheRecycleBinGetsItsDriveDateSizeAndName() throws Exception {
    // Forty days back keeps the last modification apart from the time of the run.
    Calendar lastModified = Calendar.getInstance();
    lastModified.add(Calendar.DAY_OF_YEAR, -40);
    Item file = trashedFile("/Trash/report.docx",
                            10,
                            JOHN_HOME + "/Private/Documents/report.docx",
                            "t1");
    // The title and date are set after trashedFile has committed, so they need a commit of their
    // own.
    file.set("exo:title", "Report.DOCX").set("exo:lastModifiedDate", lastModified);
    jcr.commit();
    int normalized = trashStorage.normalizeRecycleBinItems();
    assertEquals(1, normalized);
    Item item = jcr.find(file.getId());
    assertTrue(item.has("exo:recycleBinItem"));
    assertEquals(JOHN_ID, item.get("exo:recycleBinOwner"));
    // The deletion date is the very Calendar stored as the last modification date, not a value
    // equal to it.
    assertSame(lastModified, item.get("exo:deletedDate"));
    assertEquals(10L, item.get("exo:recycleBinSize"));
    // The title "Report.DOCX" becomes the name "report.docx".
    assertEquals("report.docx", item.get("exo:recycleBinName"));
    assertEquals("t1", item.get("exo:trashId"));
    assertEquals(JOHN_HOME + "/Private/Documents/report.docx", item.get("exo:restorePath"));
  }

  /**
   * The facts that cannot be derived from the item are not written, the item is not moved and no
   * recycle bin folder is created.
   *
   * @throws Exception
   *           if the test fails
   */
  @Test
  void whatWasNotRecordedAtTheDeletionIsLeftOutAndTheItemIsNotMoved() throws Exception {
    Item file = trashedFile("/Trash/report.docx",
                            10,
                            JOHN_HOME + "/Private/Documents/report.docx",
                            "t1");
    trashStorage.normalizeRecycleBinItems();
    Item item = jcr.find(file.getId());
    assertEquals("/Trash/report.docx", jcr.pathOf(item));
    assertTrue(jcr.getMoves().isEmpty());
    // None of these facts can be derived from the item, so they stay absent rather than being
    // guessed.
    assertFalse(item.getProperties().containsKey("exo:deletedBy"));
    assertFalse(item.getProperties().containsKey("exo:restoreParentId"));
    assertFalse(item.getProperties().containsKey("exo:recycleBinPermissions"));
    assertFalse(item.getProperties().containsKey("exo:recycleBinOf"));
    // No child of /Trash carrying the folder mixin means the run created no recycle bin folder.
    assertFalse(jcr.at("/Trash")
                   .getChildren()
                   .stream()
                   .anyMatch(child -> child.has("exo:recycleBinFolder")));
  }

  /**
   * An item with no last modification date is dated of the run, one with no trash id gets one,
   * and an item of a space drive gets the space as owner.
   *
   * @throws Exception
   *           if the test fails
   */
  @Test
  void anItemWithNoLastModificationIsDatedOfTheRunAndOneWithNoTrashIdGetsOne() throws Exception {
    Item file = trashedFile("/Trash/report.docx",
                            10,
                            "/Groups/spaces/marketing/Documents/report.docx",
                            null);
    // Taken before the run, so a deletion date not before it shows the date is the time of the
    // run.
    Calendar before = Calendar.getInstance();
    trashStorage.normalizeRecycleBinItems();
    Item item = jcr.find(file.getId());
    assertFalse(((Calendar) item.get("exo:deletedDate")).before(before));
    assertNotNull(item.get("exo:trashId"));
    assertFalse(((String) item.get("exo:trashId")).isBlank());
    // The restore path lies under the marketing space drive, so the owner is the space identity
    // and not a user.
    assertEquals(MARKETING_ID, item.get("exo:recycleBinOwner"));
    assertEquals("report.docx", item.get("exo:recycleBinName"));
  }

  /**
   * An item whose restore path belongs to no drive gets the mark and its size, but no owner.
   *
   * @throws Exception
   *           if the test fails
   */
  @Test
  void anItemOfNoDriveGetsNoOwner() throws Exception {
    // /sites is neither under the users path nor under the groups path, so the item has no owner.
    // It is still marked and counted.
    Item file = trashedFile("/Trash/page.html", 4, "/sites/intranet/page.html", "t1");
    assertEquals(1, trashStorage.normalizeRecycleBinItems());
    Item item = jcr.find(file.getId());
    assertTrue(item.has("exo:recycleBinItem"));
    assertFalse(item.getProperties().containsKey("exo:recycleBinOwner"));
    assertEquals(4L, item.get("exo:recycleBinSize"));
  }

  /**
   * A deleted folder is sized by the files it holds, and the restorable items inside it are not
   * marked.
   *
   * @throws Exception
   *           if the test fails
   */
  @Test
  void aDeletedFolderIsSizedByItsFilesAndWhatItHoldsIsNoItem() throws Exception {
    // The folder is the deleted item. b.txt has its own restore location but lies inside it, so
    // only the folder counts. Its size is 3 + 5 = 8.
    Item folder = jcr.add("/Trash/archive", "nt:folder");
    restorable(folder, JOHN_HOME + "/Private/Documents/archive", "t1");
    jcr.addFile("/Trash/archive/a.txt", 3);
    Item inner = jcr.addFile("/Trash/archive/b.txt", 5);
    restorable(inner, JOHN_HOME + "/Private/Documents/b.txt", "t2");
    jcr.commit();
    assertEquals(1, trashStorage.normalizeRecycleBinItems());
    assertEquals(8L, jcr.find(folder.getId()).get("exo:recycleBinSize"));
    assertFalse(jcr.find(inner.getId()).has("exo:recycleBinItem"));
  }

  /**
   * An item inside a recycle bin folder is marked, the recycle bin folder itself is not.
   *
   * @throws Exception
   *           if the test fails
   */
  @Test
  void anItemAnotherMoverLeftInABinFolderGetsItsFactsAndTheBinFolderNone() throws Exception {
    // Every level from the user's bin folder up to just below /Trash carries the folder mixin, the
    // way a recycle bin path is laid out. The bin folder also carries a restore location, yet it
    // must not be marked.
    Item binFolder = jcr.add("/Trash" + JOHN_HOME, "nt:unstructured");
    Item level = binFolder;
    while (!"Trash".equals(level.name)) {
      level.mixin("exo:recycleBinFolder");
      level = level.parent;
    }
    restorable(binFolder, JOHN_HOME, "t0");
    Item file = trashedFile("/Trash" + JOHN_HOME + "/report.docx",
                            10,
                            JOHN_HOME + "/Private/Documents/report.docx",
                            "t1");
    assertEquals(1, trashStorage.normalizeRecycleBinItems());
    assertTrue(jcr.find(file.getId()).has("exo:recycleBinItem"));
    assertFalse(jcr.find(binFolder.getId()).has("exo:recycleBinItem"));
  }

  /**
   * An item that already carries the mark is neither written nor saved, even if its size differs.
   *
   * @throws Exception
   *           if the test fails
   */
  @Test
  void anItemThatAlreadyCarriesItsFactsIsNotWrittenAgain() throws Exception {
    Item file = trashedFile("/Trash/report.docx",
                            10,
                            JOHN_HOME + "/Private/Documents/report.docx",
                            "t1");
    // The mark alone is what makes the service skip an item. The stale size of 99 (the content is
    // 10 bytes) must survive, and the run must make no save.
    file.mixin("exo:recycleBinItem").set("exo:recycleBinSize", 99L);
    jcr.commit();
    assertEquals(0, trashStorage.normalizeRecycleBinItems());
    assertEquals(0, jcr.getSaves());
    assertEquals(99L, jcr.find(file.getId()).get("exo:recycleBinSize"));
  }

  /**
   * Each item is saved on its own, and a second run over the same trash saves nothing.
   *
   * @throws Exception
   *           if the test fails
   */
  @Test
  void eachItemIsASaveOfItsOwnAndASecondRunSavesNothing() throws Exception {
    trashedFile("/Trash/a.txt", 1, JOHN_HOME + "/Private/Documents/a.txt", "t1");
    trashedFile("/Trash/b.txt", 2, JOHN_HOME + "/Private/Documents/b.txt", "t2");
    assertEquals(2, trashStorage.normalizeRecycleBinItems());
    // One save per item, and a second run finds both already marked.
    assertEquals(2, jcr.getSaves());
    assertEquals(0, trashStorage.normalizeRecycleBinItems());
    assertEquals(2, jcr.getSaves());
  }

  /**
   * A failed save refreshes the session, leaves the item as it was and lets the following items be
   * treated; the next run treats the item that failed.
   *
   * @throws Exception
   *           if the test fails
   */
  @Test
  void aFailureOnOneItemLeavesItUntouchedAndDoesNotStopTheOthers() throws Exception {
    Item first = trashedFile("/Trash/a.txt", 1, JOHN_HOME + "/Private/Documents/a.txt", "t1");
    Item second = trashedFile("/Trash/b.txt", 2, JOHN_HOME + "/Private/Documents/b.txt", "t2");
    // Only the first save fails. Items are treated in the order the query lists them, so it is the
    // first item that stays unmarked. The refresh also discards its pending changes, so it has no
    // size either.
    jcr.failNextSave(new RepositoryException("The save failed"));
    assertEquals(1, trashStorage.normalizeRecycleBinItems());
    assertEquals(1, jcr.getRefreshes());
    assertFalse(jcr.find(first.getId()).has("exo:recycleBinItem"));
    assertFalse(jcr.find(first.getId()).getProperties().containsKey("exo:recycleBinSize"));
    assertTrue(jcr.find(second.getId()).has("exo:recycleBinItem"));
    assertEquals(2L, jcr.find(second.getId()).get("exo:recycleBinSize"));
    // The item that failed is still unmarked, so the next run picks it up.
    assertEquals(1, trashStorage.normalizeRecycleBinItems());
    assertTrue(jcr.find(first.getId()).has("exo:recycleBinItem"));
  }

  /**
   * An item written by another session meanwhile keeps what that session wrote and is not counted.
   *
   * @throws Exception
   *           if the test fails
   */
  @Test
  void anItemAnotherRunHandledMeanwhileKeepsWhatThatRunWrote() throws Exception {
    Item file = trashedFile("/Trash/a.txt", 1, JOHN_HOME + "/Private/Documents/a.txt", "t1");
    // The save fails and the refresh then brings in what the other session wrote. The service has
    // to look at the item again after the refresh and leave it alone, so it counts 0 and the size
    // stays 77 rather than 1.
    jcr.failNextSave(new RepositoryException("The item was changed by another session"));
    jcr.onNextRefresh(() -> jcr.find(file.getId())
                               .mixin("exo:recycleBinItem")
                               .set("exo:recycleBinSize", 77L));
    assertEquals(0, trashStorage.normalizeRecycleBinItems());
    assertEquals(77L, jcr.find(file.getId()).get("exo:recycleBinSize"));
    // The failed save is not counted as a save.
    assertEquals(0, jcr.getSaves());
  }

  /**
   * An item removed by another session meanwhile does not stop the run over the others.
   *
   * @throws Exception
   *           if the test fails
   */
  @Test
  void anItemRemovedMeanwhileDoesNotStopTheRun() throws Exception {
    Item first = trashedFile("/Trash/a.txt", 1, JOHN_HOME + "/Private/Documents/a.txt", "t1");
    Item second = trashedFile("/Trash/b.txt", 2, JOHN_HOME + "/Private/Documents/b.txt", "t2");
    jcr.failNextSave(new RepositoryException("The item was removed by another session"));
    // The refresh removes the first item, which must not stop the run from reaching the second.
    jcr.onNextRefresh(() -> {
      Item removed = jcr.find(first.getId());
      removed.parent.getChildren().remove(removed);
    });
    assertEquals(1, trashStorage.normalizeRecycleBinItems());
    assertTrue(jcr.find(second.getId()).has("exo:recycleBinItem"));
  }

  /**
   * The query is limited to the trash and is accepted by the repository SQL parser.
   *
   * @throws Exception
   *           if the test fails
   */
  @Test
  void theStatementIsKeptToTheTrashAndAcceptedByTheRepositoryParser() throws Exception {
    trashStorage.normalizeRecycleBinItems();
    // The statement selects by the restore location node type and keeps to the descendants of
    // /Trash.
    assertEquals(List.of("SELECT * FROM " + "exo:restoreLocation"
        + " WHERE jcr:path LIKE '/Trash/%'"),
                 jcr.getStatements());
    LocationFactory locationFactory = new LocationFactory(new NamespaceRegistryImpl());
    // Parsing with the repository's own SQL builder shows the statement is valid syntax, not just
    // a string that matches.
    assertNotNull(JCRSQLQueryBuilder.createQuery(jcr.getStatements().get(0),
                                                 locationFactory,
                                                 new DefaultQueryNodeFactory()));
  }

  /**
   * The system provider is closed even when the trash query fails.
   *
   * @throws Exception
   *           if the test fails
   */
  @Test
  void theSessionOfTheRunIsClosedEvenWhenTheTrashCannotBeRead() throws Exception {
    jcr.setQueryHandler(statement -> {
      throw new IllegalStateException("The index is not available");
    });
    // The query failure reaches the caller, and the provider is still closed.
    assertThrows(IllegalStateException.class, () -> trashStorage.normalizeRecycleBinItems());
    verify(systemProvider).close();
  }

  /**
   * Adds a file to the trash with a restore location, and commits it.
   *
   * @param path
   *          the path of the file
   * @param size
   *          the byte length of its content
   * @param restorePath
   *          the restore path
   * @param trashId
   *          the trash id, or <code>null</code> for none
   * @return the file
   */
  private Item trashedFile(String path, long size, String restorePath, String trashId) {
    Item file = jcr.addFile(path, size);
    restorable(file, restorePath, trashId);
    // The file is committed so that it is in the committed tree before the run.
    jcr.commit();
    return file;
  }

  /**
   * Stamps an item with the restore location.
   *
   * @param item
   *          the item
   * @param restorePath
   *          the restore path
   * @param trashId
   *          the trash id, or <code>null</code> for none
   */
  private void restorable(Item item, String restorePath, String trashId) {
    item.mixin("exo:restoreLocation")
        .set("exo:restorePath", restorePath)
        .set("exo:restoreWorkspace", WORKSPACE);
    if (trashId != null) {
      item.set("exo:trashId", trashId);
    }
  }

  /**
   * Collects recursively the descendants of the item that carry a restore location.
   *
   * @param item
   *          the item
   * @param found
   *          the accumulator
   */
  private void collectRestorable(Item item, List<Item> found) {
    for (Item child : item.getChildren()) {
      // The recursion goes on below a child that is itself restorable, so items inside a deleted
      // folder or a bin folder are listed too.
      if (child.has("exo:restoreLocation")) {
        found.add(child);
      }
      collectRestorable(child, found);
    }
  }

  /**
   * Builds a string value parameter.
   *
   * @param name
   *          the value parameter name
   * @param value
   *          the value parameter value
   * @return the built value parameter
   */
  private static ValueParam valueParam(String name, String value) {
    ValueParam param = new ValueParam();
    param.setName(name);
    param.setValue(value);
    return param;
  }

}
