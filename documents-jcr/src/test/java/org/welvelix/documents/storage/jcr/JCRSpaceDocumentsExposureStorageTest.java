/*
 * Tests the storage that finds a space's documents shared beyond its members, resolves documents
 * by identifier, and takes the everyone entry off a document. The storage runs against mocks only.
 * A mock session's query manager answers each statement from the queryResults map. The guard mock
 * supplies each node's access list and owning space. An anonymous subclass hands the storage that
 * guard and session. Each test first registers nodes, access lists, the drive root and the trash
 * home through the helpers at the end, and only then calls the method under test.
 */
package org.welvelix.documents.storage.jcr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockingDetails;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Workspace;
import javax.jcr.nodetype.NodeType;
import javax.jcr.query.InvalidQueryException;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;

import org.welvelix.documents.model.ExposedDocument;
import org.welvelix.documents.storage.TrashStorage;
import org.welvelix.services.cms.documents.security.DocumentSpaceGuard;
import org.welvelix.services.jcr.RepositoryService;
import org.welvelix.services.jcr.core.ExtendedNode;
import org.welvelix.services.jcr.core.ExtendedSession;
import org.welvelix.services.jcr.ext.common.SessionProvider;
import org.welvelix.services.jcr.ext.hierarchy.NodeHierarchyCreator;
import org.welvelix.services.jcr.impl.core.LocationFactory;
import org.welvelix.services.jcr.impl.core.NamespaceRegistryImpl;
import org.welvelix.services.jcr.impl.core.query.DefaultQueryNodeFactory;
import org.welvelix.services.jcr.impl.core.query.sql.JCRSQLQueryBuilder;
import org.welvelix.social.core.space.model.Space;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InOrder;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.mockito.junit.jupiter.MockitoSettings;
import org.mockito.quality.Strictness;

/**
 * Lenient strictness lets a test leave setUp or helper stubs unused without failing, such as a
 * node's owner or checked-out state.
 */
@ExtendWith(MockitoExtension.class)
@MockitoSettings(strictness = Strictness.LENIENT)
class JCRSpaceDocumentsExposureStorageTest {

  /**
   * The drive root stubs answer only for this exact path, which joins the "/Groups" hierarchy path
   * and the space group "/spaces/team".
   */
  private static final String DRIVE_ROOT = "/Groups/spaces/team/Documents";

  /**
   * The path of the stubbed trash home node; the trash query is keyed by formatting LIST_QUERY
   * with it.
   */
  private static final String TRASH_HOME = "/Trash";

  // the statement listing the privilegeable nodes under one root
  private static final String LIST_QUERY =
                                         "SELECT * FROM nt:base WHERE jcr:path LIKE '%s/%%' AND jcr:mixinTypes = 'exo:privilegeable'";

  @Mock
  private RepositoryService    repositoryService;

  @Mock
  private NodeHierarchyCreator nodeHierarchyCreator;

  @Mock
  private TrashStorage         trashStorage;

  @Mock
  private DocumentSpaceGuard   guard;

  /**
   * Stands in for every system session the storage opens; its workspace leads to queryManager, and
   * node helpers register nodes on it by identifier.
   */
  @Mock
  private ExtendedSession      session;

  @Mock
  private QueryManager         queryManager;

  /**
   * The space under test: group "/spaces/team", with mary and root in its member fields, though
   * the tests pass membership as a separate predicate.
   */
  private Space                 space;

  /**
   * A second space whose group differs, used as the owning space of documents that must be left
   * out.
   */
  private Space                 otherSpace;

  // the nodes each statement answers, keyed by the statement
  private Map<String, List<Node>> queryResults;

  /**
   * Built in setUp as a subclass whose guard and session come from the mocks above.
   */
  private JCRSpaceDocumentsExposureStorage storage;

