/*
 * Tests a service that reports how a space's documents are exposed outside it and removes the
 * public links to those documents. Space lookup and the manage check are Mockito mocks; the two
 * storages are hand-written fakes that hold rows in memory and record what the service reads,
 * prepares and deletes. Hook and failure fields on the fakes let a test change state or make a
 * read throw in the middle of a run. Static audit calls are caught by a static mock that is opened
 * before each test and closed after it.
 */
package org.welvelix.documents.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.nullable;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.when;
import static org.springframework.test.util.ReflectionTestUtils.setField;

import io.meeds.social.space.security.SpaceSecurityAudit;
import io.meeds.social.space.security.service.SpaceSecurityService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.documents.model.ExposedDocument;
import org.welvelix.documents.model.PublicDocumentLink;
import org.welvelix.documents.model.SpaceDocumentsExposure;
import org.welvelix.documents.storage.PublicDocumentLinkStorage;
import org.welvelix.documents.storage.SpaceDocumentsExposureStorage;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.junit.jupiter.MockitoExtension;
import org.mockito.junit.jupiter.MockitoSettings;
import org.mockito.quality.Strictness;

/**
 * Lenient strictness is needed because setUp stubs calls that some tests never reach, such as the
 * manage check in the unknown-space test. Strict stubbing would fail those tests as unnecessary
 * stubbing.
 */
@ExtendWith(MockitoExtension.class)
@MockitoSettings(strictness = Strictness.LENIENT)
class SpaceDocumentsExposureServiceImplTest {

  private static final long                 SPACE_ID       = 1L;

  private static final long                 OTHER_SPACE_ID = 2L;

  private static final String               MANAGER        = "manager";

  /**
   * This user is never stubbed as a manager, so the mocked canManageSpace returns Mockito's
   * default of false for it.
   */
  private static final String               NOBODY         = "member";

  @Mock
  private SpaceService                      spaceService;

  @Mock
  private SpaceSecurityService              spaceSecurityService;

  private Space                             space;

  private FakeLinkStorage                   linkStorage;

  private FakeExposureStorage               exposureStorage;

  private SpaceDocumentsExposureServiceImpl service;

  /**
   * This static mock stays registered on the thread until it is closed, so tearDown must close it
   * before the next test opens a new one.
   */
  private MockedStatic<SpaceSecurityAudit>  audit;

  @BeforeEach
  void setUp() {
    space = space(SPACE_ID);
    // Only SPACE_ID is stubbed, so any other id gets null from the mock; the unknown-space test
    // relies on this with id 9.
    when(spaceService.getSpaceById(SPACE_ID)).thenReturn(space);
    when(spaceSecurityService.canManageSpace(space, MANAGER)).thenReturn(true);
    linkStorage = new FakeLinkStorage();
    exposureStorage = new FakeExposureStorage();
    service = new SpaceDocumentsExposureServiceImpl();
    // The fields are injected by name through reflection. Renaming a field in the service breaks
    // these lines at run time, not at compile time.
    setField(service, "spaceService", spaceService);
    setField(service, "spaceSecurityService", spaceSecurityService);
    setField(service, "exposureStorage", exposureStorage);
    setField(service, "publicDocumentLinkStorage", linkStorage);
    // With two rows per page, three links take two reads: one after cursor 0 and one after the
    // second row's id. The mid-run deletion test checks exactly that sequence.
    service.setLinksPageSize(2);
    // While this is open, every static method of SpaceSecurityAudit is a no-op stub, and
    // audit.verify checks which calls were made.
    audit = mockStatic(SpaceSecurityAudit.class);
  }

  @AfterEach
  void tearDown() {
    audit.close();
  }

