/*
 * Tests for JCRDocumentFileStorage.getDocumentPathInDrive, which maps a document node to a path
 * inside a given drive. It is expected to return the node's own path when that path lies under the
 * drive, and otherwise to look for shortcut nodes inside the drive that point at the node or one
 * of its ancestors. Each test builds a chain of mocked ExtendedNode ancestors and a mocked
 * QueryManager whose single SQL query returns the symlinks passed to mockSymlinks. The captured
 * statement then shows which identifiers were searched and that the query stays inside the drive.
 */
package org.welvelix.documents.storage.jcr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.Arrays;
import java.util.Iterator;

import javax.jcr.AccessDeniedException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.Session;
import javax.jcr.Workspace;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;

import org.welvelix.services.jcr.core.ExtendedNode;
import org.welvelix.services.jcr.impl.core.LocationFactory;
import org.welvelix.services.jcr.impl.core.NamespaceRegistryImpl;
import org.welvelix.services.jcr.impl.core.query.DefaultQueryNodeFactory;
import org.welvelix.services.jcr.impl.core.query.sql.JCRSQLQueryBuilder;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.invocation.InvocationOnMock;

class DocumentPathInDriveTest {

  private static final String SPACE_B_DRIVE_PATH = "/Groups/spaces/space_b/Documents";

  /**
   * Drive used with the last argument set to false, where only the document and its direct parent
   * may be shortcut targets.
   */
  private static final String USER_DRIVE_PATH    = "/Users/u___/us___/use___/user/Private";

  private Session        session;

  private QueryManager   queryManager;

  private ExtendedNode   spaceADocuments;

  private ExtendedNode   folderA;

  private ExtendedNode   docA;

  /**
   * Each test starts from fresh mocks. Only session.getWorkspace().getQueryManager() is stubbed,
   * so the query manager is reached through that chain alone.
   */
  @BeforeEach
  void setUp() throws Exception {
    this.session = mock(Session.class);
    Workspace workspace = mock(Workspace.class);
    this.queryManager = mock(QueryManager.class);
    when(this.session.getWorkspace()).thenReturn(workspace);
    when(workspace.getQueryManager()).thenReturn(this.queryManager);

    // /Groups/spaces/space_a/Documents/folderA/docA
    ExtendedNode root = node("rootId", "/", 0, null);
    // Depth grows by one per level from the root at 0, matching the parent links, so docA at depth
    // 6 has six ancestors above it.
    ExtendedNode groups = node("groupsId", "/Groups", 1, root);
    ExtendedNode spaces = node("spacesId", "/Groups/spaces", 2, groups);
    ExtendedNode spaceA = node("spaceAId", "/Groups/spaces/space_a", 3, spaces);
    this.spaceADocuments = node("spaceADocumentsId", "/Groups/spaces/space_a/Documents", 4, spaceA);
    this.folderA = node("folderAId", "/Groups/spaces/space_a/Documents/folderA", 5, this.spaceADocuments);
    this.docA = node("docAId", "/Groups/spaces/space_a/Documents/folderA/docA", 6, this.folderA);
  }

  @Test
  void documentInTheDriveKeepsItsOwnPathWithoutQuery() throws Exception {
    // The node has no parent. Its path starts with SPACE_B_DRIVE_PATH followed by "/", so the
    // method must answer without walking ancestors or querying.
    ExtendedNode spaceBDoc = node("docBId", "/Groups/spaces/space_b/Documents/docB", 5, null);

    assertEquals("/Groups/spaces/space_b/Documents/docB",
                 JCRDocumentFileStorage.getDocumentPathInDrive(this.session, spaceBDoc, SPACE_B_DRIVE_PATH, true));

    verify(this.queryManager, never()).createQuery(anyString(), anyString());
  }

  @Test
  void documentOfAnotherDriveIsReachedThroughTheShortcutOfItsParentFolder() throws Exception {
    // The shortcut targets folderA. The remainder of docA's path after folderA's path ("/docA") is
    // appended to the shortcut path.
    mockSymlinks(symlink("folderAId", "/Groups/spaces/space_b/Documents/folderA"));

    assertEquals("/Groups/spaces/space_b/Documents/folderA/docA",
                 JCRDocumentFileStorage.getDocumentPathInDrive(this.session, this.docA, SPACE_B_DRIVE_PATH, true));
  }