  @BeforeEach
  void setUp() throws Exception {
    space = new Space();
    space.setId("1");
    space.setGroupId("/spaces/team");
    space.setMembers(new String[] { "mary", "root" });
    space.setManagers(new String[] { "root" });

    otherSpace = new Space();
    otherSpace.setId("2");
    otherSpace.setGroupId("/spaces/other");

    // Any hierarchy path lookup answers "/Groups", the prefix of DRIVE_ROOT.
    when(nodeHierarchyCreator.getJcrPath(anyString())).thenReturn("/Groups");

    Workspace workspace = mock(Workspace.class);
    when(session.getWorkspace()).thenReturn(workspace);
    when(workspace.getQueryManager()).thenReturn(queryManager);

    queryResults = new LinkedHashMap<>();
    // Each createQuery call builds a fresh Query answering from queryResults keyed by the
    // statement text. The result list is looked up when the query is created, so results must be
    // put before the storage runs. A statement with no entry, such as a root no test registers,
    // yields no nodes; the language argument is ignored.
    when(queryManager.createQuery(anyString(), anyString())).thenAnswer(invocation -> {
      List<Node> results = queryResults.getOrDefault(invocation.<String> getArgument(0), List.of());
      Query query = mock(Query.class);
      QueryResult result = mock(QueryResult.class);
      when(query.execute()).thenReturn(result);
      // A new iterator is built on every getNodes call, so repeated calls walk the whole list
      // again instead of an exhausted one.
      when(result.getNodes()).thenAnswer(nodes -> iterator(results));
      return query;
    });

    // Overriding both hooks keeps the storage off any container: the guard answers access lists
    // and owning spaces, and the session answers queries and identifier lookups.
    storage = new JCRSpaceDocumentsExposureStorage(repositoryService, nodeHierarchyCreator, trashStorage) {
      @Override
      protected DocumentSpaceGuard getDocumentSpaceGuard() {
        return guard;
      }

      @Override
      protected Session getSystemSession(SessionProvider provider) {
        return session;
      }
    };
  }

  /**
   * Formatting turns "%s/%%" into, for example, "jcr:path LIKE '/Trash/%'", so each root's
   * statement is checked exactly as the map keys are built.
   */
  @Test
  @DisplayName("The statement parses under the repository's own JCR-SQL grammar for each root; index usage on a real repository is not covered here")
  void statementsParseUnderTheRepositoryGrammar() throws Exception {
    for (String root : List.of(DRIVE_ROOT, TRASH_HOME, "/Quarantine")) {
      assertNotNull(JCRSQLQueryBuilder.createQuery(String.format(LIST_QUERY, root),
                                                   new LocationFactory(new NamespaceRegistryImpl()),
                                                   new DefaultQueryNodeFactory()));
    }
  }

  /**
   * Because the combined clause throws InvalidQueryException, the other tests register the trash
   * and quarantine results under separate statements.
   */
  @Test
  @DisplayName("Two jcr:path clauses joined by OR are refused by the JCR-SQL grammar: one query per root")
  void twoPathClausesJoinedByOrDoNotParse() {
    String joined = "SELECT * FROM nt:base WHERE (jcr:path LIKE '/Trash/%' OR jcr:path LIKE '/Quarantine/%') AND jcr:mixinTypes = 'exo:privilegeable'";
    assertThrows(InvalidQueryException.class,
                 () -> JCRSQLQueryBuilder.createQuery(joined,
                                                      new LocationFactory(new NamespaceRegistryImpl()),
                                                      new DefaultQueryNodeFactory()));
  }

