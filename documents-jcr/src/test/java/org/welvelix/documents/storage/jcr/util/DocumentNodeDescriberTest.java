/*
 * Checks the static methods of DocumentNodeDescriber against a mocked ExtendedSession whose
 * getNodeByIdentifier looks ids up in a per-test map and throws ItemNotFoundException for an
 * unknown id. Each test first registers nodes through node, symlink or file, then calls the method
 * and asserts on the returned map or list. For the paged file listing, queryAnswers stubs the
 * workspace query manager: each created query returns the next prepared page, cut to the limit set
 * on it, and records every statement and limit for later assertions. rowIterator turns a page
 * entry into a row. A null entry, failingRow and a node in vanishing each give a row that fails in
 * a different way.
 */
package org.welvelix.documents.storage.jcr.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.jcr.AccessDeniedException;
import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.Workspace;
import javax.jcr.nodetype.NodeType;
import javax.jcr.nodetype.PropertyDefinition;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;
import javax.jcr.query.Row;
import javax.jcr.query.RowIterator;

import org.welvelix.documents.constant.DocumentNodeType;
import org.welvelix.documents.model.DocumentIndexInfo;
import org.welvelix.documents.model.DocumentNodeInfo;
import org.welvelix.services.jcr.access.AccessControlEntry;
import org.welvelix.services.jcr.access.AccessControlList;
import org.welvelix.services.jcr.core.ExtendedNode;
import org.welvelix.services.jcr.core.ExtendedSession;
import org.welvelix.services.jcr.impl.core.LocationFactory;
import org.welvelix.services.jcr.impl.core.NamespaceRegistryImpl;
import org.welvelix.services.jcr.impl.core.query.DefaultQueryNodeFactory;
import org.welvelix.services.jcr.impl.core.query.QueryImpl;
import org.welvelix.services.jcr.impl.core.query.sql.JCRSQLQueryBuilder;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Tests {@link DocumentNodeDescriber} against mocked JCR nodes: the short
 * {@link DocumentNodeType} vocabulary, the nearest-folder-first ancestor chain,
 * the library space resolved from the primary path once per call, the silent
 * omission of ids that carry no node, access rights, index descriptions and the
 * paged file listing.
 */
class DocumentNodeDescriberTest {

  /**
   * Files under this root are expected to land in space 7, through the group id that setUp stubs.
   * The same group under another folder, such as ApplicationData, is expected to give 0.
   */
  private static final String LIBRARY = "/Groups/spaces/marketing/Documents";

  /**
   * Replaced in setUp before every test, so stubbings and doThrow overrides never leak between
   * tests.
   */
  private ExtendedSession     session;
  private SpaceService        spaceService;
  /**
   * The lookup table behind the stubbed getNodeByIdentifier. node and symlink fill it; file
   * deliberately does not.
   */
  private Map<String, Node> nodes;
  /** Files whose row reads a path but fails on its uuid. */
  private final Set<Node> vanishing = new HashSet<>();
  /** A node whose row fails with a plain RepositoryException. */
  private final Node failingRow = mock(Node.class);

  /**
   * JUnit Jupiter creates a new test instance per method by default, so the final fields vanishing
   * and failingRow are fresh for each test as well.
   */
  @BeforeEach
  void setUp() throws RepositoryException {
    session = mock(ExtendedSession.class);
    spaceService = mock(SpaceService.class);
    nodes = new HashMap<>();
    // An unknown id throws ItemNotFoundException, which the describer is expected to treat as "no
    // node". A later doThrow on one exact id wins over this anyString answer, because Mockito
    // applies the most recent matching stubbing; that is how tests inject a plain
    // RepositoryException.
    when(session.getNodeByIdentifier(anyString())).thenAnswer(invocation -> {
      Node node = nodes.get(invocation.getArgument(0, String.class));
      if (node == null) {
        throw new ItemNotFoundException();
      }
      return node;
    });
    // The space id is a string here and is expected back as the long 7L in every result.
    Space space = new Space();
    space.setId("7");
    // Only this group id is stubbed. Any other group, such as "/spaces/deleted", gets Mockito's
    // default null space.
    when(spaceService.getSpaceByGroupId("/spaces/marketing")).thenReturn(space);
  }

  /**
   * The ancestor list runs nearest folder first and leaves out the library root itself. An
   * nt:unstructured parent counts as a folder. A plain file is its own target, with target type
   * FILE.
   */
  @Test
  void describesAFileInNestedFoldersNearestFirst() throws RepositoryException {
    Node library = node("lib", "nt:folder", LIBRARY, null);
    Node contracts = node("contracts", "nt:folder", LIBRARY + "/Contracts", library);
    Node year = node("y2026", "nt:unstructured", LIBRARY + "/Contracts/2026", contracts);
    node("file", "nt:file", LIBRARY + "/Contracts/2026/a.pdf", year);

    DocumentNodeInfo info = describe(List.of("file")).get("file");

    // The record arguments are id, type, targetId, targetType, spaceId, ancestorFolderIds and
    // libraryRoot, in that order, as the accessors used in the other tests confirm.
    assertEquals(new DocumentNodeInfo("file",
                                      DocumentNodeType.FILE,
                                      "file",
                                      DocumentNodeType.FILE,
                                      7L,
                                      List.of("y2026", "contracts"),
                                      false),
                 info);
  }