  @Test
  void documentShortcutItselfIsUsedWhenTheDocumentIsTheTarget() throws Exception {
    mockSymlinks(symlink("docAId", "/Groups/spaces/space_b/Documents/docA"));

    assertEquals("/Groups/spaces/space_b/Documents/docA",
                 JCRDocumentFileStorage.getDocumentPathInDrive(this.session, this.docA, SPACE_B_DRIVE_PATH, true));
  }

  @Test
  void shortcutOfTheNearestAncestorWins() throws Exception {
    // Both ancestors are targeted. The spaceADocuments shortcut would give
    // .../spaceADocs/folderA/docA, but the closer folderA shortcut is expected even though its
    // path is longer.
    mockSymlinks(symlink("spaceADocumentsId", "/Groups/spaces/space_b/Documents/spaceADocs"),
            symlink("folderAId", "/Groups/spaces/space_b/Documents/sub/folderA"));

    assertEquals("/Groups/spaces/space_b/Documents/sub/folderA/docA",
                 JCRDocumentFileStorage.getDocumentPathInDrive(this.session, this.docA, SPACE_B_DRIVE_PATH, true));
  }

  @Test
  void shortestShortcutPathWinsForTheSameTarget() throws Exception {
    // Two shortcuts point at the same target, and the shorter path is chosen whatever their order
    // in the result.
    mockSymlinks(symlink("folderAId", "/Groups/spaces/space_b/Documents/deeper/folderA"),
            symlink("folderAId", "/Groups/spaces/space_b/Documents/folderA"));

    assertEquals("/Groups/spaces/space_b/Documents/folderA/docA",
                 JCRDocumentFileStorage.getDocumentPathInDrive(this.session, this.docA, SPACE_B_DRIVE_PATH, true));
  }

  @Test
  void noShortcutOfTheDriveLeadsToTheDocument() throws Exception {
    mockSymlinks();

    assertNull(JCRDocumentFileStorage.getDocumentPathInDrive(this.session, this.docA, SPACE_B_DRIVE_PATH, true));
  }

  @Test
  void drivePathPrefixOfAnotherDriveIsNotTheDrive() throws Exception {
    // "/Groups/spaces/space_b/Documents2" starts with the drive path as text but not with the
    // drive path plus "/", so it is not in the drive. With no symlinks found, null is expected.
    ExtendedNode otherDriveDoc = node("otherId", "/Groups/spaces/space_b/Documents2/docC", 5, null);
    mockSymlinks();

    assertNull(JCRDocumentFileStorage.getDocumentPathInDrive(this.session, otherDriveDoc, SPACE_B_DRIVE_PATH, true));
  }

  @Test
  void parentFolderShortcutIsUsedWhenOnlyTheParentMayBeTargeted() throws Exception {
    mockSymlinks(symlink("folderAId", "/Users/u___/us___/use___/user/Private/folderA"));

    assertEquals("/Users/u___/us___/use___/user/Private/folderA/docA",
                 JCRDocumentFileStorage.getDocumentPathInDrive(this.session, this.docA, USER_DRIVE_PATH, false));

    // With false, the statement holds conditions for docA and folderA only, and spaceADocuments
    // two levels up is left out.
    String statement = capturedStatement();
    assertTrue(statement.contains("exo:uuid = 'docAId'"));
    assertTrue(statement.contains("exo:uuid = 'folderAId'"));
    assertFalse(statement.contains("exo:uuid = 'spaceADocumentsId'"));
  }

  @Test
  void grandParentShortcutIsIgnoredWhenOnlyTheParentMayBeTargeted() throws Exception {
    mockSymlinks(symlink("spaceADocumentsId", "/Users/u___/us___/use___/user/Private/spaceADocs"));

    assertNull(JCRDocumentFileStorage.getDocumentPathInDrive(this.session, this.docA, USER_DRIVE_PATH, false));
  }