  /**
   * The drive root grants the space group and the administrators, and membership is mary and root.
   * Expected outcomes: shared is listed through paul. Inside is not listed, since mary, root, the
   * administrators, the space manager entry and the owner entry do not count as outside. The
   * shortcut is skipped. The folder is listed through "any". Inheriting has an empty access list
   * and is not listed.
   */
  @Test
  void sharedOutsideListsTheNodesOfTheSpaceWithAnOutsideEntry() throws Exception {
    // Identities on the drive root are treated as inside for drive documents, so keptInside's
    // administrators entry does not list it.
    driveRoot("*:/spaces/team", "*:/platform/administrators");

    ExtendedNode sharedWithAUser = node("shared", DRIVE_ROOT + "/shared.pdf", "nt:file", "owner");
    accessList(sharedWithAUser, "manager:/spaces/team", "owner", "paul");

    // every entry is a member or one of the drive root: no outside entry
    ExtendedNode keptInside = node("inside", DRIVE_ROOT + "/inside.pdf", "nt:file", "owner");
    accessList(keptInside, "manager:/spaces/team", "owner", "mary", "root", "*:/platform/administrators");

    // a shortcut is not listed, even when granted to everyone
    ExtendedNode shortcut = node("shortcut", DRIVE_ROOT + "/shortcut", "exo:symlink", "owner");
    // The node helper leaves isNodeType unstubbed, so Mockito answers false and only this node
    // counts as a shortcut.
    when(shortcut.isNodeType("exo:symlink")).thenReturn(true);
    accessList(shortcut, "any");

    // a folder granted to everyone is listed
    ExtendedNode publicFolder = node("folder", DRIVE_ROOT + "/folder", "nt:folder", "owner");
    accessList(publicFolder, "*:/spaces/team", "any");

    // a document under the folder without entries of its own
    ExtendedNode inheriting = node("inheriting", DRIVE_ROOT + "/folder/child.pdf", "nt:file", "owner");

    queryResults.put(String.format(LIST_QUERY, DRIVE_ROOT),
                     List.of(sharedWithAUser, keptInside, shortcut, publicFolder, inheriting));

    // The trash stubs are needed so the storage can build the trash statement from the trash home
    // path.
    trashHome();

    // in the trash: only a document of the space is listed
    ExtendedNode trashedOfTheSpace = node("trashed", TRASH_HOME + "/trashed.pdf", "nt:file", "owner");
    accessList(trashedOfTheSpace, "owner", "paul");
    when(guard.getDocumentSpace(trashedOfTheSpace)).thenReturn(space);

    ExtendedNode trashedOfAnotherSpace = node("otherTrashed", TRASH_HOME + "/other.pdf", "nt:file", "owner");
    accessList(trashedOfAnotherSpace, "any");
    when(guard.getDocumentSpace(trashedOfAnotherSpace)).thenReturn(otherSpace);

    // in the quarantine: a document of the space is listed too
    ExtendedNode quarantined = node("quarantined", "/Quarantine/infected.pdf", "nt:file", "owner");
    // A grant to another space's group counts as outside, so the quarantined document of this
    // space is listed.
    accessList(quarantined, "*:/spaces/other");
    when(guard.getDocumentSpace(quarantined)).thenReturn(space);

    queryResults.put(String.format(LIST_QUERY, TRASH_HOME), List.of(trashedOfTheSpace, trashedOfAnotherSpace));
    queryResults.put(String.format(LIST_QUERY, "/Quarantine"), List.of(quarantined));

    List<ExposedDocument> documents =
                                    storage.getSharedOutsideDocuments(space, Set.of("mary", "root")::contains, Set.of());

    // The expected order is drive results first in query order, then trash, then quarantine.
    assertEquals(List.of("shared", "folder", "trashed", "quarantined"),
                 documents.stream().map(ExposedDocument::id).toList());

    // the folder carries no MIME type and is told apart from a document
    assertTrue(documents.get(1).folder());
    assertNull(documents.get(1).mimeType());
    assertFalse(documents.get(0).folder());

    // The owner comes from the exo:owner property stubbed by the node helper.
    assertEquals("owner", documents.get(0).owner());
  }

  /**
   * Unlike the first test, the drive root here lacks the administrators group, so a document
   * granting only the administrators counts as shared outside.
   */
  @Test
  void sharedOutsideClassifiesTheDriveRootIdentitiesAsOutsideWhenTheDriveRootLacksThem() throws Exception {
    driveRoot("*:/spaces/team");

    // the document grants the administrators, whom the drive root lacks
    ExtendedNode administratorsOnly = node("admins", DRIVE_ROOT + "/admins.pdf", "nt:file", "owner");
    accessList(administratorsOnly, "*:/platform/administrators");

    queryResults.put(String.format(LIST_QUERY, DRIVE_ROOT), List.of(administratorsOnly));

    trashHome();

    assertEquals(List.of("admins"),
                 storage.getSharedOutsideDocuments(space, Set.of("mary", "root")::contains, Set.of())
                         .stream()
                         .map(ExposedDocument::id)
                         .toList());
  }