  @Test
  void aTurnOnRemovesTheSpaceLinksAndTheirEveryoneAndLogsEachOne() {
    // Only "linked" and "other" get link rows, with ids 10 and 11; "unlinked" has none, so it must
    // never be re-checked.
    var linked = exposureStorage.add("linked", "Linked", SPACE_ID, "owner1", true, false);
    var otherSpace = exposureStorage.add("other", "Other", OTHER_SPACE_ID, "owner2", true, false);
    var unlinked = exposureStorage.add("unlinked", "Unlinked", SPACE_ID, "owner3", true, false);
    var linkedRow = linkStorage.add("linked");
    var otherRow = linkStorage.add("other");

    service.removePublicLinks(space, true, MANAGER);

    // The link of this space is revoked along with its everyone access...
    assertFalse(linkStorage.has(linkedRow));
    assertFalse(linked.everyone);
    // ...but the link, and everyone access, of another space is left alone.
    assertTrue(linkStorage.has(otherRow));
    assertTrue(otherSpace.everyone);
    // Only the linked documents of this space are re-checked.
    assertTrue(unlinked.everyone);
    // "other" is dropped because the fake selection keeps only this space's documents, and
    // "unlinked" is never read because it has no link row.
    assertEquals(List.of("linked"), exposureStorage.prepared);
    audit.verify(() -> SpaceSecurityAudit.publicLinkRemoved(SPACE_ID, "linked", "owner1", MANAGER));
    // The wildcard matchers with times(1) prove that exactly one removal was audited in total.
    // nullable is used so that a null owner would still be counted.
    audit.verify(() -> SpaceSecurityAudit.publicLinkRemoved(anyLong(), anyString(), nullable(String.class), anyString()),
                 times(1));
  }

  @Test
  void aTurnOffRemovesTheLeftoverLinksAndKeepsEveryone() {
    var linked = exposureStorage.add("linked", "Linked", SPACE_ID, "owner1", true, false);
    var linkedRow = linkStorage.add("linked");

    // With false, the fake's prepareLinkRemoval receives removeEveryone=false and leaves the
    // everyone flag as it was.
    service.removePublicLinks(space, false, MANAGER);

    assertFalse(linkStorage.has(linkedRow));
    assertTrue(linked.everyone);
    audit.verify(() -> SpaceSecurityAudit.publicLinkRemoved(SPACE_ID, "linked", "owner1", MANAGER));
  }

  @Test
  void aDocumentMovedOutMidRunKeepsItsLinkAndItsEveryone() {
    var moved = exposureStorage.add("moved", "Moved", SPACE_ID, "owner1", true, false);
    var staying = exposureStorage.add("staying", "Staying", SPACE_ID, "owner2", true, false);
    var movedRow = linkStorage.add("moved");
    var stayingRow = linkStorage.add("staying");
    // The document is moved out of the space once the space's documents are
    // selected.
    exposureStorage.afterSelection = selected -> moved.spaceId = OTHER_SPACE_ID;

    service.removePublicLinks(space, true, MANAGER);

    // The document has left the space, its link is no longer this space's to
    // remove.
    assertTrue(linkStorage.has(movedRow));
    assertTrue(moved.everyone);
    assertFalse(linkStorage.has(stayingRow));
    assertFalse(staying.everyone);
    audit.verify(() -> SpaceSecurityAudit.publicLinkRemoved(anyLong(), eq("moved"), nullable(String.class), anyString()),
                 never());
  }

