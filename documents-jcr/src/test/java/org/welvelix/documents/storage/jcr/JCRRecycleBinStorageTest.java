/*
 * Tests JCRRecycleBinStorage against an in-memory FakeJcr repository whose query handler, answer,
 * reads each SQL statement the storage emits and returns the matching marked nodes under /Trash.
 * setUp builds the repository and a storage whose system session provider is a Mockito mock that
 * always hands out one system session, so tests can count close() calls. The item and shortcut
 * helpers add marked trash nodes and commit them. Each test then calls a listing, count, lookup,
 * removal, content or retention method and checks both the returned values and the exact
 * statements recorded by jcr.getStatements(). Several tests also pass every recorded statement to
 * JCRSQLQueryBuilder to prove the repository's SQL parser accepts it.
 */
package org.welvelix.documents.storage.jcr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.meeds.portal.thumbnail.model.FileContent;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.InvalidItemStateException;
import javax.jcr.PathNotFoundException;

import org.welvelix.documents.constant.RecycleBinSortField;
import org.welvelix.documents.model.RecycleBinDrive;
import org.welvelix.documents.model.RecycleBinFilter;
import org.welvelix.documents.model.RecycleBinItem;
import org.welvelix.documents.storage.TrashStorage;
import org.welvelix.documents.storage.jcr.FakeJcr.Item;
import org.welvelix.services.jcr.RepositoryService;
import org.welvelix.services.jcr.core.ManageableRepository;
import org.welvelix.services.jcr.ext.common.SessionProvider;
import org.welvelix.services.jcr.impl.core.LocationFactory;
import org.welvelix.services.jcr.impl.core.NamespaceRegistryImpl;
import org.welvelix.services.jcr.impl.core.SessionImpl;
import org.welvelix.services.jcr.impl.core.query.DefaultQueryNodeFactory;
import org.welvelix.services.jcr.impl.core.query.sql.JCRSQLQueryBuilder;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JCRRecycleBinStorageTest {

  /**
   * Name of the FakeJcr workspace; answer also requires it in the shortcut lookup statement, so a
   * shortcut recording any other workspace is never matched.
   */
  private static final String WORKSPACE       = "collaboration";

  /**
   * Bin path under /Trash of one personal drive; items made here in these tests carry owner "7".
   */
  private static final String JOHN_BIN        = "/Trash/Users/j___/jo___/joh___/john";

  private static final String ID_1            = "11111111-1111-1111-1111-111111111111";

  private static final String ID_2            = "22222222-2222-2222-2222-222222222222";

  private static final String ID_3            = "33333333-3333-3333-3333-333333333333";

  private static final String ID_4            = "44444444-4444-4444-4444-444444444444";

  /**
   * Rebuilt for every test by setUp, so statements, saves and refreshes counted on it start from
   * zero each time.
   */
  private FakeJcr             jcr;

  /**
   * Kept as a field so tests can verify how many times the storage closed it.
   */
  private SessionProvider     systemProvider;

  /**
   * Built in setUp with createSystemProvider overridden to return systemProvider.
   */
  private JCRRecycleBinStorage storage;

  @BeforeEach
  void setUp() throws Exception {
    jcr = new FakeJcr(WORKSPACE);
    // The trash root must exist: getTrashHomeNode resolves it, and answer walks its subtree for
    // every item query.
    jcr.add("/Trash", "nt:unstructured");
    jcr.commit();
    // Every statement the storage runs goes through answer, until a test swaps in a handler that
    // throws or returns fixed nodes.
    jcr.setQueryHandler(this::answer);

    // One system session serves every call; the provider returns it for any workspace argument.
    SessionImpl systemSession = jcr.session("__system");
    RepositoryService repositoryService = mock(RepositoryService.class);
    when(repositoryService.getCurrentRepository()).thenReturn(mock(ManageableRepository.class));
    systemProvider = mock(SessionProvider.class);
    // Lenient because some tests pass invalid ids that never open a session, which strict stubbing
    // would report as unused.
    lenient().when(systemProvider.getSession(anyString(), any())).thenReturn(systemSession);
    TrashStorage trashStorage = mock(TrashStorage.class);
    // thenAnswer resolves /Trash on every call, so the storage always sees the current tree rather
    // than a node captured at setup.
    lenient().when(trashStorage.getTrashHomeNode()).thenAnswer(invocation -> jcr.node(systemSession, jcr.at("/Trash")));

    // The three null collaborators are left unset in every test here; the anonymous subclass
    // routes session creation to the mock so closes can be verified.
    storage = new JCRRecycleBinStorage(repositoryService, trashStorage, null, null, null) {
      @Override
      SessionProvider createSystemProvider() {
        return systemProvider;
      }
    };
  }

  /**
   * Checks that each recorded property reaches the item: the displayed name comes from exo:title,
   * not the lowercased exo:recycleBinName, and the MIME type is read from the jcr:content child.
   */
  @Test
  void theBinOfADriveListsItsItemsWithWhatWasRecordedAtTheirDeletion() throws Exception {
    Calendar deleted = Calendar.getInstance();
    // Size 10 is stored both as the file size and as exo:recycleBinSize, and item() commits before
    // returning.
    Item file = item(JOHN_BIN + "/report.docx", ID_1, "7", "report.docx", 10, deleted);
    file.set("exo:title", "Report.DOCX")
        .set("exo:deletedBy", "mary")
        .set("exo:restorePath", "/Users/j___/jo___/joh___/john/Private/Documents/report.docx")
        .set("exo:restoreWorkspace", WORKSPACE)
        .set("exo:restoreParentId", "folder-id");
    jcr.at(JOHN_BIN + "/report.docx/jcr:content").set("jcr:mimeType", "application/msword");
    jcr.commit();

    // filter(7) asks for owner 7 with no term, newest deletion first, offset 0 and limit 0, which
    // leaves the list unbounded.
    List<RecycleBinItem> items = storage.getItems(filter(7));

    assertEquals(1, items.size());
    RecycleBinItem item = items.get(0);
    assertEquals(ID_1, item.getId());
    // The document id is the node's own repository id, distinct from the trash id ID_1.
    assertEquals(file.getId(), item.getDocumentId());
    assertEquals(7L, item.getOwnerId());
    assertEquals("Report.DOCX", item.getName());
    assertFalse(item.isFolder());
    assertFalse(item.isShortcut());
    assertEquals("application/msword", item.getMimeType());
    assertEquals(10L, item.getSize());
    // The deleted date comes back as epoch milliseconds of the recorded Calendar.
    assertEquals(deleted.getTimeInMillis(), item.getDeletedDate());
    assertEquals("mary", item.getDeletedBy());
    assertEquals("/Users/j___/jo___/joh___/john/Private/Documents/report.docx", item.getRestorePath());
    assertEquals(WORKSPACE, item.getRestoreWorkspace());
    assertEquals("folder-id", item.getRestoreParentId());
  }

  /**
   * Each restore path segment is named by the title of a live node at that path, else by the title
   * of a trashed folder whose restore path equals it, else by the segment itself. For ID_1,
   * "projets-2026" is live and titled, "archive-q1" is found in the trash and "l'equipe" is
   * neither, so it keeps its raw name.
   */
  @Test
  void theFoldersAnItemWasDeletedFromAreNamedAsTheDocumentsShowThem() throws Exception {
    // A titled drive folder, a deleted folder taken from it and an item
    // deleted from inside that folder. The item restored to another
    // workspace carries no folder titles.
    String drive = "/Users/j___/jo___/joh___/john/Private";
    // The only live node given a title; the segments above it read as their own names.
    jcr.add(drive + "/projets-2026", "nt:folder").set("exo:title", "Projets 2026");
    Item archive = jcr.add(JOHN_BIN + "/archive-q1", "nt:folder");
    // A trashed folder item; its restore path is the lookup key that names the "archive-q1"
    // segment of ID_1.
    archive.mixin("exo:recycleBinItem", "exo:restoreLocation")
           .set("exo:trashId", ID_2)
           .set("exo:recycleBinOwner", "7")
           .set("exo:title", "Archive Q1")
           .set("exo:restorePath", drive + "/projets-2026/archive-q1")
           .set("exo:restoreWorkspace", WORKSPACE);
    item(JOHN_BIN + "/report.docx", ID_1, "7", "report.docx", 1, Calendar.getInstance())
                                                                                        .set("exo:restorePath",
                                                                                             drive
                                                                                                 + "/projets-2026/archive-q1/l'equipe/report.docx")
                                                                                        .set("exo:restoreWorkspace",
                                                                                             WORKSPACE);
    // Restored to another workspace, so no titles are built for it and its getter returns null.
    item(JOHN_BIN + "/elsewhere.txt", ID_3, "7", "elsewhere.txt", 1, Calendar.getInstance()).set("exo:restorePath",
                                                                                                 drive + "/projets-2026/elsewhere.txt")
                                                                                            .set("exo:restoreWorkspace",
                                                                                                 "dms-system");
    jcr.commit();

    List<RecycleBinItem> items = storage.getItems(filter(7));

    assertEquals(List.of("Users", "j___", "jo___", "joh___", "john", "Private", "Projets 2026", "Archive Q1",
                         "l'equipe"),
                 itemOf(items, ID_1).getRestoreFolderTitles());
    // A folder item lists the titles of its parents only, not its own name.
    assertEquals(List.of("Users", "j___", "jo___", "joh___", "john", "Private", "Projets 2026"),
                 itemOf(items, ID_2).getRestoreFolderTitles());
    assertNull(itemOf(items, ID_3).getRestoreFolderTitles());

    // A deleted folder is looked for in the trash by its exact restore path.
    List<String> lookups = jcr.getStatements().stream()
                              .filter(statement -> statement.contains(" AND exo:restorePath = '"))
                              .toList();
    // Exactly two trash lookups run, one per segment with no live node, in path order; the
    // existing segments and the item of the other workspace cause none. The quote in l'equipe is
    // doubled inside the literal.
    assertEquals(List.of("SELECT * FROM exo:recycleBinItem WHERE jcr:path LIKE '/Trash/%' AND " +
        "exo:restorePath = '" + drive + "/projets-2026/archive-q1'",
                         "SELECT * FROM exo:recycleBinItem WHERE jcr:path LIKE '/Trash/%' AND exo:restorePath = '" +
                             drive + "/projets-2026/archive-q1/l''equipe'"),
                 lookups);

    // A path carrying a quotation mark is escaped by doubling it.
    LocationFactory locationFactory = new LocationFactory(new NamespaceRegistryImpl());
    // Each lookup, doubled quote included, must build a query in the repository's SQL parser.
    for (String statement : lookups) {
        assertNotNull(JCRSQLQueryBuilder.createQuery(statement, locationFactory, new DefaultQueryNodeFactory()),
                      statement);
    }
  }

  /**
   * The listing holds only top-level items of the drive: another owner's item, a shortcut trashed
   * with a document and a child of a deleted folder are all left out.
   */
  @Test
  void anotherDrivesItemsTheShortcutsTrashedWithADocumentAndWhatAFolderHoldsAreNotListed() throws Exception {
    item(JOHN_BIN + "/mine.txt", ID_1, "7", "mine.txt", 1, Calendar.getInstance());
    item("/Trash/Groups/spaces/marketing/theirs.txt", ID_2, "9", "theirs.txt", 1, Calendar.getInstance());

    // The link trashed with its document has no drive of its own.
    Item cascade = jcr.add(JOHN_BIN + "/link", "exo:symlink");
    cascade.mixin("exo:recycleBinItem", "exo:restoreLocation").set("exo:trashId", ID_3)
           .set("exo:recycleBinOf", ID_1);
    // A deleted folder is listed, not what it holds.
    Item folder = jcr.add(JOHN_BIN + "/archive", "nt:folder");
    folder.mixin("exo:recycleBinItem", "exo:restoreLocation").set("exo:trashId", ID_4)
          .set("exo:recycleBinOwner", "7").set("exo:recycleBinName", "archive").set("exo:recycleBinSize", 3L);
    // The file inside the folder gets no marking mixin here, and answer collects only marked
    // nodes.
    jcr.addFile(JOHN_BIN + "/archive/inside.txt", 3L);
    jcr.commit();

    List<RecycleBinItem> items = storage.getItems(filter(7));

    // Sorted before comparing because the listing is ordered by deleted date, and both items may
    // hold nearly equal dates.
    assertEquals(List.of(ID_1, ID_4), items.stream().map(RecycleBinItem::getId).sorted().toList());
    assertTrue(items.stream().filter(item -> ID_4.equals(item.getId())).findFirst().orElseThrow().isFolder());
    // Counts apply the same owner filter: 2 for owner 7, 1 for the other drive's bin, 0 for an
    // owner with nothing trashed.
    assertEquals(2, storage.countItems(filter(7)));
    assertEquals(1, storage.countItems(filter(9)));
    assertEquals(0, storage.countItems(filter(8)));
  }

  /**
   * With no term and the default sort, the statement is only the trash path prefix, the owner
   * clause and the newest-first order.
   */
  @Test
  void theStatementIsKeptToTheTrashAndToTheDrive() throws Exception {
    storage.getItems(filter(7));

    assertEquals(List.of("SELECT * FROM exo:recycleBinItem WHERE jcr:path LIKE '/Trash/%' " +
        "AND exo:recycleBinOwner = '7' ORDER BY exo:deletedDate DESC"),
                 jcr.getStatements());
  }

  /**
   * " T_2026 " becomes t_2026 with the underscore escaped, so budget-2026 is not matched as it
   * would be if "_" stayed a wildcard. "N'S 100%" becomes n''s 100\% with the quote doubled and
   * the percent escaped.
   */
  @Test
  void aTermIsLookedForInTheNamesWhateverItsCaseAndReadsNoPatternCharacter() throws Exception {
    // The term is trimmed and lowercased; its underscore, percent sign and
    // quotation mark match literally.
    item(JOHN_BIN + "/a", ID_1, "7", "budget_2026.xlsx", 1, Calendar.getInstance());
    item(JOHN_BIN + "/b", ID_2, "7", "budget-2026.xlsx", 1, Calendar.getInstance());
    item(JOHN_BIN + "/c", ID_3, "7", "john's 100% plan.txt", 1, Calendar.getInstance());

    assertEquals(List.of(ID_1), ids(storage.getItems(filter(7, " T_2026 "))));
    assertEquals(List.of(ID_3), ids(storage.getItems(filter(7, "N'S 100%"))));
    // A term of only spaces adds no name clause, so all three items of owner 7 are counted.
    assertEquals(3, storage.countItems(filter(7, "  ")));

    // Statement 0 is the first listing; the backslash escape character is declared with ESCAPE.
    assertTrue(jcr.getStatements().get(0).contains(" AND exo:recycleBinName LIKE '%t\\_2026%' ESCAPE '\\'"),
               jcr.getStatements().get(0));
    assertTrue(jcr.getStatements().get(1).contains(" LIKE '%n''s 100\\%%' ESCAPE '\\'"),
               jcr.getStatements().get(1));
    // Statement 2 is the count with the blank term, which carries no LIKE on spaces.
    assertFalse(jcr.getStatements().get(2).contains("LIKE '%  "), jcr.getStatements().get(2));
  }

  /**
   * A backslash in the term is doubled, so a\b becomes a\\b in the pattern and matches one literal
   * backslash.
   */
  @Test
  void aBackslashOfATermIsReadAsItself() throws Exception {
    storage.getItems(filter(7, "a\\b"));

    // In Java source the four backslashes stand for two in the statement text.
    assertTrue(jcr.getStatements().get(0).contains(" LIKE '%a\\\\b%' ESCAPE '\\'"),
               jcr.getStatements().get(0));
  }

  /**
   * Maps each sort field to the property recorded on the trash node; a null sort falls back to
   * deleted date, descending, whatever the ascending flag says.
   */
  @Test
  void eachSortFieldReadsThePropertyRecordedForIt() throws Exception {
    assertEquals("exo:recycleBinName ASC", orderOf(RecycleBinSortField.NAME, true));
    assertEquals("exo:restorePath DESC", orderOf(RecycleBinSortField.ORIGINAL_LOCATION, false));
    assertEquals("exo:deletedDate ASC", orderOf(RecycleBinSortField.DELETED_DATE, true));
    assertEquals("exo:deletedBy DESC", orderOf(RecycleBinSortField.DELETED_BY, false));
    assertEquals("exo:recycleBinSize ASC", orderOf(RecycleBinSortField.SIZE, true));
    // No sort, the most recently deleted first.
    assertEquals("exo:deletedDate DESC", orderOf(null, false));
  }

  /**
   * Sizes 30, 10 and 20 sort ascending as ID_2, ID_3, ID_1; offset 1 with limit 1 leaves only
   * ID_3, while the count still sees all 3.
   */
  @Test
  void theItemsAreReadSortedAndByPageWhileTheCountIgnoresBoth() throws Exception {
    item(JOHN_BIN + "/a", ID_1, "7", "a", 30, Calendar.getInstance());
    item(JOHN_BIN + "/b", ID_2, "7", "b", 10, Calendar.getInstance());
    item(JOHN_BIN + "/c", ID_3, "7", "c", 20, Calendar.getInstance());

    // Arguments are owner, term, sort field, ascending, offset and limit.
    RecycleBinFilter filter = new RecycleBinFilter(7L, null, RecycleBinSortField.SIZE, true, 1, 1);
    assertEquals(List.of(ID_3), ids(storage.getItems(filter)));
    assertEquals(3, storage.countItems(filter));
    // The count reads no order.
    assertFalse(jcr.getStatements().get(1).contains("ORDER BY"), jcr.getStatements().get(1));

    filter.setOffset(0);
    // A limit of 0 reads every item from the offset on.
    filter.setLimit(0);
    assertEquals(List.of(ID_2, ID_3, ID_1), ids(storage.getItems(filter)));
  }

  /**
   * getItem selects by exo:trashId under /Trash with no owner clause, so an item with no drive is
   * still found; an unknown id reads null.
   */
  @Test
  void anItemIsReadByItsIdInTheBin() throws Exception {
    item(JOHN_BIN + "/mine.txt", ID_1, "7", "mine.txt", 1, Calendar.getInstance());
    item("/Trash/orphan.txt", ID_2, null, "orphan.txt", 1, Calendar.getInstance());

    assertEquals("mine.txt", storage.getItem(ID_1).getName());
    // An item with no recorded drive reads no owner.
    assertNull(storage.getItem(ID_2).getOwnerId());
    assertNull(storage.getItem(ID_3));

    assertEquals("SELECT * FROM exo:recycleBinItem WHERE jcr:path LIKE '/Trash/%' AND exo:trashId = '" + ID_1 + "'",
                 jcr.getStatements().get(0));
  }

  /**
   * null, empty, an injected clause, an id one character short and an id with a leading space all
   * read null, and none of them runs a statement, so the id's form is checked before the query is
   * built.
   */
  @Test
  void whatIsNotAnIdOfAnItemReadsNothingAndRunsNoStatement() throws Exception {
    item(JOHN_BIN + "/mine.txt", ID_1, "7", "mine.txt", 1, Calendar.getInstance());

    assertNull(storage.getItem(null));
    assertNull(storage.getItem(""));
    // A value that is not an id never reaches a statement.
    assertNull(storage.getItem(ID_1 + "' OR exo:recycleBinOwner = '" + 9));
    assertNull(storage.getItem(ID_1.substring(1)));
    assertNull(storage.getItem(" " + ID_1));

    assertTrue(jcr.getStatements().isEmpty());
  }

  /**
   * A shortcut carrying exo:recycleBinOf is no item of its own; one with an owner and no such link
   * is an item marked as a shortcut and not as a folder.
   */
  @Test
  void aShortcutTrashedWithADocumentIsNotReadAsAnItem() throws Exception {
    Item cascade = jcr.add(JOHN_BIN + "/link", "exo:symlink");
    cascade.mixin("exo:recycleBinItem", "exo:restoreLocation").set("exo:trashId", ID_3)
           .set("exo:recycleBinOf", ID_1);
    Item own = jcr.add(JOHN_BIN + "/own-link", "exo:symlink");
    own.mixin("exo:recycleBinItem", "exo:restoreLocation").set("exo:trashId", ID_4)
       .set("exo:recycleBinOwner", "7");
    jcr.commit();

    // Only the shortcut deleted on its own is an item.
    assertNull(storage.getItem(ID_3));
    RecycleBinItem shortcut = storage.getItem(ID_4);
    assertNotNull(shortcut);
    assertTrue(shortcut.isShortcut());
    assertFalse(shortcut.isFolder());
  }

  /**
   * A shortcut's recorded exo:primaryType and exo:fileType describe its target. nt:folder,
   * nt:unstructured and any type declared with nt:unstructured as its supertype read as a folder
   * target; nt:file with a file type gives that MIME type.
   */
  @Test
  void aDeletedShortcutCarriesTheTypeOfWhatItPointsTo() throws Exception {
    shortcut(JOHN_BIN + "/to-pdf", "a-pdf", ID_1, null).set("exo:recycleBinOwner", "7")
                                                       .set("exo:primaryType", "nt:file")
                                                       .set("exo:fileType", "application/pdf");
    shortcut(JOHN_BIN + "/to-folder", "a-folder", ID_2, null).set("exo:recycleBinOwner", "7")
                                                             .set("exo:primaryType", "nt:folder");
    shortcut(JOHN_BIN + "/to-space-folder", "a-space-folder", ID_3, null).set("exo:recycleBinOwner", "7")
                                                                         .set("exo:primaryType", "nt:unstructured");
    // A type declared as an unstructured node points to a folder as well.
    jcr.declareNodeType("exo:webContent", "nt:unstructured");
    String toWebContent = "55555555-5555-5555-5555-555555555555";
    shortcut(JOHN_BIN + "/to-web-content", "a-web-content", toWebContent, null).set("exo:recycleBinOwner", "7")
                                                                               .set("exo:primaryType", "exo:webContent")
                                                                               .set("exo:fileType", "");
    // nt:file with no exo:fileType and a target id naming no node reads no MIME type and no folder
    // target.
    shortcut(JOHN_BIN + "/legacy", "a-document", ID_4, null).set("exo:recycleBinOwner", "7")
                                                            .set("exo:primaryType", "nt:file");
    String toUnknownType = "66666666-6666-6666-6666-666666666666";
    // A type not declared in the repository reads as no folder target.
    shortcut(JOHN_BIN + "/to-unknown", "an-unknown", toUnknownType, null).set("exo:recycleBinOwner", "7")
                                                                         .set("exo:primaryType", "exo:removedType");
    jcr.commit();

    RecycleBinItem toPdf = storage.getItem(ID_1);
    assertEquals("application/pdf", toPdf.getMimeType());
    assertFalse(toPdf.isTargetFolder());
    for (String id : List.of(ID_2, ID_3, toWebContent)) {
      RecycleBinItem toFolder = storage.getItem(id);
      assertTrue(toFolder.isTargetFolder(), id);
      assertFalse(toFolder.isFolder(), id);
      assertTrue(toFolder.isShortcut(), id);
    }
    // A shortcut that recorded no file type reads no MIME type.
    RecycleBinItem legacy = storage.getItem(ID_4);
    assertNull(legacy.getMimeType());
    assertFalse(legacy.isTargetFolder());
    // A type the repository does not know is no folder.
    assertFalse(storage.getItem(toUnknownType).isTargetFolder());
  }

  /**
   * A shortcut whose recorded type is exo:symlink is described by the node its exo:uuid names in
   * its exo:workspace. A folder or nt:unstructured target reads as a folder; a file target gives
   * the content's MIME type.
   */
  @Test
  void aShortcutThatRecordedNoTypeOfWhatItPointsToIsShownAsTheNodeItPointsTo() throws Exception {
    Item folder = jcr.add("/Groups/spaces/marketing/Documents/Plans", "nt:folder");
    Item pdf = jcr.addFile("/Groups/spaces/marketing/Documents/plan.pdf", 3L);
    jcr.at("/Groups/spaces/marketing/Documents/plan.pdf/jcr:content").set("jcr:mimeType", "application/pdf");
    Item text = jcr.addFile("/Groups/spaces/marketing/Documents/notes.txt", 3L);
    jcr.at("/Groups/spaces/marketing/Documents/notes.txt/jcr:content").set("jcr:mimeType", "text/plain");
    shortcut(JOHN_BIN + "/copy-to-folder", folder.getId(), ID_1, null).set("exo:recycleBinOwner", "7")
                                                                      .set("exo:workspace", WORKSPACE)
                                                                      .set("exo:primaryType", "exo:symlink");
    shortcut(JOHN_BIN + "/copy-to-pdf", pdf.getId(), ID_2, null).set("exo:recycleBinOwner", "7")
                                                                .set("exo:workspace", WORKSPACE)
                                                                .set("exo:primaryType", "exo:symlink");
    Item spaceFolder = jcr.add("/Groups/spaces/marketing/Documents/Shared", "nt:unstructured");
    String toSpaceFolder = "77777777-7777-7777-7777-777777777777";
    shortcut(JOHN_BIN + "/copy-to-space-folder", spaceFolder.getId(), toSpaceFolder, null)
                                                                                         .set("exo:recycleBinOwner", "7")
                                                                                         .set("exo:workspace", WORKSPACE)
                                                                                         .set("exo:primaryType",
                                                                                              "exo:symlink");
    // A recorded file type of its own is kept.
    shortcut(JOHN_BIN + "/elsewhere-to-pdf", pdf.getId(), ID_3, null).set("exo:recycleBinOwner", "7")
                                                                     .set("exo:workspace", WORKSPACE)
                                                                     .set("exo:primaryType", "nt:file");
    // Neither a missing node nor one of another workspace is read.
    shortcut(JOHN_BIN + "/copy-to-gone", "an-id-of-no-node", ID_4, null).set("exo:recycleBinOwner", "7")
                                                                        .set("exo:primaryType", "exo:symlink");
    String toOtherWorkspace = "55555555-5555-5555-5555-555555555555";
    // Points at a real folder but records the "archive" workspace, so it is read as neither a
    // folder target nor a typed file.
    shortcut(JOHN_BIN + "/copy-to-archive", folder.getId(), toOtherWorkspace, null).set("exo:recycleBinOwner", "7")
                                                                                   .set("exo:primaryType",
                                                                                        "exo:symlink")
                                                                                   .set("exo:workspace", "archive");
    // What was recorded wins over the node pointed to.
    String recorded = "66666666-6666-6666-6666-666666666666";
    // The recorded application/pdf is kept although the target's content is text/plain.
    shortcut(JOHN_BIN + "/recorded", text.getId(), recorded, null).set("exo:recycleBinOwner", "7")
                                                                  .set("exo:primaryType", "nt:file")
                                                                  .set("exo:fileType", "application/pdf");
    String recordedFolder = "99999999-9999-9999-9999-999999999999";
    // A recorded nt:folder with an empty file type reads as a folder target with no MIME type,
    // ignoring the text file it points to.
    shortcut(JOHN_BIN + "/recorded-folder", text.getId(), recordedFolder, null).set("exo:recycleBinOwner", "7")
                                                                               .set("exo:primaryType", "nt:folder")
                                                                               .set("exo:fileType", "");
    jcr.commit();

    assertTrue(storage.getItem(ID_1).isTargetFolder());
    assertFalse(storage.getItem(ID_1).isFolder());
    assertEquals("application/pdf", storage.getItem(ID_2).getMimeType());
    assertFalse(storage.getItem(ID_2).isTargetFolder());
    assertEquals("application/pdf", storage.getItem(ID_3).getMimeType());
    assertTrue(storage.getItem(toSpaceFolder).isTargetFolder());
    for (String id : List.of(ID_4, toOtherWorkspace)) {
      assertFalse(storage.getItem(id).isTargetFolder(), id);
      assertNull(storage.getItem(id).getMimeType(), id);
    }
    assertEquals("application/pdf", storage.getItem(recorded).getMimeType());
    assertTrue(storage.getItem(recordedFolder).isTargetFolder());
    assertNull(storage.getItem(recordedFolder).getMimeType());
  }

  /**
   * getItemOfDocument takes a node id, not a trash id. It answers only for a marked node sitting
   * directly in the trash that is neither trashed with another item nor outside /Trash.
   */
  @Test
  void aDeletedDocumentIsReadAsTheItemItIsByItsOwnId() throws Exception {
    Item file = item(JOHN_BIN + "/mine.txt", ID_1, "7", "mine.txt", 1, Calendar.getInstance());
    Item folder = jcr.add(JOHN_BIN + "/archive", "nt:folder");
    folder.mixin("exo:recycleBinItem", "exo:restoreLocation").set("exo:trashId", ID_2).set("exo:recycleBinOwner", "7");
    Item inside = jcr.addFile(JOHN_BIN + "/archive/inside.txt", 3L);
    // A shortcut trashed with its document is no item of its own.
    Item cascade = shortcut(JOHN_BIN + "/link", file.getId(), ID_3, ID_1);
    // A marked node out of the trash and an unmarked one in it are no items.
    Item alive = jcr.addFile("/Users/j___/jo___/joh___/john/Private/alive.txt", 1L);
    alive.mixin("exo:recycleBinItem", "exo:restoreLocation").set("exo:trashId", ID_4).set("exo:recycleBinOwner", "7");
    // Inside the trash, but carrying no marking mixin.
    Item unmarked = jcr.addFile("/Trash/unmarked.txt", 1L);
    jcr.commit();

    assertEquals(ID_1, storage.getItemOfDocument(file.getId()).getId());
    assertEquals(7L, storage.getItemOfDocument(file.getId()).getOwnerId());
    // A folder is an item as well as a document.
    assertTrue(storage.getItemOfDocument(folder.getId()).isFolder());
    assertNull(storage.getItemOfDocument(inside.getId()));
    assertNull(storage.getItemOfDocument(cascade.getId()));
    assertNull(storage.getItemOfDocument(alive.getId()));
    assertNull(storage.getItemOfDocument(unmarked.getId()));
    assertNull(storage.getItemOfDocument("an-id-of-no-node"));
    // Eight calls with a non-blank id open and close eight sessions, including the ones that find
    // nothing.
    verify(systemProvider, times(8)).close();

    assertNull(storage.getItemOfDocument(null));
    assertNull(storage.getItemOfDocument(" "));
    // null and a blank id open no session and leave the close count at 8; no call in this test
    // runs a statement, so these reads go by node id alone.
    verify(systemProvider, times(8)).close();
    assertTrue(jcr.getStatements().isEmpty());
  }

  /**
   * getItemAt answers only for a path that names a marked node directly under the trash. The trash
   * itself, a descendant of a deleted folder, a trashed-with shortcut, a missing path, a near-miss
   * prefix such as /Trashed and a blank path all read null.
   */
  @Test
  void anItemIsReadAtItsPathInTheTrashAndNowhereElse() throws Exception {
    Item file = item(JOHN_BIN + "/mine.txt", ID_1, "7", "mine.txt", 1, Calendar.getInstance());
    Item folder = jcr.add(JOHN_BIN + "/archive", "nt:folder");
    folder.mixin("exo:recycleBinItem", "exo:restoreLocation").set("exo:trashId", ID_2).set("exo:recycleBinOwner", "7");
    jcr.addFile(JOHN_BIN + "/archive/inside.txt", 3L);
    shortcut(JOHN_BIN + "/link", file.getId(), ID_3, ID_1);
    Item alive = jcr.addFile("/Users/j___/jo___/joh___/john/Private/alive.txt", 1L);
    alive.mixin("exo:recycleBinItem", "exo:restoreLocation").set("exo:trashId", ID_4).set("exo:recycleBinOwner", "7");
    jcr.commit();

    assertEquals(ID_1, storage.getItemAt(JOHN_BIN + "/mine.txt").getId());
    assertEquals(JOHN_BIN + "/mine.txt", storage.getItemAt(JOHN_BIN + "/mine.txt").getPath());
    // The same item is reachable by its id, with the very same path.
    assertEquals(JOHN_BIN + "/mine.txt", storage.getItem(ID_1).getPath());

    // What is not at its path in the bin is no item, not even a descendant
    // of a deleted folder.
    assertNull(storage.getItemAt(JOHN_BIN + "/archive/inside.txt"));
    assertNull(storage.getItemAt(JOHN_BIN + "/link"));
    assertNull(storage.getItemAt(JOHN_BIN + "/gone.txt"));
    // Nor is a marked node out of the trash.
    assertNull(storage.getItemAt("/Users/j___/jo___/joh___/john/Private/alive.txt"));
    // Nor the trash itself, a path outside it or no path at all.
    assertNull(storage.getItemAt("/Trash"));
    assertNull(storage.getItemAt("/Trashed/mine.txt"));
    assertNull(storage.getItemAt(null));
    assertNull(storage.getItemAt(" "));
  }

  /**
   * The term mixes a quote, a percent, an underscore and a backslash, so every escape kind goes to
   * the parser at once.
   */
  @Test
  void everyStatementIsAcceptedByTheRepositoryParser() throws Exception {
    // Including the quotation marks and pattern characters of a term.
    storage.getItems(new RecycleBinFilter(7L, "N'S 100%_\\", RecycleBinSortField.SIZE, true, 0, 10));
    storage.countItems(filter(7, "a"));
    storage.getItem(ID_1);
    for (RecycleBinSortField sortField : RecycleBinSortField.values()) {
      storage.getItems(new RecycleBinFilter(7L, null, sortField, false, 0, 10));
    }

    LocationFactory locationFactory = new LocationFactory(new NamespaceRegistryImpl());
    // One listing, one count, one lookup by id, plus one listing per sort field.
    assertEquals(3 + RecycleBinSortField.values().length, jcr.getStatements().size());
    for (String statement : jcr.getStatements()) {
      assertNotNull(JCRSQLQueryBuilder.createQuery(statement, locationFactory, new DefaultQueryNodeFactory()),
                    statement);
    }
  }

  /**
   * The three reads close their session once each. With a query handler that throws, the exception
   * reaches the caller and each session is still closed, taking the count from 3 to 6.
   */
  @Test
  void theSessionOfEachCallIsClosedEvenWhenTheBinCannotBeRead() throws Exception {
    storage.getItems(filter(7));
    storage.countItems(filter(7));
    storage.getItem(ID_1);
    verify(systemProvider, times(3)).close();

    jcr.setQueryHandler(statement -> {
        throw new IllegalStateException("The index is not available");
    });
    assertThrows(IllegalStateException.class, () -> storage.getItems(filter(7)));
    assertThrows(IllegalStateException.class, () -> storage.countItems(filter(7)));
    assertThrows(IllegalStateException.class, () -> storage.getItem(ID_1));
    verify(systemProvider, times(6)).close();
  }

  /**
   * Each removal is saved once: the file alone, then the folder with its subtree, while the
   * sibling item and the bin node stay.
   */
  @Test
  void anItemIsRemovedForGoodInOneSaveAndTheOthersStay() throws Exception {
    Item file = item(JOHN_BIN + "/mine.txt", ID_1, "7", "mine.txt", 1, Calendar.getInstance());
    Item other = item(JOHN_BIN + "/other.txt", ID_2, "7", "other.txt", 1, Calendar.getInstance());
    Item folder = jcr.add(JOHN_BIN + "/archive", "nt:folder");
    folder.mixin("exo:recycleBinItem", "exo:restoreLocation").set("exo:trashId", ID_3).set("exo:recycleBinOwner", "7");
    Item inside = jcr.addFile(JOHN_BIN + "/archive/inside.txt", 3L);

    storage.removeItem(ID_1);
    assertNull(jcr.find(file.getId()));
    assertEquals(1, jcr.getSaves());

    // The folder leaves with its whole subtree.
    storage.removeItem(ID_3);
    assertNull(jcr.find(folder.getId()));
    assertNull(jcr.find(inside.getId()));
    assertEquals(2, jcr.getSaves());

    // The other items and the bin itself stay.
    assertNotNull(jcr.find(other.getId()));
    assertNotNull(jcr.at(JOHN_BIN));
  }

  /**
   * Removing ID_1 also removes the shortcuts trashed with it, whatever they point to, and any
   * shortcut to its document, even one outside the trash. A shortcut trashed with another item
   * stays, and all of it is one save.
   */
  @Test
  void theShortcutsToAnItemAndTheOnesTrashedWithItLeaveInTheSameSave() throws Exception {
    Item file = item(JOHN_BIN + "/mine.txt", ID_1, "7", "mine.txt", 1, Calendar.getInstance());
    Item other = item(JOHN_BIN + "/other.txt", ID_2, "7", "other.txt", 1, Calendar.getInstance());
    // A shortcut to the item, trashed with it.
    Item cascade = shortcut(JOHN_BIN + "/mine-link", file.getId(), ID_3, ID_1);
    // A shortcut trashed with the item, pointing elsewhere.
    Item cascadeOfInner = shortcut(JOHN_BIN + "/inner-link", "another-id", ID_4, ID_1);
    // A shortcut to the item out of the trash.
    Item left = shortcut("/Groups/spaces/marketing/Documents/mine-link", file.getId(), null, null);
    // The shortcut trashed with another item stays.
    Item cascadeOfOther = shortcut(JOHN_BIN + "/other-link", other.getId(), "55555555-5555-5555-5555-555555555555",
                                   ID_2);

    storage.removeItem(ID_1);
    assertNull(jcr.find(file.getId()));
    assertNull(jcr.find(cascade.getId()));
    assertNull(jcr.find(cascadeOfInner.getId()));
    assertNull(jcr.find(left.getId()));
    assertNotNull(jcr.find(other.getId()));
    assertNotNull(jcr.find(cascadeOfOther.getId()));
    assertEquals(1, jcr.getSaves());
  }

  /**
   * removeItem returns only the other bins' items that it removed. The shortcut in the other
   * drive's bin is returned with its owner 9; the item's own trashed-with shortcut and a marked
   * shortcut outside /Trash leave without being returned.
   */
  @Test
  void theItemsOfABinThatLeaveWithAnotherAreToldToTheCaller() throws Exception {
    Item file = item(JOHN_BIN + "/mine.txt", ID_1, "7", "mine.txt", 1, Calendar.getInstance());
    // A shortcut to the item deleted in another drive is an item of that
    // drive's bin, and is returned when it leaves.

    Item theirs = shortcut("/Trash/Groups/spaces/marketing/mine-link", file.getId(), ID_2, null);
    theirs.set("exo:recycleBinOwner", "9");
    theirs.set("exo:recycleBinSize", 0L);

    shortcut(JOHN_BIN + "/mine-link", file.getId(), ID_3, ID_1);

    // Has a trash id and owner 9 but sits outside /Trash, so it is removed yet not reported.
    Item restored = shortcut("/Groups/spaces/marketing/Documents/mine-link", file.getId(), ID_4, null);
    restored.set("exo:recycleBinOwner", "9");
    jcr.commit();

    List<RecycleBinItem> removedWithIt = storage.removeItem(ID_1);

    assertEquals(List.of(ID_2), ids(removedWithIt));
    assertEquals(9L, removedWithIt.get(0).getOwnerId());
    assertTrue(removedWithIt.get(0).isShortcut());
    assertNull(jcr.find(theirs.getId()));
    assertNull(jcr.find(restored.getId()));
    assertEquals(1, jcr.getSaves());
  }

  /**
   * For a folder, shortcuts to any document inside its subtree are removed too. Shortcuts to a
   * node outside it, or to no node, stay.
   */
  @Test
  void theShortcutsUsersDeletedToWhatAFolderHeldLeaveWithTheFolder() throws Exception {
    // Deleting a folder removes the deleted shortcuts to what it held; the
    // ones to a node outside of it or to no node stay.
    Item folder = jcr.add(JOHN_BIN + "/archive", "nt:folder");
    folder.mixin("exo:recycleBinItem", "exo:restoreLocation").set("exo:trashId", ID_1).set("exo:recycleBinOwner", "7");
    Item inside = jcr.addFile(JOHN_BIN + "/archive/Deep/inside.txt", 3L);
    Item outside = jcr.addFile("/Groups/spaces/marketing/Documents/outside.txt", 3L);
    // A shortcut inside the removed folder pointing at a sibling document; it leaves with the
    // subtree.
    jcr.add(JOHN_BIN + "/archive/Deep/a-link", "exo:symlink").set("exo:uuid", inside.getId());

    Item toInside = shortcut("/Trash/Groups/spaces/marketing/inside-link", inside.getId(), ID_2, null);
    toInside.set("exo:recycleBinOwner", "9");
    toInside.set("exo:recycleBinSize", 0L);
    Item toOutside = shortcut("/Trash/Groups/spaces/marketing/outside-link", outside.getId(), ID_3, null);
    toOutside.set("exo:recycleBinOwner", "9");
    toOutside.set("exo:recycleBinSize", 0L);
    Item toNothing = shortcut("/Trash/Groups/spaces/marketing/gone-link", "an-id-of-no-node", ID_4, null);
    toNothing.set("exo:recycleBinOwner", "9");
    toNothing.set("exo:recycleBinSize", 0L);
    item(JOHN_BIN + "/mine.txt", "55555555-5555-5555-5555-555555555555", "7", "mine.txt", 1, Calendar.getInstance());
    jcr.commit();

    // Statement index before the removal, so only the lookups it issues are counted.
    int before = jcr.getStatements().size();
    List<RecycleBinItem> removedWithIt = storage.removeItem(ID_1);

    assertEquals(List.of(ID_2), ids(removedWithIt));
    assertNull(jcr.find(toInside.getId()));
    assertNotNull(jcr.find(toOutside.getId()));
    assertNotNull(jcr.find(toNothing.getId()));
    assertEquals(1, jcr.getSaves());
    // The folder tree here costs three shortcut lookups, against one for a single document.
    assertEquals(3, linkLookups(before));

    // A single document runs a single lookup.
    before = jcr.getStatements().size();
    storage.removeItem("55555555-5555-5555-5555-555555555555");
    assertEquals(1, linkLookups(before));
  }

  /**
   * Counts the shortcut lookup statements recorded from index from to the end of the list.
   */
  private long linkLookups(int from) {
    return jcr.getStatements().subList(from, jcr.getStatements().size()).stream()
              .filter(s -> s.startsWith("SELECT * FROM exo:symlink ")).count();
  }

  /**
   * Removing a shortcut, whether trashed on its own or with a document, looks up no shortcuts
   * pointing to it and reports no other removed items.
   */
  @Test
  void aShortcutIsRemovedWithoutLookingForShortcutsToIt() throws Exception {
    Item own = shortcut(JOHN_BIN + "/own-link", "a-document", ID_4, null);
    own.set("exo:recycleBinOwner", "7");
    Item cascade = shortcut(JOHN_BIN + "/link", "a-document", ID_3, ID_1);
    jcr.commit();

    assertTrue(storage.removeItem(ID_4).isEmpty());
    storage.removeItem(ID_3);

    assertNull(jcr.find(own.getId()));
    assertNull(jcr.find(cascade.getId()));
    assertFalse(jcr.getStatements().stream().anyMatch(statement -> statement.contains("exo:uuid=")),
                jcr.getStatements().toString());
  }

  /**
   * If the index answers with a marked node outside /Trash, or with an unmarked node inside it,
   * removal throws PathNotFoundException, saves nothing and leaves both nodes in place.
   */
  @Test
  void aNodeTheIndexStillAnswersWithAfterItLeftTheTrashIsNotRemoved() throws Exception {
    // The index may still answer with a node out of the trash or with an
    // unmarked one: neither is removed.
    Item restored = jcr.addFile("/Library/report.docx", 5L);
    restored.mixin("exo:recycleBinItem").set("exo:trashId", ID_1);
    Item unmarked = jcr.addFile(JOHN_BIN + "/plain.docx", 5L);
    unmarked.set("exo:trashId", ID_2);
    jcr.commit();
    // Baseline so the check after both failures shows that no save was attempted.
    int saves = jcr.getSaves();

    jcr.setQueryHandler(statement -> List.of(restored));
    assertThrows(PathNotFoundException.class, () -> storage.removeItem(ID_1));
    jcr.setQueryHandler(statement -> List.of(unmarked));
    assertThrows(PathNotFoundException.class, () -> storage.removeItem(ID_2));

    assertEquals(saves, jcr.getSaves());
    assertNotNull(jcr.at("/Library/report.docx"));
    assertNotNull(jcr.at(JOHN_BIN + "/plain.docx"));
  }

  /**
   * An unknown id, null and a malformed id each throw PathNotFoundException. Only the unknown but
   * well-formed id runs a statement, hence one statement and no saves.
   */
  @Test
  void anIdThatNamesNoNodeOfTheTrashRemovesNothing() throws Exception {
    item(JOHN_BIN + "/mine.txt", ID_1, "7", "mine.txt", 1, Calendar.getInstance());

    assertThrows(PathNotFoundException.class, () -> storage.removeItem(ID_2));
    assertThrows(PathNotFoundException.class, () -> storage.removeItem(null));
    // A value that is not an id never reaches a statement.
    assertThrows(PathNotFoundException.class, () -> storage.removeItem(ID_1 + "' OR exo:recycleBinOwner = '" + 7));

    assertEquals(0, jcr.getSaves());
    assertEquals(1, jcr.getStatements().size());
    assertNotNull(jcr.at(JOHN_BIN + "/mine.txt"));
  }

  /**
   * When the save fails, the session is refreshed once to drop the pending removals, the item and
   * its shortcut are still found, and the original exception reaches the caller unchanged.
   */
  @Test
  void aRemovalThatCannotBeSavedLeavesTheItemAndItsShortcutsAndTellsWhy() throws Exception {
    Item file = item(JOHN_BIN + "/mine.txt", ID_1, "7", "mine.txt", 1, Calendar.getInstance());
    Item cascade = shortcut(JOHN_BIN + "/mine-link", file.getId(), ID_3, ID_1);

    InvalidItemStateException failure = new InvalidItemStateException("The item was changed by another session");
    jcr.failNextSave(failure);
    // assertSame checks that the thrown instance is the one injected, not a wrapper.
    assertSame(failure, assertThrows(InvalidItemStateException.class, () -> storage.removeItem(ID_1)));

    assertEquals(1, jcr.getRefreshes());
    assertNotNull(jcr.find(file.getId()));
    assertNotNull(jcr.find(cascade.getId()));
    // The session is closed once even though the removal failed.
    verify(systemProvider).close();
  }

  /**
   * Removing the file records 3 statements and the folder 4 more (7 in all); every one of them
   * must parse.
   */
  @Test
  void theStatementsOfARemovalAreAcceptedByTheRepositoryParser() throws Exception {
    item(JOHN_BIN + "/mine.txt", ID_1, "7", "mine.txt", 1, Calendar.getInstance());
    Item folder = jcr.add(JOHN_BIN + "/archive", "nt:folder");
    folder.mixin("exo:recycleBinItem", "exo:restoreLocation").set("exo:trashId", ID_2).set("exo:recycleBinOwner", "7");
    jcr.addFile(JOHN_BIN + "/archive/inside.txt", 3L);
    jcr.commit();

    storage.removeItem(ID_1);
    assertEquals(3, jcr.getStatements().size());
    storage.removeItem(ID_2);
    assertEquals(7, jcr.getStatements().size());

    LocationFactory locationFactory = new LocationFactory(new NamespaceRegistryImpl());
    for (String statement : jcr.getStatements()) {
        assertNotNull(JCRSQLQueryBuilder.createQuery(statement, locationFactory, new DefaultQueryNodeFactory()),
                      statement);
    }
  }

  /**
   * Content is read from jcr:content. The name is the title, the MIME type and jcr:lastModified
   * are taken as stored, and nothing is inferred from the file name.
   */
  @Test
  void theContentOfADeletedDocumentIsReadWithItsNameAndItsType() throws Exception {
    // The own MIME type is kept, nothing is assumed of the name.
    Calendar modified = daysAgo(3);
    Item file = item(JOHN_BIN + "/report.docx", ID_1, "7", "report.docx", 5, daysAgo(1));
    file.set("exo:title", "Report.docx");
    jcr.at(JOHN_BIN + "/report.docx/jcr:content").set("jcr:data", "hello".getBytes(StandardCharsets.UTF_8))
       .set("jcr:mimeType", "application/msword").set("jcr:lastModified", modified);

    // A document carrying no MIME type of its own reads none.
    Item bare = item(JOHN_BIN + "/bare.bin", ID_2, "7", "bare.bin", 2, daysAgo(1));
    jcr.at(JOHN_BIN + "/bare.bin/jcr:content").set("jcr:data", new byte[] { 1, 2 });
    jcr.commit();

    FileContent content = storage.getItemContent(ID_1);
    assertEquals(file.getId(), content.getId());
    assertEquals("Report.docx", content.getName());
    assertEquals("application/msword", content.getMimeType());
    assertEquals("hello", new String(content.getContent().readAllBytes(), StandardCharsets.UTF_8));
    assertEquals(modified.getTime(), content.getUpdatedDate());

    FileContent bareContent = storage.getItemContent(ID_2);
    assertEquals(bare.getId(), bareContent.getId());
    assertNull(bareContent.getMimeType());
    assertNull(bareContent.getUpdatedDate());
    assertEquals(2, bareContent.getContent().readAllBytes().length);

    // Each content read closes its session.
    verify(systemProvider, times(2)).close();
  }

  /**
   * A folder, a document whose content has no jcr:data, a document trashed with another item and
   * an unknown id all read null; each of the four calls still closes its session.
   */
  @Test
  void whatHasNoContentOfItsOwnReadsNone() throws Exception {
    jcr.add(JOHN_BIN + "/folder", "nt:folder").mixin("exo:restoreLocation", "exo:recycleBinItem")
       .set("exo:trashId", ID_1).set("exo:recycleBinOwner", "7");
    item(JOHN_BIN + "/empty.docx", ID_2, "7", "empty.docx", 0, daysAgo(1));
    jcr.at(JOHN_BIN + "/empty.docx/jcr:content").getProperties().remove("jcr:data");
    // A document trashed with another item is not read on its own.
    Item cascade = jcr.addFile(JOHN_BIN + "/held.docx", 3L);
    cascade.mixin("exo:restoreLocation", "exo:recycleBinItem").set("exo:trashId", ID_3)
           .set("exo:recycleBinOf", ID_2);
    jcr.at(JOHN_BIN + "/held.docx/jcr:content").set("jcr:data", new byte[] { 1 });
    jcr.commit();

    assertNull(storage.getItemContent(ID_1));
    assertNull(storage.getItemContent(ID_2));
    assertNull(storage.getItemContent(ID_3));
    // What is no item of the bin reads nothing either.
    assertNull(storage.getItemContent(ID_4));
    verify(systemProvider, times(4)).close();

    // A value that is not an id runs no statement.
    jcr.getStatements().clear();
    assertNull(storage.getItemContent(null));
    assertNull(storage.getItemContent("' OR exo:trashId LIKE '%"));
    assertTrue(jcr.getStatements().isEmpty());
  }

  /**
   * Cutoff is five days ago. ID_1 (10 days, drive 7), ID_3 (10 days, no drive) and ID_4 (a
   * trashed-with shortcut, 10 days) are listed; ID_2 at 1 day is too recent, and the unnamed node
   * has its trash id removed.
   */
  @Test
  void whatWasDeletedBeforeAnInstantIsListedByItsIdWhateverItsDrive() throws Exception {
    // Items of any drive or of none and shortcuts trashed with a document
    // are listed; a recent item and a node with no trash id are not.
    item(JOHN_BIN + "/old.docx", ID_1, "7", "old.docx", 10, daysAgo(10));
    item(JOHN_BIN + "/recent.docx", ID_2, "7", "recent.docx", 10, daysAgo(1));
    item("/Trash/lost.docx", ID_3, null, "lost.docx", 10, daysAgo(10));
    shortcut(JOHN_BIN + "/link", "target-id", ID_4, ID_1).set("exo:deletedDate", daysAgo(10));
    // Reuses ID_2 but then loses exo:trashId, so it can only match as a node with no id.
    Item unnamed = item(JOHN_BIN + "/unnamed.docx", ID_2, "7", "unnamed.docx", 10, daysAgo(10));
    unnamed.getProperties().remove("exo:trashId");
    jcr.commit();

    List<String> ids = storage.getIdsDeletedBefore(daysAgo(5).toInstant());
    assertEquals(List.of(ID_1, ID_3, ID_4), ids.stream().sorted().toList());

    // The instant is written to the millisecond, in UTC.
    jcr.getStatements().clear();
    // An instant with a millisecond part is written to the statement as a TIMESTAMP literal with
    // three fraction digits and a +00:00 offset.
    storage.getIdsDeletedBefore(Instant.parse("2026-03-01T02:00:00.123Z"));
    assertEquals(List.of("SELECT * FROM exo:recycleBinItem WHERE jcr:path LIKE '/Trash/%' " +
        "AND exo:deletedDate < TIMESTAMP '2026-03-01T02:00:00.123+00:00'"),
                 jcr.getStatements());
  }

  /**
   * A trashed-with shortcut is removable only once its document has left the trash. ID_3 follows
   * ID_1, which is still there, so it reads null; ID_4 follows an id naming no trash item, so it
   * reads as removable with no owner.
   */
  @Test
  void aShortcutTrashedWithADocumentIsRemovableOnlyOnceItsDocumentHasLeftTheTrash() throws Exception {
    item(JOHN_BIN + "/report.docx", ID_1, "7", "report.docx", 10, daysAgo(10));
    // A shortcut trashed with a document still in the trash.
    shortcut(JOHN_BIN + "/link", "target-id", ID_3, ID_1).set("exo:deletedDate", daysAgo(10));
    // A shortcut trashed with a document no longer in the trash.
    shortcut(JOHN_BIN + "/orphan", "gone-id", ID_4, ID_2).set("exo:deletedDate", daysAgo(10));
    jcr.commit();

    RecycleBinItem item = storage.getRemovableItem(ID_1);
    assertEquals(ID_1, item.getId());
    assertEquals(Long.valueOf(7L), item.getOwnerId());
    assertEquals(10L, item.getSize());
    assertNotNull(item.getDeletedDate());

    assertNull(storage.getRemovableItem(ID_3));
    RecycleBinItem orphan = storage.getRemovableItem(ID_4);
    assertEquals(ID_4, orphan.getId());
    assertNull(orphan.getOwnerId());
    assertNotNull(orphan.getDeletedDate());

    // ID_2 names no trash node, so nothing is removable under it.
    assertNull(storage.getRemovableItem(ID_2));

    // A value that is not an id runs no statement.
    jcr.getStatements().clear();
    assertNull(storage.getRemovableItem(null));
    assertNull(storage.getRemovableItem("' OR exo:trashId LIKE '%"));
    assertTrue(jcr.getStatements().isEmpty());
  }

  /**
   * The exo:recycleBinOf value is not in id form, so the storage does not look it up, runs only
   * one statement and treats the shortcut as removable.
   */
  @Test
  void aShortcutWhoseDocumentIsNamedByNoIdIsRemovableWithoutThatNameBeingRead() throws Exception {
    Item link = shortcut(JOHN_BIN + "/odd", "target-id", ID_4, "' OR exo:trashId LIKE '%");
    link.set("exo:deletedDate", daysAgo(10));
    jcr.commit();

    assertEquals(ID_4, storage.getRemovableItem(ID_4).getId());
    assertEquals(1, jcr.getStatements().size());
  }

  /**
   * Totals group items by owner. Owner 7 has sizes 10 and 5, giving 15 and a count of 2; owner 20
   * has no recorded size, giving 0 and a count of 1. Items with no owner, a non-numeric owner or a
   * trashed-with shortcut are left out.
   */
  @Test
  void theItemsOfEachDriveAreCountedFromTheTrashItself() throws Exception {
    item(JOHN_BIN + "/a.docx", ID_1, "7", "a.docx", 10, daysAgo(1));
    item(JOHN_BIN + "/b.docx", ID_2, "7", "b.docx", 5, daysAgo(1));
    item("/Trash/Groups/spaces/sales/c.docx", ID_3, "20", "c.docx", 7, daysAgo(1))
                                                                                  .getProperties()
                                                                                  .remove("exo:recycleBinSize");
    // Items with no owner, or an owner that is no drive id, are not counted.
    item("/Trash/lost.docx", ID_4, null, "lost.docx", 100, daysAgo(1));
    item("/Trash/odd.docx", ID_4, "john", "odd.docx", 100, daysAgo(1));
    shortcut(JOHN_BIN + "/link", "target-id", ID_4, ID_1);
    jcr.commit();

    jcr.getStatements().clear();
    List<RecycleBinDrive> totals = storage.getDriveTotals();

    assertEquals(List.of(new RecycleBinDrive(7L, 15L, 2L), new RecycleBinDrive(20L, 0L, 1L)), totals);
    // One statement with only the trash path clause; the grouping happens on the returned nodes.
    assertEquals(List.of("SELECT * FROM exo:recycleBinItem WHERE jcr:path LIKE '/Trash/%'"), jcr.getStatements());
  }

  /**
   * getRemovableItem on a trashed-with shortcut runs a second statement to check its document,
   * hence 4 statements for 3 calls. Each call closes its session, including when the handler
   * throws.
   */
  @Test
  void theReadsOfARetentionRunCloseTheirSessionAndAreAcceptedByTheRepositoryParser() throws Exception {
    shortcut(JOHN_BIN + "/link", "target-id", ID_3, ID_1);
    storage.getIdsDeletedBefore(Instant.now());
    storage.getRemovableItem(ID_3);
    storage.getDriveTotals();
    verify(systemProvider, times(3)).close();

    LocationFactory locationFactory = new LocationFactory(new NamespaceRegistryImpl());
    assertEquals(4, jcr.getStatements().size());
    for (String statement : jcr.getStatements()) {
        assertNotNull(JCRSQLQueryBuilder.createQuery(statement, locationFactory, new DefaultQueryNodeFactory()),
                      statement);
    }

    jcr.setQueryHandler(statement -> {
        throw new IllegalStateException("The index is not available");
    });
    assertThrows(IllegalStateException.class, () -> storage.getIdsDeletedBefore(Instant.now()));
    assertThrows(IllegalStateException.class, () -> storage.getRemovableItem(ID_3));
    assertThrows(IllegalStateException.class, storage::getDriveTotals);
    verify(systemProvider, times(6)).close();
  }

  /**
   * The current time moved back the given number of whole days.
   */
  private static Calendar daysAgo(int days) {
    Calendar date = Calendar.getInstance();
    date.add(Calendar.DATE, -days);
    return date;
  }

  /**
   * Runs one listing with the given sort on a cleared statement list and returns the text after "
   * ORDER BY ", for example "exo:recycleBinSize ASC".
   */
  private String orderOf(RecycleBinSortField sortField, boolean ascending) throws Exception {
    jcr.getStatements().clear();
    storage.getItems(new RecycleBinFilter(7L, null, sortField, ascending, 0, 10));
    String statement = jcr.getStatements().get(0);
    return statement.substring(statement.indexOf(" ORDER BY ") + " ORDER BY ".length());
  }

  private static RecycleBinFilter filter(long ownerId) {
    return filter(ownerId, null);
  }

  private static RecycleBinFilter filter(long ownerId, String term) {
    // Newest deletion first, offset 0 and limit 0, so every matching item comes back.
    return new RecycleBinFilter(ownerId, term, RecycleBinSortField.DELETED_DATE, false, 0, 0);
  }

  private static List<String> ids(List<RecycleBinItem> items) {
    // Keeps the order returned by the storage, so tests can check sorting.
    return items.stream().map(RecycleBinItem::getId).toList();
  }

  private static RecycleBinItem itemOf(List<RecycleBinItem> items, String id) {
    // Throws NoSuchElementException if no item has the id.
    return items.stream().filter(item -> id.equals(item.getId())).findFirst().orElseThrow();
  }

  /**
   * Adds a marked file in the trash. The name argument is stored as exo:recycleBinName, the field
   * a term is matched against, and size feeds both the file and exo:recycleBinSize. The owner is
   * set only when given, and the node is committed.
   */
  private Item item(String path, String trashId, String ownerId, String lowerCasedName, long size,
                    Calendar deletedDate) {
    Item file = jcr.addFile(path, size);
    file.mixin("exo:restoreLocation", "exo:recycleBinItem")
        .set("exo:trashId", trashId)
        .set("exo:recycleBinName", lowerCasedName)
        .set("exo:recycleBinSize", size)
        .set("exo:deletedDate", deletedDate);
    if (ownerId != null) {
      file.set("exo:recycleBinOwner", ownerId);
    }
    jcr.commit();
    return file;
  }

  /**
   * Answers the statements the storage runs against the fake repository.
   */
  private List<Item> answer(String statement) {
    // A shortcut lookup must match the whole statement, workspace included, because of the ^ and $
    // anchors. It returns every exo:symlink node in the repository whose exo:uuid equals the
    // target, inside or outside the trash.
    String target = group(statement, "^SELECT \\* FROM exo:symlink WHERE exo:uuid='([^']*)' AND exo:workspace='"
        + WORKSPACE + "'$");
    if (target != null) {
        List<Item> links = new ArrayList<>();
        collectLinks(jcr.at("/"), target, links);
        return links;
    }
    // A trashed-with lookup returns the marked nodes under /Trash whose exo:recycleBinOf equals
    // the quoted id.
    String cascadeOf = group(statement, "exo:recycleBinOf = '([^']*)'");
    if (cascadeOf != null) {
        List<Item> cascades = new ArrayList<>();
        collect(jcr.at("/Trash"), cascades);
        cascades.removeIf(item -> !cascadeOf.equals(item.get("exo:recycleBinOf")));
        return cascades;
    }

    // Any other statement must be an item query kept to /Trash, so an unexpected statement fails
    // the test instead of reading the whole repository.
    assertTrue(statement.equals("SELECT * FROM exo:recycleBinItem WHERE jcr:path LIKE '/Trash/%'") ||
        statement.startsWith("SELECT * FROM exo:recycleBinItem WHERE jcr:path LIKE '/Trash/%' AND "),
               statement);
    String before = group(statement, "exo:deletedDate < TIMESTAMP '([^']*)'$");
    String owner = group(statement, "exo:recycleBinOwner = '([^']*)'");
    String id = group(statement, "exo:trashId = '([^']*)'");
    String quotedRestorePath = group(statement, "exo:restorePath = '((?:[^']|'')*)'");
    String restorePath = quotedRestorePath == null ? null : quotedRestorePath.replace("''", "'");
    String pattern = group(statement, "exo:recycleBinName LIKE '%(.*)%' ESCAPE '\\\\'");
    // Undoes the escaping of a term: doubled quotes become single ones and each backslash escape
    // is dropped. For example n''s 100\% becomes n's 100%, and t\_2026 becomes t_2026.
    String term = pattern == null ? null : pattern.replace("''", "'").replaceAll("\\\\(.)", "$1");

    List<Item> found = new ArrayList<>();
    collect(jcr.at("/Trash"), found);
    // Each filter acts only when its clause appears in the statement; an absent clause keeps every
    // node.
    found.removeIf(item -> owner != null && !owner.equals(item.get("exo:recycleBinOwner")));
    found.removeIf(item -> id != null && !id.equals(item.get("exo:trashId")));
    found.removeIf(item -> restorePath != null && !restorePath.equals(item.get("exo:restorePath")));
    found.removeIf(item -> {
        if (before == null) {
            return false;
        }
        // Nodes without a Calendar deleted date are dropped once a cutoff is given, and the
        // comparison is strict, so a node deleted exactly at the cutoff stays out.
        Object deletedValue = item.get("exo:deletedDate");
        return !(deletedValue instanceof Calendar deleted) ||
            !deleted.toInstant().isBefore(OffsetDateTime.parse(before).toInstant());
    });
    // A literal substring test on the stored lowercased name, so pattern characters in the term
    // have no special meaning here.
    found.removeIf(item -> term != null && !String.valueOf(item.get("exo:recycleBinName")).contains(term));

    Matcher order = Pattern.compile(" ORDER BY (\\S+) (ASC|DESC)$").matcher(statement);
    if (order.find()) {
        // Sorts on the named property with missing or non-comparable values first; reversing for
        // DESC moves them last.
        Comparator<Item> comparator = Comparator.comparing(item -> comparable(item.get(order.group(1))),
                                                            Comparator.nullsFirst(Comparator.naturalOrder()));
        found.sort("ASC".equals(order.group(2)) ? comparator : comparator.reversed());
    }

    return found;
  }

  @SuppressWarnings({ "rawtypes", "unchecked" })
  private static Comparable comparable(Object value) {
    return value instanceof Comparable comparable ? comparable : null;
  }

  /**
   * Depth-first walk that keeps every node carrying the exo:recycleBinItem marking and still
   * descends into it, so marked nodes inside a marked folder are found too.
   */
  private void collect(Item item, List<Item> found) {
    for (Item child : item.getChildren()) {
        if (child.has("exo:recycleBinItem")) {
            found.add(child);
        }
        collect(child, found);
    }
  }

  /**
   * Same depth-first walk, keeping exo:symlink nodes whose exo:uuid is the target id.
   */
  private void collectLinks(Item item, String targetId, List<Item> found) {
    for (Item child : item.getChildren()) {
        if (child.has("exo:symlink") && targetId.equals(child.get("exo:uuid"))) {
            found.add(child);
        }
        collectLinks(child, targetId, found);
    }
  }

  /**
   * Adds a shortcut to targetId. It is marked as a trash item only when trashId is given, and
   * linked to another item when cascadeOf is given; with neither, it is a plain shortcut outside
   * the bin's items.
   */
  private Item shortcut(String path, String targetId, String trashId, String cascadeOf) {
    Item link = jcr.add(path, "exo:symlink");
    link.set("exo:uuid", targetId);
    if (trashId != null) {
        link.mixin("exo:restoreLocation", "exo:recycleBinItem").set("exo:trashId", trashId);
    }
    if (cascadeOf != null) {
        link.set("exo:recycleBinOf", cascadeOf);
    }
    jcr.commit();
    return link;
  }

  /**
   * Returns group 1 of the first match found anywhere in the statement, or null, so a pattern
   * without anchors may match part of a longer statement.
   */
  private static String group(String statement, String regex) {
    Matcher matcher = Pattern.compile(regex).matcher(statement);
    return matcher.find() ? matcher.group(1) : null;
  }
}