  /**
   * The predicate holds only paul, so mary's grant is outside and paul's is inside, although the
   * space fields still list mary as a member.
   */
  @Test
  void sharedOutsideClassifiesUsersWithTheMembershipItIsGivenNotTheSpaceFields() throws Exception {
    // the membership given holds paul only, while the space fields still list mary
    driveRoot("*:/spaces/team");

    ExtendedNode sharedWithMary = node("mary", DRIVE_ROOT + "/mary.pdf", "nt:file", "owner");
    accessList(sharedWithMary, "mary");

    ExtendedNode sharedWithPaul = node("paul", DRIVE_ROOT + "/paul.pdf", "nt:file", "owner");
    accessList(sharedWithPaul, "paul");

    queryResults.put(String.format(LIST_QUERY, DRIVE_ROOT), List.of(sharedWithMary, sharedWithPaul));

    trashHome();

    List<ExposedDocument> documents = storage.getSharedOutsideDocuments(space, Set.of("paul")::contains, Set.of());

    assertEquals(List.of("mary"), documents.stream().map(ExposedDocument::id).toList());
  }

  /**
   * The last argument lists document identifiers whose "any" entry is not counted as outside.
   * Other outside entries on those documents still count. The same holds in the drive, the trash
   * and the quarantine. Traced: everyoneOnlyNotGiven is listed through "any"; everyoneAndPaulGiven
   * is listed through paul; the given documents with only "any" beyond space entries are dropped.
   */
  @Test
  void sharedOutsideDoesNotCountTheEveryoneEntryOfTheDocumentsItIsGiven() throws Exception {
    driveRoot("*:/spaces/team");

    // granted to everyone and given: not listed
    ExtendedNode everyoneOnlyGiven = node("everyoneOnlyGiven", DRIVE_ROOT + "/a.pdf", "nt:file", "owner");
    accessList(everyoneOnlyGiven, "manager:/spaces/team", "owner", "any");

    // granted to everyone but not given: listed
    ExtendedNode everyoneOnlyNotGiven = node("everyoneOnlyNotGiven", DRIVE_ROOT + "/b.pdf", "nt:file", "owner");
    accessList(everyoneOnlyNotGiven, "manager:/spaces/team", "any");

    // granted to everyone and paul, given: paul keeps it listed
    ExtendedNode everyoneAndPaulGiven = node("everyoneAndPaulGiven", DRIVE_ROOT + "/c.pdf", "nt:file", "owner");
    accessList(everyoneAndPaulGiven, "any", "paul");

    // a folder granted to everyone, given: not listed
    ExtendedNode everyoneFolderGiven = node("everyoneFolderGiven", DRIVE_ROOT + "/folder", "nt:folder", "owner");
    accessList(everyoneFolderGiven, "*:/spaces/team", "any");

    queryResults.put(String.format(LIST_QUERY, DRIVE_ROOT),
                     List.of(everyoneOnlyGiven, everyoneOnlyNotGiven, everyoneAndPaulGiven, everyoneFolderGiven));

    trashHome();

    // granted to everyone in the trash and in the quarantine, given: not listed
    ExtendedNode trashedEveryoneOnlyGiven = node("trashedGiven", TRASH_HOME + "/d.pdf", "nt:file", "owner");
    accessList(trashedEveryoneOnlyGiven, "any");
    when(guard.getDocumentSpace(trashedEveryoneOnlyGiven)).thenReturn(space);
    queryResults.put(String.format(LIST_QUERY, TRASH_HOME), List.of(trashedEveryoneOnlyGiven));

    ExtendedNode quarantinedEveryoneOnlyGiven = node("quarantinedGiven", "/Quarantine/e.pdf", "nt:file", "owner");
    accessList(quarantinedEveryoneOnlyGiven, "any");
    when(guard.getDocumentSpace(quarantinedEveryoneOnlyGiven)).thenReturn(space);
    queryResults.put(String.format(LIST_QUERY, "/Quarantine"), List.of(quarantinedEveryoneOnlyGiven));

    List<ExposedDocument> documents =
                                    storage.getSharedOutsideDocuments(space,
                                                                      Set.of("mary", "root")::contains,
                                                                      Set.of("everyoneOnlyGiven",
                                                                             "everyoneAndPaulGiven",
                                                                             "everyoneFolderGiven",
                                                                             "trashedGiven",
                                                                             "quarantinedGiven"));

    assertEquals(List.of("everyoneOnlyNotGiven", "everyoneAndPaulGiven"),
                 documents.stream().map(ExposedDocument::id).toList());
  }