  /**
   * The root is typed FOLDER and flagged libraryRoot. Neither the root nor a file directly under
   * it has any ancestor folders, and both carry space 7.
   */
  @Test
  void describesAFileAtTheLibraryRootAndTheRootItself() throws RepositoryException {
    Node library = node("lib", "nt:folder", LIBRARY, null);
    node("file", "nt:file", LIBRARY + "/a.pdf", library);

    Map<String, DocumentNodeInfo> infos = describe(List.of("file", "lib"));

    assertEquals(7L, infos.get("file").spaceId());
    assertEquals(List.of(), infos.get("file").ancestorFolderIds());
    assertEquals(DocumentNodeType.FOLDER, infos.get("lib").type());
    assertEquals(7L, infos.get("lib").spaceId());
    assertEquals(List.of(), infos.get("lib").ancestorFolderIds());
    assertTrue(infos.get("lib").libraryRoot());
    assertFalse(infos.get("file").libraryRoot());
  }

  /**
   * A folder's own id is never in its ancestors. "contracts" sits directly under the root, so it
   * has none and is not itself a library root.
   */
  @Test
  void describesAFolderWithItsParentsOnly() throws RepositoryException {
    Node library = node("lib", "nt:folder", LIBRARY, null);
    Node contracts = node("contracts", "nt:folder", LIBRARY + "/Contracts", library);
    node("y2026", "nt:folder", LIBRARY + "/Contracts/2026", contracts);

    Map<String, DocumentNodeInfo> infos = describe(List.of("y2026", "contracts"));

    assertEquals(DocumentNodeType.FOLDER, infos.get("y2026").type());
    assertEquals(List.of("contracts"), infos.get("y2026").ancestorFolderIds());
    assertEquals(List.of(), infos.get("contracts").ancestorFolderIds());
    assertFalse(infos.get("contracts").libraryRoot());
  }

  /**
   * None of these four nodes has a stubbed parent, so getParent answers null. Only the path
   * decides the space, and each is expected to give 0 with no ancestors.
   */
  @Test
  void placesNoSpaceOnPersonalDrivesTrashUnknownSpacesOrOtherGroupFolders() throws RepositoryException {
    node("private", "nt:file", "/Users/r___/ro___/root/Private/a.pdf", null);
    node("trashed", "nt:file", "/Trash/a.pdf", null);
    node("gone", "nt:file", "/Groups/spaces/deleted/Documents/a.pdf", null);
    node("other", "nt:file", "/Groups/spaces/marketing/ApplicationData/a.pdf", null);

    Map<String, DocumentNodeInfo> infos =
                                        describe(List.of("private", "trashed", "gone", "other"));

    for (String id : List.of("private", "trashed", "gone", "other")) {
      assertEquals(0L, infos.get(id).spaceId(), id);
      assertEquals(List.of(), infos.get(id).ancestorFolderIds(), id);
      assertEquals(DocumentNodeType.FILE, infos.get(id).type(), id);
    }
  }

  /**
   * The type is OTHER for both the frozen node and the nt:version entry, regardless of what either
   * one wraps.
   */
  @Test
  void typesAVersionAsOtherWhateverItFroze() throws RepositoryException {
    node("version", "nt:frozenNode", "/jcr:system/jcr:versionStorage/x/1/jcr:frozenNode", null);
    node("versionEntry", "nt:version", "/jcr:system/jcr:versionStorage/x/1", null);

    Map<String, DocumentNodeInfo> infos =
                                        describe(List.of("version", "versionEntry"));

    assertEquals(DocumentNodeType.OTHER, infos.get("version").type());
    assertEquals(DocumentNodeType.OTHER, infos.get("versionEntry").type());
  }

  /**
   * An id with no node is left out, so the result is an empty map rather than null.
   */
  @Test
  void leavesOutIdsNoNodeCarries() throws RepositoryException {
    assertTrue(describe(List.of("nothing")).isEmpty());
  }

  /**
   * Unlike ItemNotFoundException, a plain RepositoryException must reach the caller.
   */
  @Test
  void throwsOnARepositoryFailure() throws RepositoryException {
    doThrow(new RepositoryException("down")).when(session).getNodeByIdentifier("broken");

    assertThrows(RepositoryException.class,
                 () -> describe(List.of("broken")));
  }

  /**
   * link1 points to link2, which points to file. link1 is expected to report the final file as its
   * target. The target also gets its own entry, even though it was not asked for, while the
   * intermediate link2 gets none. The shortcuts sit under a personal path, so link1 carries space
   * 0.
   */
  @Test
  void resolvesAChainOfShortcutsToItsTarget() throws RepositoryException {
    Node library = node("lib", "nt:folder", LIBRARY, null);
    Node contracts = node("contracts", "nt:folder", LIBRARY + "/Contracts", library);
    node("file", "nt:file", LIBRARY + "/Contracts/a.pdf", contracts);
    symlink("link2", "/Users/u/Private/link2", "file");
    symlink("link1", "/Users/u/Private/link1", "link2");

    Map<String, DocumentNodeInfo> infos = describe(List.of("link1"));

    assertEquals(new DocumentNodeInfo("link1",
                                      DocumentNodeType.SYMLINK,
                                      "file",
                                      DocumentNodeType.FILE,
                                      0L,
                                      List.of(),
                                      false),
                 infos.get("link1"));
    assertEquals(new DocumentNodeInfo("file",
                                      DocumentNodeType.FILE,
                                      "file",
                                      DocumentNodeType.FILE,
                                      7L,
                                      List.of("contracts"),
                                      false),
                 infos.get("file"));
    assertEquals(Set.of("link1", "file"), infos.keySet());
  }