  @Test
  void aLinkDeletedByItsOwnerMidRunIsSkippedAndTheWalkReachesTheNextLink() {
    var first = exposureStorage.add("a", "A", SPACE_ID, "ownerA", true, false);
    var revokedByItsOwner = exposureStorage.add("b", "B", SPACE_ID, "ownerB", true, false);
    var next = exposureStorage.add("c", "C", SPACE_ID, "ownerC", true, false);
    var rowA = linkStorage.add("a");
    var rowB = linkStorage.add("b");
    var rowC = linkStorage.add("c");

    // The owner deletes "b" while "a" is being prepared, before "b"'s own
    // re-check: the walk must reach "c" regardless.
    exposureStorage.beforePrepare = documentId -> {
      if ("a".equals(documentId)) {
        linkStorage.rows.remove(rowB);
      }
    };

    service.removePublicLinks(space, true, MANAGER);

    assertTrue(linkStorage.rows.isEmpty());
    // The second page is read after the last id returned by the first one,
    // even though "b" was deleted meanwhile.
    assertEquals(List.of(0L, rowB), linkStorage.reads);
    assertFalse(first.everyone);
    // The link of "b" was already gone, so its everyone access is kept.
    assertTrue(revokedByItsOwner.everyone);
    assertFalse(next.everyone);
    assertFalse(exposureStorage.prepared.contains("b"));
    // The other rows are removed.
    assertTrue(linkStorage.deleted.containsAll(List.of(rowA, rowC)));
    audit.verify(() -> SpaceSecurityAudit.publicLinkRemoved(SPACE_ID, "a", "ownerA", MANAGER));
    audit.verify(() -> SpaceSecurityAudit.publicLinkRemoved(SPACE_ID, "c", "ownerC", MANAGER));
    audit.verify(() -> SpaceSecurityAudit.publicLinkRemoved(anyLong(), eq("b"), nullable(String.class), anyString()), never());
  }

  @Test
  void aReCheckWhoseReadThrowsLeavesItsLinkAsItWasAndFailsTheChange() {
    exposureStorage.add("a", "A", SPACE_ID, "ownerA", true, false);
    var unreadable = exposureStorage.add("b", "B", SPACE_ID, "ownerB", true, false);
    // The walk does not continue past a document that cannot be retrieved.
    var notReached = exposureStorage.add("c", "C", SPACE_ID, "ownerC", true, false);
    var rowA = linkStorage.add("a");
    var rowB = linkStorage.add("b");
    var rowC = linkStorage.add("c");
    // "b"'s re-check throws.
    exposureStorage.failingPrepare = "b";

    assertThrows(IllegalStateException.class, () -> service.removePublicLinks(space, true, MANAGER));

    // Links checked before the failure are removed, the others are left as
    // they were.
    assertFalse(linkStorage.has(rowA));
    assertTrue(linkStorage.has(rowB));
    assertTrue(unreadable.everyone);
    assertTrue(linkStorage.has(rowC));
    assertTrue(notReached.everyone);
  }

  @Test
  void aLinkReCheckWhoseReadThrowsLeavesItsLinkAsItWasAndFailsTheChange() {
    exposureStorage.add("a", "A", SPACE_ID, "ownerA", true, false);
    var unreadable = exposureStorage.add("b", "B", SPACE_ID, "ownerB", true, false);
    var rowA = linkStorage.add("a");
    var rowB = linkStorage.add("b");
    // Checking whether "b"'s link exists throws.
    linkStorage.failingExists = rowB;

    assertThrows(IllegalStateException.class, () -> service.removePublicLinks(space, true, MANAGER));

    assertFalse(linkStorage.has(rowA));
    assertTrue(linkStorage.has(rowB));
    assertTrue(unreadable.everyone);
    // The document of "b" is not prepared for removal.
    assertFalse(exposureStorage.prepared.contains("b"));
  }

  @Test
  void aSelectionWhoseReadThrowsFailsTheChangeBeforeAnyRemoval() {
    exposureStorage.add("a", "A", SPACE_ID, "ownerA", true, false);
    var rowA = linkStorage.add("a");
    // The selection throws before it returns anything, so the link of "a" must still be present
    // afterwards.
    exposureStorage.failingSelection = true;

    assertThrows(IllegalStateException.class, () -> service.removePublicLinks(space, true, MANAGER));

    assertTrue(linkStorage.has(rowA));
  }