  /**
   * The drive root is stubbed but createQuery throws, so the check is that a RepositoryException
   * during listing comes out as IllegalStateException.
   */
  @Test
  void sharedOutsideFailsWhenTheDocumentsCannotBeRead() throws Exception {
    driveRoot("*:/spaces/team");
    // This later stubbing replaces the answer set in setUp for every statement.
    when(queryManager.createQuery(anyString(), anyString())).thenThrow(new RepositoryException("down"));

    assertThrows(IllegalStateException.class,
                 () -> storage.getSharedOutsideDocuments(space, Set.of("mary", "root")::contains, Set.of()));
  }

  /**
   * Results keep the order of the given identifiers, b before a, not path order. The filtering is
   * checked case by case: an ItemNotFoundException on lookup skips the identifier; otherSpace or a
   * null owning space drops it; a trashed node whose guard space is this space is kept.
   */
  @Test
  void spaceDocumentsKeepsTheExistingDocumentsOfTheSpaceInOrder() throws Exception {
    ExtendedNode first = node("b", DRIVE_ROOT + "/b.pdf", "nt:file", "owner");
    when(guard.getDocumentSpace(first)).thenReturn(space);

    // a deleted document: its identifier can no longer be read and it is skipped
    when(session.getNodeByIdentifier("gone")).thenThrow(new ItemNotFoundException("gone"));

    // a document of another space
    ExtendedNode otherSpaceDocument = node("other", "/Groups/spaces/other/Documents/c.pdf", "nt:file", "owner");
    when(guard.getDocumentSpace(otherSpaceDocument)).thenReturn(otherSpace);

    // a document outside of a group
    ExtendedNode personalDocument = node("personal", "/Users/u___/user/Private/d.pdf", "nt:file", "user");
    when(guard.getDocumentSpace(personalDocument)).thenReturn(null);

    // a trashed document of the space
    ExtendedNode second = node("a", "/Trash/a.pdf", "nt:file", "owner");
    when(guard.getDocumentSpace(second)).thenReturn(space);

    List<ExposedDocument> documents =
                                    storage.getSpaceDocuments(space, List.of("b", "gone", "other", "a", "personal"));

    assertEquals(List.of("b", "a"), documents.stream().map(ExposedDocument::id).toList());
  }