  /**
   * a points to b and b points to a. Following stops at b: b becomes a's target with type SYMLINK,
   * and b gets no entry of its own.
   */
  @Test
  void stopsALoopOfShortcutsAtItsLastShortcut() throws RepositoryException {
    symlink("a", "/Users/u/Private/a", "b");
    symlink("b", "/Users/u/Private/b", "a");

    Map<String, DocumentNodeInfo> infos = describe(List.of("a"));

    assertEquals("b", infos.get("a").targetId());
    assertEquals(DocumentNodeType.SYMLINK, infos.get("a").targetType());
    assertFalse(infos.containsKey("b"));
  }

  /**
   * The exo:uuid of a names an id that is not in the map, so both target fields are expected to be
   * null.
   */
  @Test
  void givesNoTargetToABrokenShortcut() throws RepositoryException {
    symlink("a", "/Users/u/Private/a", "missing");

    DocumentNodeInfo info = describe(List.of("a")).get("a");

    assertNull(info.targetId());
    assertNull(info.targetType());
  }

  /**
   * f1 is listed twice and f2 shares its library, yet the space service is expected to be queried
   * only once for the whole call.
   */
  @Test
  void resolvesEachLibrarySpaceOncePerCall() throws RepositoryException {
    Node library = node("lib", "nt:folder", LIBRARY, null);
    node("f1", "nt:file", LIBRARY + "/1.pdf", library);
    node("f2", "nt:file", LIBRARY + "/2.pdf", library);

    describe(List.of("f1", "f2", "f1"));

    verify(spaceService, times(1)).getSpaceByGroupId("/spaces/marketing");
  }

  /**
   * The edit right comes from checkPermission(path, "set_property"). An AccessControlException
   * means read-only. An unstubbed checkPermission returns normally, which means editable. The
   * folder, the frozen node, the refused id and the missing id are all expected to drop out of the
   * result.
   */
  @Test
  void accessKeepsReadableFilesWithTheirEditRight() throws RepositoryException {
    node("editable", "nt:file", LIBRARY + "/e.pdf", null);
    node("readonly", "nt:file", LIBRARY + "/r.pdf", null);
    node("folder", "nt:folder", LIBRARY + "/F", null);
    node("version", "nt:frozenNode", "/jcr:system/v", null);
    doThrow(new AccessDeniedException()).when(session).getNodeByIdentifier("refused");
    doThrow(new AccessControlException("read only")).when(session)
                                                    .checkPermission(LIBRARY + "/r.pdf", "set_property");

    Map<String, Boolean> access =
                                DocumentNodeDescriber.getAccess(session,
                                                                List.of("editable",
                                                                        "readonly",
                                                                        "folder",
                                                                        "version",
                                                                        "refused",
                                                                        "nothing"));

    assertEquals(Map.of("editable", true, "readonly", false), access);
  }

  /**
   * An access lookup must fail on a plain repository error rather than omit the id.
   */
  @Test
  void accessThrowsOnARepositoryFailure() throws RepositoryException {
    doThrow(new RepositoryException("down")).when(session).getNodeByIdentifier("broken");

    assertThrows(RepositoryException.class,
                 () -> DocumentNodeDescriber.getAccess(session, List.of("broken")));
  }

  /**
   * Both nt:folder and an nt:unstructured root count as folders. The file is left out, and so is
   * the shortcut, even though its target is a folder. The root path refuses set_property, so root
   * maps to false.
   */
  @Test
  void folderAccessKeepsReadableFoldersWithTheirEditRight() throws RepositoryException {
    node("editable", "nt:folder", LIBRARY + "/E", null);
    node("root", "nt:unstructured", LIBRARY, null);
    node("file", "nt:file", LIBRARY + "/f.pdf", null);
    symlink("link", LIBRARY + "/link", "editable");
    doThrow(new AccessDeniedException()).when(session).getNodeByIdentifier("refused");
    doThrow(new AccessControlException("read only")).when(session)
                                                    .checkPermission(LIBRARY, "set_property");

    Map<String, Boolean> access =
                                DocumentNodeDescriber.getFolderAccess(session,
                                                                      List.of("editable", "root", "file", "link", "refused",
                                                                              "nothing"));

    assertEquals(Map.of("editable", true, "root", false), access);
  }

  /**
   * Same propagation rule as the file access test, for the folder variant.
   */
  @Test
  void folderAccessThrowsOnARepositoryFailure() throws RepositoryException {
    doThrow(new RepositoryException("down")).when(session).getNodeByIdentifier("broken");

    assertThrows(RepositoryException.class,
                 () -> DocumentNodeDescriber.getFolderAccess(session, List.of("broken")));
  }