  @Test
  void theSharedOutsideCountIsWhatStaysSharedOnceTheSettingIsOn() throws Exception {
    // Flags, in order: shared with others, everyone, shared with others, everyone, neither, and
    // everyone in the other space. Links go on the first, second and fifth documents and on the
    // other space's document.
    exposureStorage.add("linkedAndShared", "Linked and shared", SPACE_ID, "o", false, true);
    exposureStorage.add("everyoneAndLinked", "Everyone and linked", SPACE_ID, "o", true, false);
    exposureStorage.add("sharedFolder", "Shared folder", SPACE_ID, "o", false, true);
    exposureStorage.add("everyoneOnly", "Everyone only", SPACE_ID, "o", true, false);
    exposureStorage.add("linkedOnly", "Linked only", SPACE_ID, "o", false, false);
    exposureStorage.add("otherSpaceEveryoneAndLinked", "Other space", OTHER_SPACE_ID, "o", true, false);

    linkStorage.add("linkedAndShared");
    linkStorage.add("everyoneAndLinked");
    linkStorage.add("linkedOnly");
    linkStorage.add("otherSpaceEveryoneAndLinked");

    var before = service.getExposure(SPACE_ID, MANAGER);
    var linkedBefore = service.getPublicLinkDocuments(SPACE_ID, 0, 10, MANAGER);
    // Public links: the three linked documents of this space; the other space's link is excluded.
    // Shared outside: linkedAndShared and sharedFolder through sharing, plus everyoneOnly.
    // everyoneAndLinked is left out because its everyone access is in the ignored set.
    assertEquals(new SpaceDocumentsExposure(3, 3), before);
    assertEquals(before.publicLinks(), linkedBefore.size());
    // The everyone access of this space's linked documents is ignored...
    assertEquals(Set.of("linkedAndShared", "everyoneAndLinked", "linkedOnly"), exposureStorage.everyoneIgnored);

    // ...so the shared outside count is what stays shared once the links are
    // removed.
    service.removePublicLinks(space, true, MANAGER);
    // Calls the fake directly with no ignored ids and a membership test that always fails, to read
    // the raw state after removal. everyoneAndLinked lost its everyone flag, so the same three
    // documents remain.
    var sharedOnceOn = new HashSet<>(exposureStorage.getSharedOutsideDocuments(space,
                                                                               member -> false,
                                                                               Set.of())
                                                    .stream()
                                                    .map(ExposedDocument::id)
                                                    .toList());
    assertEquals(Set.of("linkedAndShared", "sharedFolder", "everyoneOnly"), sharedOnceOn);
    assertEquals(before.sharedOutside(), sharedOnceOn.size());
    // The first argument is the public link count, now 0 because the only link left belongs to the
    // other space.
    assertEquals(new SpaceDocumentsExposure(0, 3), service.getExposure(SPACE_ID, MANAGER));
  }

  @Test
  void theSharedOutsideCountReadsTheMembersOfTheCachedSpace() throws Exception {
    // The predicate the service hands to storage is expected to accept both members and managers
    // of the space returned by spaceService, and to reject anyone else.
    space.setMembers(new String[] { "mary" });
    space.setManagers(new String[] { "root" });
    service.getExposure(SPACE_ID, MANAGER);

    assertTrue(exposureStorage.membership.test("mary"));
    assertTrue(exposureStorage.membership.test("root"));
    assertFalse(exposureStorage.membership.test("paul"));
  }

  @Test
  void thePublicLinkListIsSortedByNameThenIdPagedAndTotalled() throws Exception {
    // The two "alpha" names differ only in case; the expected order places id-1 before id-2, and
    // both come before "beta".
    exposureStorage.add("id-3", "beta", SPACE_ID, "o", false, false);
    exposureStorage.add("id-2", "Alpha", SPACE_ID, "o", false, false);
    exposureStorage.add("id-1", "alpha", SPACE_ID, "o", false, false);
    // Not this space's document: its link must not be listed.
    exposureStorage.add("id-4", "gamma", OTHER_SPACE_ID, "o", false, false);
    linkStorage.add("id-3");
    linkStorage.add("id-2");
    linkStorage.add("id-4");
    linkStorage.add("id-1");
    // A document can own several links in the space: it must be listed once.
    linkStorage.add("id-1");

    var firstPage = service.getPublicLinkDocuments(SPACE_ID, 0, 2, MANAGER);
    var secondPage = service.getPublicLinkDocuments(SPACE_ID, 2, 2, MANAGER);
    // An offset past the end gives an empty page, but size still reports the full total of 3.
    var beyond = service.getPublicLinkDocuments(SPACE_ID, 5, 2, MANAGER);

    assertEquals(List.of("id-1", "id-2"), firstPage.documents().stream().map(ExposedDocument::id).toList());
    assertEquals(3, firstPage.size());
    assertEquals(List.of("id-3"), secondPage.documents().stream().map(ExposedDocument::id).toList());
    assertTrue(beyond.documents().isEmpty());
    assertEquals(3, beyond.size());
  }