  /**
   * When the guard throws ItemNotFoundException, a node is placed by its own path. DRIVE_ROOT +
   * "/folder/shortcut" lies under the drive root and stays. The other space's drive does not.
   * "/Groups/spaces/team/DocumentsArchive/shortcut" also fails, although it starts with the
   * DRIVE_ROOT text, so the match must stop at a path separator.
   */
  @Test
  void aShortcutOrAVersionWhoseSourceIsGoneIsPlacedByItsOwnPath() throws Exception {
    // a dead shortcut that sits under a path of the space stays in it
    ExtendedNode deadShortcutHere = node("deadHere", DRIVE_ROOT + "/folder/shortcut", "exo:symlink", "owner");
    when(guard.getDocumentSpace(deadShortcutHere)).thenThrow(new ItemNotFoundException("target gone"));

    // the same dead shortcut, but outside of any drive of the space
    ExtendedNode deadShortcutElsewhere = node("deadElsewhere", "/Groups/spaces/other/Documents/shortcut", "exo:symlink", "owner");
    when(guard.getDocumentSpace(deadShortcutElsewhere)).thenThrow(new ItemNotFoundException("target gone"));

    // path boundaries: a sibling drive of the space, starting with the drive's name
    ExtendedNode siblingDrive = node("sibling", "/Groups/spaces/team/DocumentsArchive/shortcut", "exo:symlink", "owner");
    when(guard.getDocumentSpace(siblingDrive)).thenThrow(new ItemNotFoundException("target gone"));

    // a version whose document is gone is not listed
    ExtendedNode orphanVersion = node("version", "/jcr:system/jcr:versionStorage/a/1/jcr:frozenNode", "nt:frozenNode", "owner");
    when(guard.getDocumentSpace(orphanVersion)).thenThrow(new ItemNotFoundException("document gone"));
    Property frozenPrimaryType = mock(Property.class);
    when(frozenPrimaryType.getString()).thenReturn("nt:file");
    when(orphanVersion.getProperty("jcr:frozenPrimaryType")).thenReturn(frozenPrimaryType);

    ExtendedNode live = node("live", DRIVE_ROOT + "/live.pdf", "nt:file", "owner");
    when(guard.getDocumentSpace(live)).thenReturn(space);

    List<ExposedDocument> documents =
                                    storage.getSpaceDocuments(space,
                                                              List.of("deadHere", "deadElsewhere", "sibling", "version", "live"));

    assertEquals(List.of("deadHere", "live"), documents.stream().map(ExposedDocument::id).toList());

    // only the dead shortcut of the space is prepared for removal
    assertNotNull(storage.prepareLinkRemoval(space, "deadHere", false));
    assertNull(storage.prepareLinkRemoval(space, "deadElsewhere", false));
  }

  /**
   * ItemNotFoundException is a subclass of RepositoryException in JCR, so the storage must tell
   * the missing-source case apart from other failures. Both methods must wrap the others as
   * IllegalStateException.
   */
  @Test
  void aReadErrorOtherThanAMissingSourceStillFails() throws Exception {
    // any read error other than a missing source fails
    ExtendedNode unreadable = node("unreadable", DRIVE_ROOT + "/unreadable.pdf", "nt:file", "owner");
    when(guard.getDocumentSpace(unreadable)).thenThrow(new RepositoryException("repository down"));

    assertThrows(IllegalStateException.class, () -> storage.getSpaceDocuments(space, List.of("unreadable")));
    assertThrows(IllegalStateException.class, () -> storage.prepareLinkRemoval(space, "unreadable", true));
  }

  /**
   * In contrast to the ItemNotFoundException skip in the ordering test, any other
   * RepositoryException from the lookup fails the whole call.
   */
  @Test
  void spaceDocumentsFailsWhenADocumentCannotBeRead() throws Exception {
    when(session.getNodeByIdentifier("broken")).thenThrow(new RepositoryException("broken"));

    assertThrows(IllegalStateException.class, () -> storage.getSpaceDocuments(space, List.of("broken")));
  }

  /**
   * With true the document's "any" entry is removed and the node saved, in that order. The
   * returned document carries the owner. The node helper reports the node as checked out, so no
   * checkout is expected, and the ACL is changed only through removePermission.
   */
  @Test
  void linkRemovalTakesEveryoneOffOnATurnOn() throws Exception {
    ExtendedNode document = node("doc", DRIVE_ROOT + "/doc.pdf", "nt:file", "owner");
    when(guard.getDocumentSpace(document)).thenReturn(space);
    accessList(document, "owner", "any", "*:/spaces/team");

    ExposedDocument prepared = storage.prepareLinkRemoval(space, "doc", true);

    assertEquals("owner", prepared.owner());

    InOrder order = inOrder(document);
    order.verify(document).removePermission("any");
    order.verify(document).save();

    // only the everyone entry is removed
    verify(document, never()).removePermission("owner");
    verify(document, never()).checkout();
    verify(document, never()).clearACL();

    // the permissions property is not written directly
    assertTrue(mockingDetails(document).getInvocations()
                                       .stream()
                                       .noneMatch(call -> "setProperty".equals(call.getMethod().getName())
                                                          && "exo:permissions".equals(call.getArguments()[0])));
  }