  /**
   * The AccessControlList's first argument, "root", is its owner. The owner is expected to lead
   * readIdentities. After it come the identities with a "read" entry, in entry order and each only
   * once. The entry granting only "remove" is left out. Only exo:dateCreated is stubbed, yet both
   * date fields expect 1000 ms. Of the multi-valued description, only the first value is expected.
   */
  @Test
  void describesAFileForAnIndex() throws RepositoryException {
    Node library = node("lib", "nt:folder", LIBRARY, null);
    Node contracts = node("contracts", "nt:folder", LIBRARY + "/Contracts", library);
    ExtendedNode file = (ExtendedNode) node("file", "nt:file", LIBRARY + "/Contracts/a.pdf", contracts);
    stringProperty(file, "exo:title", "Master agreement");
    stringProperty(file, "exo:owner", "mary");
    Calendar created = Calendar.getInstance();
    created.setTimeInMillis(1000L);
    Property createdProperty = mock(Property.class);
    when(createdProperty.getDate()).thenReturn(created);
    when(file.hasProperty("exo:dateCreated")).thenReturn(true);
    when(file.getProperty("exo:dateCreated")).thenReturn(createdProperty);
    Node content = mock(Node.class);
    when(file.hasNode("jcr:content")).thenReturn(true);
    when(file.getNode("jcr:content")).thenReturn(content);
    multiValuedProperty(content, "dc:description", "Signed in March", "older");
    // The trailing "root" read entry does not add a second "root", because the owner already heads
    // the list.
    when(file.getACL()).thenReturn(new AccessControlList("root",
                                                         List.of(new AccessControlEntry("mary", "read"),
                                                                 new AccessControlEntry("mary", "set_property"),
                                                                 new AccessControlEntry("*:/spaces/marketing", "read"),
                                                                 new AccessControlEntry("manager:/spaces/marketing",
                                                                                        "remove"),
                                                                 new AccessControlEntry("any", "read"),
                                                                 new AccessControlEntry("root", "read"))));

    DocumentIndexInfo info =
                           DocumentNodeDescriber.describeForIndex(session, List.of("file"), spaceService).get("file");

    assertEquals(new DocumentIndexInfo("file",
                                       "Master agreement",
                                       "mary",
                                       "root",
                                       1000L,
                                       1000L,
                                       "Signed in March",
                                       null,
                                       7L,
                                       List.of("contracts"),
                                       List.of("root", "mary", "*:/spaces/marketing", "any")),
                 info);
  }

  /**
   * Only the file survives: the folder, the shortcut, the frozen node and the missing id all drop
   * out. The file id appears twice but yields one entry. The file's getACL is unstubbed and
   * returns null, so readIdentities is expected to be empty, not null.
   */
  @Test
  void describesOnlyFilesForAnIndex() throws RepositoryException {
    Node library = node("lib", "nt:folder", LIBRARY, null);
    node("file", "nt:file", LIBRARY + "/a.pdf", library);
    symlink("link", "/Users/u/Private/link", "file");
    node("version", "nt:frozenNode", "/jcr:system/v", null);

    Map<String, DocumentIndexInfo> infos = DocumentNodeDescriber.describeForIndex(session,
                                                                                  List.of("lib",
                                                                                          "file",
                                                                                          "link",
                                                                                          "version",
                                                                                          "nothing",
                                                                                          "file"),
                                                                                  spaceService);

    assertEquals(Set.of("file"), infos.keySet());
    assertEquals(List.of(), infos.get("file").readIdentities());
  }

  @Test
  void describeForIndexThrowsOnARepositoryFailure() throws RepositoryException {
    doThrow(new RepositoryException("down")).when(session).getNodeByIdentifier("broken");

    assertThrows(RepositoryException.class,
                 () -> DocumentNodeDescriber.describeForIndex(session, List.of("broken"), spaceService));
  }

  /**
   * Single quotes are doubled in both the path and the cursor. The LIKE pattern ends in "/%",
   * which matches descendants only. With no cursor the statement asks for a non-null uuid. With a
   * cursor it asks for uuids greater than the cursor, and rows are always ordered by ascending
   * uuid.
   */
  @Test
  void buildsTheFileListingStatements() {
    assertEquals("SELECT jcr:path, jcr:uuid FROM nt:file"
        + " WHERE jcr:path LIKE '/Groups/spaces/o''brien/Documents/%'"
        + " AND jcr:uuid IS NOT NULL"
        + " ORDER BY jcr:uuid ASC",
                 DocumentNodeDescriber.listFileIdsStatement("/Groups/spaces/o'brien/Documents", null));
    assertEquals("SELECT jcr:path, jcr:uuid FROM nt:file"
        + " WHERE jcr:path LIKE '/Groups/spaces/marketing/Documents/%'"
        + " AND jcr:uuid > 'ab''c'"
        + " ORDER BY jcr:uuid ASC",
                 DocumentNodeDescriber.listFileIdsStatement("/Groups/spaces/marketing/Documents", "ab'c"));
  }