  @Test
  void anUnknownSpaceIsNotFound() {
    // getSpaceById is unstubbed for 9, so the service gets null and must report not found.
    assertThrows(ObjectNotFoundException.class, () -> service.getExposure(9L, MANAGER));
    assertThrows(ObjectNotFoundException.class, () -> service.getPublicLinkDocuments(9L, 0, 10, MANAGER));
  }

  @Test
  void aUserWhoDoesNotManageTheSpaceIsRefusedBeforeAnyRead() {
    exposureStorage.add("linked", "Linked", SPACE_ID, "o", true, true);
    linkStorage.add("linked");

    assertThrows(IllegalAccessException.class, () -> service.getExposure(SPACE_ID, NOBODY));
    assertThrows(IllegalAccessException.class, () -> service.getPublicLinkDocuments(SPACE_ID, 0, 10, NOBODY));
    // canManageSpace is not stubbed for a null user either, so it returns false and the call is
    // refused.
    assertThrows(IllegalAccessException.class, () -> service.getExposure(SPACE_ID, null));
    // The refusal must come before either storage is read: no link page is fetched and the
    // shared-outside query is never run.
    assertTrue(linkStorage.reads.isEmpty());
    assertEquals(0, exposureStorage.sharedOutsideReads);
  }

  @Test
  void anInvalidPageIsRefusedOnceTheRightIsChecked() {
    assertThrows(IllegalArgumentException.class, () -> service.getPublicLinkDocuments(SPACE_ID, -1, 10, MANAGER));
    assertThrows(IllegalArgumentException.class, () -> service.getPublicLinkDocuments(SPACE_ID, 0, 0, MANAGER));
    // The right is checked before the page.
    assertThrows(IllegalAccessException.class, () -> service.getPublicLinkDocuments(SPACE_ID, -1, 0, NOBODY));
  }

  /**
   * The fakes parse getId() back into a long to compare it with Doc.spaceId, so ids built here
   * must stay numeric.
   */
  private static Space space(long id) {
    Space space = new Space();
    space.setId(String.valueOf(id));
    space.setGroupId("/spaces/space" + id);
    return space;
  }

  /**
   * spaceId and everyone are mutable so that a test holding the Doc returned by add can move the
   * document or see its everyone flag cleared mid-run.
   */
  private static class Doc {
    final String  id;

    final String  name;

    long          spaceId;

    final String  owner;

    boolean       everyone;

    boolean       sharedWithOthers;

    Doc(String id, String name, long spaceId, String owner, boolean everyone, boolean sharedWithOthers) {
      this.id = id;
      this.name = name;
      this.spaceId = spaceId;
      this.owner = owner;
      this.everyone = everyone;
      this.sharedWithOthers = sharedWithOthers;
    }

    /**
     * Builds a new record from the current fields on each call, so the name and owner seen by the
     * service and by the audit come from here.
     */
    ExposedDocument toExposedDocument() {
      return new ExposedDocument(id, name, "application/pdf", false, owner);
    }
  }

  /**
   * Keeps documents in insertion order and answers the three storage queries from them, recording
   * calls and arguments so tests can assert on what the service asked for.
   */
  private static class FakeExposureStorage implements SpaceDocumentsExposureStorage {
    final Map<String, Doc>            documents      = new LinkedHashMap<>();

    /**
     * Called with the requested ids after a selection result is built; a test can use it to change
     * a document once the service has already seen it.
     */
    Consumer<Collection<String>>      afterSelection = selected -> {};

    /**
     * Called with each prepared id before the failure check and the lookup, so a test can change
     * state during a re-check.
     */
    Consumer<String>                  beforePrepare  = documentId -> {};