  /**
   * Overrides the helper's checked-out answer to false, so checkout must come before
   * removePermission and save.
   */
  @Test
  void linkRemovalChecksOutACheckedInDocumentBeforeTakingEveryoneOff() throws Exception {
    ExtendedNode document = node("doc", DRIVE_ROOT + "/doc.pdf", "nt:file", "owner");
    when(guard.getDocumentSpace(document)).thenReturn(space);
    // a checked in document is checked out before its permissions change
    when(document.isCheckedOut()).thenReturn(false);

    accessList(document, "owner", "any");

    storage.prepareLinkRemoval(space, "doc", true);

    InOrder order = inOrder(document);
    order.verify(document).checkout();
    order.verify(document).removePermission("any");
    order.verify(document).save();
  }

  /**
   * With false, the everyone entry stays and nothing is saved, yet the document is still returned.
   */
  @Test
  void linkRemovalLeavesEveryoneOnATurnOff() throws Exception {
    ExtendedNode document = node("doc", DRIVE_ROOT + "/doc.pdf", "nt:file", "owner");
    when(guard.getDocumentSpace(document)).thenReturn(space);
    accessList(document, "owner", "any");

    assertNotNull(storage.prepareLinkRemoval(space, "doc", false));

    verify(document, never()).removePermission(anyString());
    verify(document, never()).save();
  }

  /**
   * Inheriting gets Mockito's default empty map as access list and restricted has no "any" entry;
   * neither gets a write, and both are still returned.
   */
  @Test
  void linkRemovalWritesNothingOnADocumentWithoutEveryone() throws Exception {
    ExtendedNode inheriting = node("inheriting", DRIVE_ROOT + "/inheriting.pdf", "nt:file", "owner");
    when(guard.getDocumentSpace(inheriting)).thenReturn(space);

    // a document with entries of its own but no everyone entry
    ExtendedNode restricted = node("restricted", DRIVE_ROOT + "/restricted.pdf", "nt:file", "owner");
    when(guard.getDocumentSpace(restricted)).thenReturn(space);
    accessList(restricted, "owner", "paul");

    assertNotNull(storage.prepareLinkRemoval(space, "inheriting", true));
    assertNotNull(storage.prepareLinkRemoval(space, "restricted", true));

    verify(inheriting, never()).removePermission(anyString());
    verify(inheriting, never()).save();
    verify(restricted, never()).removePermission(anyString());
    verify(restricted, never()).save();
  }

  /**
   * The guard places the document in otherSpace, so the call returns null and leaves the "any"
   * entry untouched.
   */
  @Test
  void linkRemovalChangesNothingOnADocumentMovedOutOfTheSpace() throws Exception {
    ExtendedNode document = node("doc", "/Groups/spaces/other/Documents/doc.pdf", "nt:file", "owner");
    when(guard.getDocumentSpace(document)).thenReturn(otherSpace);
    accessList(document, "owner", "any");

    // a document now in another space is left alone
    assertNull(storage.prepareLinkRemoval(space, "doc", true));

    verify(document, never()).removePermission(anyString());
    verify(document, never()).save();
  }

  /**
   * A missing document yields null rather than an exception.
   */
  @Test
  void linkRemovalChangesNothingOnADocumentGone() throws Exception {
    when(session.getNodeByIdentifier("gone")).thenThrow(new ItemNotFoundException("gone"));

    assertNull(storage.prepareLinkRemoval(space, "gone", true));
  }