  /**
   * The path contains an apostrophe, so the doubled quote must survive the JCR-SQL parser. Each
   * statement is passed as the assertion message so that a failure names it.
   */
  @Test
  void fileListingStatementsParseUnderJcrSqlGrammar() throws Exception {
    for (String statement : List.of(DocumentNodeDescriber.listFileIdsStatement("/Groups/spaces/marketing/Documents/it's",
                                                                               null),
                                    DocumentNodeDescriber.listFileIdsStatement("/Groups/spaces/marketing/Documents",
                                                                               "a1b2"))) {
      assertNotNull(JCRSQLQueryBuilder.createQuery(statement,
                                                   new LocationFactory(new NamespaceRegistryImpl()),
                                                   new DefaultQueryNodeFactory()),
                    statement);
    }
  }

  /**
   * The mocked page ignores the statement, so "x", which lies outside the folder, must be filtered
   * by path. The subfolder file "b" counts. Trace: limit 3 returns a, b and x, and two are kept.
   * The next query resumes after "x", the last row read even though it was dropped, with limit 3 -
   * 2 = 1, and returns c.
   */
  @Test
  void listsTheFilesUnderTheFolderOnlyAndFillsThePage() throws RepositoryException {
    String folder = LIBRARY + "/Contracts";
    node("folder", "nt:folder", folder, null);
    List<String> statements = new ArrayList<>();
    List<Long> limits = new ArrayList<>();
    queryAnswers(statements,
                 limits,
                 rows(file("a", folder + "/a.pdf"),
                      file("b", folder + "/sub/b.pdf"),
                      file("x", LIBRARY + "/Archive/x.pdf")),
                 rows(file("c", folder + "/c.pdf")));

    List<String> fileIds =
                         DocumentNodeDescriber.listFileIds(session, "folder", null, 3);

    assertEquals(List.of("a", "b", "c"), fileIds);
    assertEquals(List.of(DocumentNodeDescriber.listFileIdsStatement(folder, null),
                         DocumentNodeDescriber.listFileIdsStatement(folder, "x")),
                 statements);
    assertEquals(List.of(3L, 1L), limits);
  }

  /**
   * Only one row comes back for a limit of 5, so the walk ends after a single query that resumes
   * after the given cursor "y".
   */
  @Test
  void listsTheLastPageAfterTheCursor() throws RepositoryException {
    node("folder", "nt:folder", LIBRARY, null);
    List<String> statements = new ArrayList<>();
    queryAnswers(statements, new ArrayList<>(), rows(file("z", LIBRARY + "/z.pdf")));

    assertEquals(List.of("z"), DocumentNodeDescriber.listFileIds(session, "folder", "y", 5));
    assertEquals(List.of(DocumentNodeDescriber.listFileIdsStatement(LIBRARY, "y")), statements);
  }

  @Test
  void stepsOverAnUnreadableHitWithoutEndingTheWalk() throws RepositoryException {
    // After an unreadable hit the walk goes on from the last readable id.
    node("folder", "nt:folder", LIBRARY, null);
    // Trace with limit 2: the first page holds a and an unreadable hit. The second query resumes
    // after "a", again with limit 2. Its rows are the unreadable hit and b, once cut to 2, which
    // completes a and b; c lies beyond the limit.
    List<String> statements = new ArrayList<>();
    List<Long> limits = new ArrayList<>();
    queryAnswers(statements,
                 limits,
                 rows(file("a", LIBRARY + "/a.pdf"), null),
                 rows(null, file("b", LIBRARY + "/b.pdf"), file("c", LIBRARY + "/c.pdf")));

    assertEquals(List.of("a", "b"), DocumentNodeDescriber.listFileIds(session, "folder", null, 2));
    assertEquals(List.of(DocumentNodeDescriber.listFileIdsStatement(LIBRARY, null),
                         DocumentNodeDescriber.listFileIdsStatement(LIBRARY, "a")),
                 statements);
    assertEquals(List.of(2L, 2L), limits);
  }

  @Test
  void widensAPageOfUnreadableHitsOnly() throws RepositoryException {
    node("folder", "nt:folder", LIBRARY, null);
    List<String> statements = new ArrayList<>();
    List<Long> limits = new ArrayList<>();
    // The cast makes this a one-element list holding null. A bare null would be taken as the
    // varargs array itself. Trace: the page of limit 1 yields nothing readable, so the same
    // null-cursor statement runs again with limit 2 and finds a.
    queryAnswers(statements, limits, rows((Node) null), rows(null, file("a", LIBRARY + "/a.pdf")));

    assertEquals(List.of("a"), DocumentNodeDescriber.listFileIds(session, "folder", null, 1));
    assertEquals(List.of(1L, 2L), limits);
    assertEquals(DocumentNodeDescriber.listFileIdsStatement(LIBRARY, null), statements.get(1));
  }