    String                            failingPrepare;

    boolean                           failingSelection;

    int                               sharedOutsideReads;

    Predicate<String>                 membership;

    Set<String>                       everyoneIgnored;

    final List<String>                prepared       = new ArrayList<>();

    /**
     * The map is keyed by id, so adding the same id again replaces the earlier document while
     * keeping its first position.
     */
    Doc add(String id, String name, long spaceId, String owner, boolean everyone, boolean sharedWithOthers) {
      Doc document = new Doc(id, name, spaceId, owner, everyone, sharedWithOthers);
      documents.put(id, document);
      return document;
    }

    @Override
    public List<ExposedDocument> getSpaceDocuments(Space space, Collection<String> documentIds) {
      if (failingSelection) {
        throw new IllegalStateException("unreadable");
      }
      List<ExposedDocument> result = new ArrayList<>();
      for (String documentId : documentIds) {
        Doc document = documents.get(documentId);
        if (document != null && document.spaceId == Long.parseLong(space.getId())) {
          result.add(document.toExposedDocument());
        }
      }
      afterSelection.accept(documentIds);
      return result;
    }

    @Override
    public List<ExposedDocument> getSharedOutsideDocuments(Space space, Predicate<String> isMember, Set<String> everyoneIgnored) {
      sharedOutsideReads++;
      this.membership = isMember;
      this.everyoneIgnored = everyoneIgnored;
      return documents.values()
                      .stream()
                      .filter(document -> document.spaceId == Long.parseLong(space.getId()))
                      .filter(document -> document.sharedWithOthers
                                          || document.everyone && !everyoneIgnored.contains(document.id))
                      .map(Doc::toExposedDocument)
                      .toList();
    }

    @Override
    public ExposedDocument prepareLinkRemoval(Space space, String documentId, boolean removeEveryone) {
      prepared.add(documentId);
      beforePrepare.accept(documentId);
      if (documentId.equals(failingPrepare)) {
        throw new IllegalStateException("unreadable");
      }
      Doc document = documents.get(documentId);
      if (document != null && document.spaceId == Long.parseLong(space.getId())) {
        if (removeEveryone) {
          document.everyone = false;
        }
        return document.toExposedDocument();
      }
      return null;
    }
  }

  /**
   * Overrides the three paging and deletion calls of the real storage with a TreeMap keyed by row
   * id, so rows come back in ascending id order as a cursor walk expects.
   */
  private static class FakeLinkStorage extends PublicDocumentLinkStorage {
    final TreeMap<Long, String> rows   = new TreeMap<>();

    final List<Long>            reads  = new ArrayList<>();

    final List<Long>            deleted = new ArrayList<>();

    /**
     * Starts at 10 so that cursor 0 precedes every row and the default failingExists value of 0
     * matches none.
     */
    long                        nextId = 10L;

    long                        failingExists;

    /**
     * Several rows may point at the same node id, as they do in the paging test.
     */
    long add(String nodeId) {
      long id = nextId++;
      rows.put(id, nodeId);
      return id;
    }

    boolean has(long id) {
      return rows.containsKey(id);
    }

    @Override
    public List<PublicDocumentLink> getLinksAfter(long lastId, int limit) {
      reads.add(lastId);
      // tailMap with false excludes lastId itself, so each page starts strictly after the cursor,
      // even when that row has been deleted.
      return rows.tailMap(lastId, false)
                 .entrySet()
                 .stream()
                 .limit(limit)
                 .map(row -> new PublicDocumentLink(row.getKey(), row.getValue()))
                 .toList();
    }

    @Override
    public boolean linkExists(long id) {
      if (id == failingExists) {
        throw new IllegalStateException("database unreachable");
      }
      return rows.containsKey(id);
    }

    @Override
    public boolean deleteLink(long id) {
      // Returns false for a row that is already gone; only real removals are recorded in deleted.
      boolean removed = rows.remove(id) != null;
      if (removed) {
        deleted.add(id);
      }
      return removed;
    }
  }

}