  @Test
  void ancestorsAboveAnUnreadableParentAreNotQueried() throws Exception {
    // Reading the parent of spaceADocuments is denied, so the ancestor walk has to stop there
    // instead of failing.
    when(this.spaceADocuments.getParent()).thenThrow(new AccessDeniedException());
    mockSymlinks();

    JCRDocumentFileStorage.getDocumentPathInDrive(this.session, this.docA, SPACE_B_DRIVE_PATH, true);

    String statement = capturedStatement();
    assertTrue(statement.contains("exo:uuid = 'docAId'"));
    assertTrue(statement.contains("exo:uuid = 'folderAId'"));
    assertTrue(statement.contains("exo:uuid = 'spaceADocumentsId'"));
    // Matches the id with its closing quote, so no condition on spaceAId may appear in any form.
    assertFalse(statement.contains("spaceAId'"));
  }

  @Test
  void statementIsRestrictedToTheDriveAndParsesUnderJcrSqlGrammar() throws Exception {
    mockSymlinks();

    JCRDocumentFileStorage.getDocumentPathInDrive(this.session, this.docA, SPACE_B_DRIVE_PATH, true);

    String statement = capturedStatement();
    // The LIKE pattern keeps the trailing "/%" so that nodes of a sibling such as "Documents2" do
    // not match.
    assertTrue(statement.contains("jcr:path LIKE '" + SPACE_B_DRIVE_PATH + "/%'"));
    // Parsing with the JCR SQL builder shows that the built statement is valid under that grammar,
    // not only that it holds the expected text.
    assertNotNull(JCRSQLQueryBuilder.createQuery(statement,
                                                 new LocationFactory(new NamespaceRegistryImpl()),
                                                 new DefaultQueryNodeFactory()));
  }

  /**
   * verify with its default of one call means these tests also expect exactly one SQL query per
   * lookup.
   */
  private String capturedStatement() throws Exception {
    ArgumentCaptor<String> statement = ArgumentCaptor.forClass(String.class);
    verify(this.queryManager).createQuery(statement.capture(), eq(Query.SQL));
    return statement.getValue();
  }

  /**
   * Any SQL statement returns the same query. The node iterator is driven by a plain list iterator
   * through lazy answers, so hasNext turns false once every symlink has been read; with no
   * arguments the result is empty.
   */
  private void mockSymlinks(Node... symlinks) throws Exception {
    Query query = mock(Query.class);
    QueryResult queryResult = mock(QueryResult.class);
    when(this.queryManager.createQuery(anyString(), eq(Query.SQL))).thenReturn(query);
    when(query.execute()).thenReturn(queryResult);

    Iterator<Node> iterator = Arrays.asList(symlinks).iterator();
    NodeIterator nodeIterator = mock(NodeIterator.class);
    when(nodeIterator.hasNext()).thenAnswer((InvocationOnMock invocation) -> iterator.hasNext());
    when(nodeIterator.nextNode()).thenAnswer((InvocationOnMock invocation) -> iterator.next());
    when(queryResult.getNodes()).thenReturn(nodeIterator);
  }

  /**
   * A shortcut is a Node whose exo:uuid property holds the target's identifier and whose path is
   * where it sits in the drive.
   */
  private static Node symlink(String targetId, String path) throws Exception {
    Node symlink = mock(Node.class);
    Property uuidProperty = mock(Property.class);
    when(uuidProperty.getString()).thenReturn(targetId);
    when(symlink.getProperty("exo:uuid")).thenReturn(uuidProperty);
    when(symlink.getPath()).thenReturn(path);
    return symlink;
  }

  /**
   * The parent argument may be null, which ends the ancestor chain as it does for the root.
   */
  private static ExtendedNode node(String id, String path, int depth, Node parent) throws Exception {
    ExtendedNode node = mock(ExtendedNode.class);
    when(node.getIdentifier()).thenReturn(id);
    when(node.getPath()).thenReturn(path);
    when(node.getDepth()).thenReturn(depth);
    when(node.getParent()).thenReturn(parent);
    return node;
  }
}