  /**
   * Every row of every page fails on a missing item. Each retry doubles the limit, 1, 2, 4 … 8192,
   * and then 16384, the first value above 10000, is tried before the walk gives up with a
   * RepositoryException. The timeout bounds a walk that never gives up.
   */
  @Test
  @Timeout(30)
  void reportsAnIndexWithTooManyUnreadableHits() throws RepositoryException {
    node("folder", "nt:folder", LIBRARY, null);
    List<Long> limits = new ArrayList<>();
    Workspace workspace = mock(Workspace.class);
    QueryManager queryManager = mock(QueryManager.class);
    when(session.getWorkspace()).thenReturn(workspace);
    when(workspace.getQueryManager()).thenReturn(queryManager);
    when(queryManager.createQuery(anyString(), eq(Query.SQL))).thenAnswer(invocation -> {
      // Holds the limit last set on this query, so that getRows can build exactly that many rows.
      // It starts at 0, which gives an empty page if no limit is ever set.
      long[] limit = new long[1];
      QueryImpl query = mock(QueryImpl.class);
      doAnswer(set -> {
        limit[0] = set.getArgument(0, Long.class);
        return limits.add(limit[0]);
      }).when(query).setLimit(anyLong());
      QueryResult result = mock(QueryResult.class);
      when(query.execute()).thenReturn(result);
      // unreadableRows serves every position from one shared Row, so a page of 16384 rows needs no
      // per-row mocks.
      when(result.getRows()).thenAnswer(execute -> unreadableRows(limit[0]));
      return query;
    });

    assertThrows(RepositoryException.class,
                 () -> DocumentNodeDescriber.listFileIds(session, "folder", null, 1));
    // Each page doubles the last one until the page passes 10000.
    List<Long> doubling = new ArrayList<>();
    for (long page = 1L; page <= 10000L; page *= 2) {
      doubling.add(page);
    }
    doubling.add(2 * doubling.get(doubling.size() - 1));
    assertEquals(doubling, limits);
  }

  /**
   * Pages with nothing readable double the limit, 2 then 4. The page of 8 then gives a, skips the
   * unreadable hit and gives b. c is not returned because the limit of 2 is already reached.
   */
  @Test
  void returnsTheLimitFromUnreadableAndReadableHitsInOrder() throws RepositoryException {
    node("folder", "nt:folder", LIBRARY, null);
    List<String> statements = new ArrayList<>();
    List<Long> limits = new ArrayList<>();
    queryAnswers(statements,
                 limits,
                 rows(null, null),
                 rows(null, null, null, null),
                 rows(null,
                      null,
                      null,
                      null,
                      file("a", LIBRARY + "/a.pdf"),
                      null,
                      file("b", LIBRARY + "/b.pdf"),
                      file("c", LIBRARY + "/c.pdf")));

    assertEquals(List.of("a", "b"), DocumentNodeDescriber.listFileIds(session, "folder", null, 2));
    assertEquals(List.of(2L, 4L, 8L), limits);
  }

  @Test
  void leavesTrashedFilesOutOfAnIndexDescription() throws RepositoryException {
    // A file that is trashed itself, or sits under a trashed folder, is left out.
    Node trashedFolder = node("folder", "nt:folder", "/Trash/Contracts", null);
    // Only this folder and trashedFile carry exo:restoreLocation. Every other mock answers false
    // to isNodeType by default.
    when(trashedFolder.isNodeType("exo:restoreLocation")).thenReturn(true);
    when(trashedFolder.getDepth()).thenReturn(2);
    Node trash = node("trash", "nt:folder", "/Trash", null);
    when(trashedFolder.getParent()).thenReturn(trash);
    when(trash.getDepth()).thenReturn(1);
    Node root = node("root", "nt:unstructured", "/", null);
    when(trash.getParent()).thenReturn(root);
    Node underTrashedFolder = node("inside", "nt:file", "/Trash/Contracts/a.pdf", trashedFolder);
    when(underTrashedFolder.getDepth()).thenReturn(3);
    Node trashedFile = node("trashed", "nt:file", "/Trash/b.pdf", trash);
    when(trashedFile.getDepth()).thenReturn(2);
    when(trashedFile.isNodeType("exo:restoreLocation")).thenReturn(true);
    Node library = node("lib", "nt:folder", LIBRARY, root);
    when(library.getDepth()).thenReturn(4);
    Node live = node("live", "nt:file", LIBRARY + "/c.pdf", library);
    when(live.getDepth()).thenReturn(5);

    // "inside" is trashed only through its parent folder, and "trashed" is trashed itself; both
    // must be left out.
    Map<String, DocumentIndexInfo> infos =
                                         DocumentNodeDescriber.describeForIndex(session,
                                                                                List.of("inside", "trashed", "live"),
                                                                                spaceService);

    assertEquals(Set.of("live"), infos.keySet());
  }

  /**
   * A missing id and a file id both give an empty list. Neither is allowed to reach the query
   * manager.
   */
  @Test
  void listsNothingUnderAMissingIdOrAFile() throws RepositoryException {
    node("file", "nt:file", LIBRARY + "/a.pdf", null);

    assertEquals(List.of(), DocumentNodeDescriber.listFileIds(session, "nothing", null, 10));
    assertEquals(List.of(), DocumentNodeDescriber.listFileIds(session, "file", null, 10));
    verify(session, never()).getWorkspace();
  }

  /**
   * The ItemNotFoundException cause marks a hit the walk may step over. A RepositoryException
   * without it, as failingRow shows, must fail the walk.
   */
  private static RepositoryException missingItem(String name) {
    return new RepositoryException(name, new ItemNotFoundException(name));
  }