  /**
   * The guard throws before any write, so the "any" entry on the document must survive the
   * failure.
   */
  @Test
  void linkRemovalFailsWhenTheDocumentCannotBeRead() throws Exception {
    ExtendedNode document = node("doc", DRIVE_ROOT + "/doc.pdf", "nt:file", "owner");
    accessList(document, "owner", "any");
    when(guard.getDocumentSpace(document)).thenThrow(new RepositoryException("unreadable"));

    // a document that cannot be read fails without any write
    assertThrows(IllegalStateException.class, () -> storage.prepareLinkRemoval(space, "doc", true));
    verify(document, never()).removePermission(anyString());
    verify(document, never()).save();
  }

  // stubs the Drive root of the space with the given access list
  private void driveRoot(String... identities) throws Exception {
    // Only this node answers for DRIVE_ROOT; any other path gets the mock session's defaults,
    // false from itemExists and null from getItem.
    ExtendedNode driveRoot = mock(ExtendedNode.class);
    when(session.itemExists(DRIVE_ROOT)).thenReturn(true);
    when(session.getItem(DRIVE_ROOT)).thenReturn(driveRoot);
    accessList(driveRoot, identities);
  }

  /**
   * The trash storage hands back a node whose path is TRASH_HOME, the root of the trash statement
   * in queryResults.
   */
  private void trashHome() throws Exception {
    Node trashHome = mock(Node.class);
    when(trashHome.getPath()).thenReturn(TRASH_HOME);
    when(trashStorage.getTrashHomeNode()).thenReturn(trashHome);
  }

  /**
   * Each identity maps to a list holding "read"; a repeated identity adds another "read" to the
   * same key. LinkedHashMap keeps the given order. A node never passed here gets Mockito's default
   * for a Map return, an empty map.
   */
  private void accessList(Node node, String... identities) throws Exception {
    Map<String, List<String>> accessList = new LinkedHashMap<>();
    for (String identity : identities) {
      accessList.computeIfAbsent(identity, key -> new ArrayList<>()).add("read");
    }
    when(guard.getAccessList(node)).thenReturn(accessList);
  }

  /**
   * The name is the text after the last slash, e.g. "/Quarantine/infected.pdf" gives
   * "infected.pdf". Nodes start as checked out, which a test can override with a later stub, and
   * exo:owner is stubbed only for a non-null owner.
   */
  private ExtendedNode node(String id, String path, String primaryType, String owner) throws Exception {
    ExtendedNode node = mock(ExtendedNode.class);
    when(node.getIdentifier()).thenReturn(id);
    when(node.getPath()).thenReturn(path);
    when(node.getName()).thenReturn(path.substring(path.lastIndexOf('/') + 1));
    NodeType nodeType = mock(NodeType.class);
    when(nodeType.getName()).thenReturn(primaryType);
    when(node.getPrimaryNodeType()).thenReturn(nodeType);
    when(node.isCheckedOut()).thenReturn(true);

    if (owner != null) {
      Property ownerProperty = mock(Property.class);
      when(ownerProperty.getString()).thenReturn(owner);
      when(node.hasProperty("exo:owner")).thenReturn(true);
      when(node.getProperty("exo:owner")).thenReturn(ownerProperty);
    }

    // Registers the node so lookups by its identifier find it; an identifier never registered or
    // stubbed gets null from the mock session.
    when(session.getNodeByIdentifier(id)).thenReturn(node);
    return node;
  }

  /**
   * Both stubs share one Java iterator, so the NodeIterator walks the list once, and nextNode past
   * the end throws the list iterator's NoSuchElementException.
   */
  private static NodeIterator iterator(List<Node> nodes) {
    Iterator<Node> iterator = nodes.iterator();
    NodeIterator nodeIterator = mock(NodeIterator.class);
    when(nodeIterator.hasNext()).thenAnswer(invocation -> iterator.hasNext());
    when(nodeIterator.nextNode()).thenAnswer(invocation -> iterator.next());
    return nodeIterator;
  }

}