  /**
   * Trace with limit 1: the first page is cut to the vanishing row alone, and its
   * NullPointerException on jcr:uuid counts as unreadable. The retry from the same start with
   * limit 2 reads the vanishing row again and then a.
   */
  @Test
  void stepsOverAFileDeletedBetweenTheReadsOfItsRow() throws RepositoryException {
    // The row of a file deleted meanwhile still reads its path but fails on its
    // uuid; that must not end the walk.
    node("folder", "nt:folder", LIBRARY, null);
    Node gone = file("gone", LIBRARY + "/gone.pdf");
    vanishing.add(gone);
    List<Long> limits = new ArrayList<>();
    Node a = file("a", LIBRARY + "/a.pdf");
    queryAnswers(new ArrayList<>(), limits, rows(gone, a), rows(gone, a));

    assertEquals(List.of("a"), DocumentNodeDescriber.listFileIds(session, "folder", null, 1));
    assertEquals(List.of(1L, 2L), limits);
  }

  @Test
  void reportsARepositoryFailureReadingARow() throws RepositoryException {
    // A RepositoryException with no missing item behind it fails the walk.
    node("folder", "nt:folder", LIBRARY, null);
    // The plain failure comes first on the page, so no readable id is collected before the walk
    // fails.
    queryAnswers(new ArrayList<>(), new ArrayList<>(), rows(failingRow, file("a", LIBRARY + "/a.pdf")));

    assertThrows(RepositoryException.class,
                 () -> DocumentNodeDescriber.listFileIds(session, "folder", null, 1));
  }

  /** Describes the given ids with the test session and space service. */
  private Map<String, DocumentNodeInfo> describe(List<String> ids) throws RepositoryException {
    return DocumentNodeDescriber.describe(session, ids, spaceService);
  }

  /**
   * Answers every `createQuery` with the next page of `pages`, cut to the limit
   * set on the query, and records each statement and each limit.
   */
  @SafeVarargs
  private void queryAnswers(List<String> statements, List<Long> limits, List<Node>... pages) throws RepositoryException {
    Workspace workspace = mock(Workspace.class);
    QueryManager queryManager = mock(QueryManager.class);
    when(session.getWorkspace()).thenReturn(workspace);
    when(workspace.getQueryManager()).thenReturn(queryManager);
    // Pages are handed out in creation order. Once they run out, each further query gets an empty
    // page, which the walk is expected to read as the end.
    Iterator<List<Node>> answers = List.of(pages).iterator();
    when(queryManager.createQuery(anyString(), eq(Query.SQL))).thenAnswer(invocation -> {
      statements.add(invocation.getArgument(0, String.class));
      List<Node> rows = answers.hasNext() ? answers.next() : List.of();
      QueryImpl query = mock(QueryImpl.class);
      // Starts unbounded, so a query whose limit is never set returns its whole page.
      long[] limit = { Long.MAX_VALUE };
      doAnswer(set -> {
        limit[0] = set.getArgument(0, Long.class);
        return limits.add(limit[0]);
      }).when(query).setLimit(anyLong());
      QueryResult result = mock(QueryResult.class);
      when(query.execute()).thenReturn(result);
      // The cut happens when getRows runs, so a setLimit made after createQuery but before execute
      // still applies. Math.min keeps subList in bounds, and the int cast cannot overflow because
      // the result never exceeds the page size.
      when(result.getRows()).thenAnswer(execute -> rowIterator(rows.subList(0, (int) Math.min(rows.size(), limit[0]))));
      return query;
    });
  }

  /** A stream of `count` rows, each failing on a missing item. */
  private static RowIterator unreadableRows(long count) {
    // The same Row instance serves every position. Each of its reads throws a missing-item
    // RepositoryException.
    Row unreadable = new Row() {
      @Override
      public Value[] getValues() throws RepositoryException {
        throw missingItem("values");
      }

      @Override
      public Value getValue(String propertyName) throws RepositoryException {
        throw missingItem(propertyName);
      }
    };
    return new RowIterator() {
      private long position;

      @Override
      public Row nextRow() {
        if (position >= count) {
          throw new NoSuchElementException();
        }
        position += 1L;
        return unreadable;
      }

      @Override
      public void skip(long skipNum) {
        // skip moves the position without a bounds check. hasNext then reports the end once the
        // position reaches count.
        position += skipNum;
      }

      @Override
      public long getSize() {
        return count;
      }

      @Override
      public long getPosition() {
        return position;
      }

      @Override
      public boolean hasNext() {
        return position < count;
      }

      @Override
      public Object next() {
        return nextRow();
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  /** `null` stands for a hit whose row fails on a missing item. */
  private static List<Node> rows(Node... nodes) {
    // List.of rejects null elements, so Arrays.asList keeps the nulls that stand for unreadable
    // hits.
    return Arrays.asList(nodes);
  }

  /** Rows answering exactly what the statement selects: `jcr:path` and `jcr:uuid`. */
  private RowIterator rowIterator(List<Node> nodes) throws RepositoryException {
    List<Row> rows = new ArrayList<>();
    for (Node node : nodes) {
      Row row = mock(Row.class);
      if (node == null) {
        // Any column throws, including jcr:path, so nothing can be read from this hit.
        when(row.getValue(anyString())).thenThrow(missingItem("row"));
      } else if (node == failingRow) {
        // A failure that names no missing item.
        when(row.getValue(anyString())).thenThrow(new RepositoryException("index unavailable"));
      } else if (vanishing.contains(node)) {
        // jcr:path still reads.
        String pathString = node.getPath();
        Value path = mock(Value.class);
        when(path.getString()).thenReturn(pathString);
        when(row.getValue("jcr:path")).thenReturn(path);
        // jcr:uuid fails as on a node deleted meanwhile.
        when(row.getValue("jcr:uuid")).thenThrow(new NullPointerException());
      } else {
        String pathString = node.getPath();
        String uuidString = ((ExtendedNode) node).getIdentifier();
        Value path = mock(Value.class);
        when(path.getString()).thenReturn(pathString);
        Value uuid = mock(Value.class);
        when(uuid.getString()).thenReturn(uuidString);
        when(row.getValue("jcr:path")).thenReturn(path);
        when(row.getValue("jcr:uuid")).thenReturn(uuid);
      }
      rows.add(row);
    }
    // Only hasNext and nextRow are stubbed. Every other RowIterator method keeps Mockito's default
    // answer.
    Iterator<Row> iterator = rows.iterator();
    RowIterator rowIterator = mock(RowIterator.class);
    when(rowIterator.hasNext()).thenAnswer(i -> iterator.hasNext());
    when(rowIterator.nextRow()).thenAnswer(i -> iterator.next());
    return rowIterator;
  }

  /** An extended file node at an explicit path, readable by its row: `jcr:path`, `jcr:uuid`. */
  private Node file(String id, String path) throws RepositoryException {
    // The node is not put into the lookup map, so getNodeByIdentifier for this id throws
    // ItemNotFoundException. The id is known only through its row.
    ExtendedNode file = mock(ExtendedNode.class);
    when(file.getIdentifier()).thenReturn(id);
    when(file.getPath()).thenReturn(path);
    return file;
  }

  /** A single-valued string property. */
  private void stringProperty(Node node, String name, String value) throws RepositoryException {
    Property property = mock(Property.class);
    when(property.getString()).thenReturn(value);
    when(node.hasProperty(name)).thenReturn(true);
    when(node.getProperty(name)).thenReturn(property);
  }

  /**
   * A multi-valued property whose definition reports isMultiple true. getString is left unstubbed
   * and so answers null. The values are returned in the given order; the index test expects the
   * first of them.
   */
  private void multiValuedProperty(Node node, String name, String... values) throws RepositoryException {
    Property property = mock(Property.class);
    PropertyDefinition definition = mock(PropertyDefinition.class);
    when(definition.isMultiple()).thenReturn(true);
    when(property.getDefinition()).thenReturn(definition);
    Value[] jcrValues = new Value[values.length];
    for (int i = 0; i < values.length; i++) {
      jcrValues[i] = mock(Value.class);
      when(jcrValues[i].getString()).thenReturn(values[i]);
    }
    when(property.getValues()).thenReturn(jcrValues);
    when(node.hasProperty(name)).thenReturn(true);
    when(node.getProperty(name)).thenReturn(property);
  }

  /** Registers a plain node the describer reads: identity, path, primary type, and parent. */
  private Node node(String id, String primaryType, String path, Node parent) throws RepositoryException {
    // The node gets no exo:restoreLocation and no ACL. Tests stub those on the returned mock when
    // they need them.
    ExtendedNode node = mock(ExtendedNode.class);
    NodeType nodeType = mock(NodeType.class);
    when(nodeType.getName()).thenReturn(primaryType);
    when(node.getPrimaryNodeType()).thenReturn(nodeType);
    when(node.getPath()).thenReturn(path);
    when(node.getIdentifier()).thenReturn(id);
    when(node.isNodeType("exo:symlink")).thenReturn(false);
    // With no parent given, getParent stays unstubbed and answers null, which ends any ancestor
    // chain at this node.
    if (parent != null) {
      when(node.getParent()).thenReturn(parent);
    }
    // Registering the same id again replaces the earlier node in the map.
    nodes.put(id, node);
    return node;
  }

  /** Registers an `exo:symlink` carrying `exo:uuid` toward `targetId`. */
  private void symlink(String id, String path, String targetId) throws RepositoryException {
    // The target id is stored as exo:uuid and need not be registered, which is how a broken
    // shortcut is made. No parent is stubbed, so getParent answers null.
    ExtendedNode node = mock(ExtendedNode.class);
    NodeType nodeType = mock(NodeType.class);
    when(nodeType.getName()).thenReturn("exo:symlink");
    when(node.getPrimaryNodeType()).thenReturn(nodeType);
    when(node.getPath()).thenReturn(path);
    when(node.getIdentifier()).thenReturn(id);
    when(node.isNodeType("exo:symlink")).thenReturn(true);
    Property property = mock(Property.class);
    when(property.getString()).thenReturn(targetId);
    when(node.hasProperty("exo:uuid")).thenReturn(true);
    when(node.getProperty("exo:uuid")).thenReturn(property);
    nodes.put(id, node);
  }
}
