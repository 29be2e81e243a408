/*
 * Tests DocumentTranscriptionService's speaker naming against Mockito mocks of the file, identity
 * and space services. Candidates come from the first attendees plugin that answers, or else from
 * the owner, the shares and the space, capped at 50. Applying saves every suggestion first and
 * then names strong, non-elimination ones one at a time as the owner. Editors see only proposals
 * still consistent with the current speaker map, with quote indices resolved against the segments
 * JSON. The helpers at the bottom stub identities, the nameable state and the private plugin list
 * that each test relies on.
 */
package org.welvelix.documents.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.welvelix.documents.constant.TranscriptionStatus;
import org.welvelix.documents.model.DocumentAudience;
import org.welvelix.documents.model.TranscriptionBusyException;
import org.welvelix.documents.model.TranscriptionQuote;
import org.welvelix.documents.model.TranscriptionSpeakerCandidates;
import org.welvelix.documents.model.TranscriptionSpeakerProposal;
import org.welvelix.documents.model.TranscriptionSpeakerSuggestion;
import org.welvelix.documents.model.TranscriptionState;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InOrder;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

/**
 * The speakers that can be named: who amongst the document's audience is proposed, which proposals
 * are applied, what is shown to an editor, and the outcome of the dismissal.
 */
@ExtendWith(MockitoExtension.class)
class DocumentTranscriptionSpeakerProposalsTest {

  private static final String DOCUMENT_ID = "doc-uuid";

  /**
   * Kept apart from OWNER_ID so that stubs keyed on one identity never answer calls made for the
   * other.
   */
  private static final long EDITOR_ID = 7L;

  private static final long OWNER_ID = 9L;

  /**
   * Transcript version stamp passed unchanged to every save and apply call; stubs match it with
   * eq(UPDATED), so a call carrying any other value would find no stub.
   */
  private static final long UPDATED = 1700000000000L;

  /**
   * Three segments with indices 0, 1 and 2: speaker "1" at 0.0 and 4.0, speaker "2" at 2.5.
   * Suggestions cite quotes by these indices, so an index such as 9 points past the end of the
   * array.
   */
  private static final String SEGMENTS = "[{\"start\":0.0,\"end\":2.0,\"text\":\"Julien, à toi.\",\"speaker\":\"1\"},"
      + "{\"start\":2.5,\"end\":3.0,\"text\":\"Oui.\",\"speaker\":\"2\"},"
      + "{\"start\":4.0,\"end\":5.0,\"text\":\"Merci Julien.\",\"speaker\":\"1\"}]";

  @Mock
  private DocumentFileService       documentFileService;

  @Mock
  private MediaTranscriptionCapabilityRegistry capabilityRegistry;

  @Mock
  private ListenerService           listenerService;

  @Mock
  private IdentityManager           identityManager;

  @Mock
  private SpaceService              spaceService;

  @InjectMocks
  private DocumentTranscriptionService service;

  @Test
  void theCandidatesAreTheMeetingsAttendeesWhenAPluginKnowsThem() throws Exception {
    // Three plugins cover the three outcomes a lookup can have: a list, an exception and an empty
    // Optional.
    TranscriptionAttendeesPlugin knowing = mock(TranscriptionAttendeesPlugin.class);
    TranscriptionAttendeesPlugin failing = mock(TranscriptionAttendeesPlugin.class);
    TranscriptionAttendeesPlugin unaware = mock(TranscriptionAttendeesPlugin.class);
    when(knowing.getAttendees(DOCUMENT_ID)).thenReturn(Optional.of(List.of(42L, 43L, 44L)));
    when(failing.getAttendees(DOCUMENT_ID)).thenThrow(new IllegalStateException("down"));
    when(unaware.getAttendees(DOCUMENT_ID)).thenReturn(Optional.empty());
    // The knowing plugin is placed last so the test shows that a thrown exception and an empty
    // answer are both passed over rather than ending the search.
    setPlugins(failing, unaware, knowing);
    mockUser("42", true);
    mockUser("43", true);
    // Attendee 44 is looked up but disabled, so the expected list stops at 42 and 43 even though
    // the plugin returned three ids.
    mockUser("44", false); // A disabled meeting attendee

    // The leading true marks candidates that came from a meeting; in the audience-based tests
    // below it is false.
    assertEquals(new TranscriptionSpeakerCandidates(true, List.of(42L, 43L)),
                 service.getSpeakerCandidates(DOCUMENT_ID));
    // Without resolving the document's audience
    verify(documentFileService, never()).getDocumentAudience(anyString());
  }

  @Test
  void withNoMeetingTheCandidatesAreTheOwnerTheSharesAndTheSpace() throws Exception {
    // Audience is owner, shares, then space group id; "mary" is both owner and a share, and the
    // space lists her again.
    when(documentFileService.getDocumentAudience(DOCUMENT_ID))
                                                                           .thenReturn(new DocumentAudience("mary",
                                                                                                            List.of("mary",
                                                                                                                    "john"),
                                                                                                            "/spaces/team"));
    Space space = mock(Space.class);
    // Member order paul, mary, anne shows both de-duplication and order: mary keeps her place as
    // owner and is not added again.
    when(space.getMembers()).thenReturn(new String[] { "paul", "mary", "anne" });
    when(spaceService.getSpaceByGroupId("/spaces/team")).thenReturn(space);
    mockUsername("mary", "1", true);
    mockUsername("john", "2", true);
    mockUsername("paul", "3", true);
    // Expected ids 1, 2, 3 follow owner, share, space order: mary once, john, paul, with anne
    // dropped for being disabled.
    mockUsername("anne", "4", false); // Deactivated, no longer proposed

    assertEquals(new TranscriptionSpeakerCandidates(false, List.of(1L, 2L, 3L)),
                 service.getSpeakerCandidates(DOCUMENT_ID));
  }

  @Test
  void aLargeSpaceIsLeftOutOfTheCandidates() throws Exception {
    // Owner mary plus share john make 2 candidates before the space is considered.
    when(documentFileService.getDocumentAudience(DOCUMENT_ID))
                                                                           .thenReturn(new DocumentAudience("mary",
                                                                                                            List.of("john"),
                                                                                                            "/spaces/all"));
    Space space = mock(Space.class);
    // 49 members do not fit beside the owner and the share
    String[] members = new String[49];
    Arrays.fill(members, "someone");
    when(space.getMembers()).thenReturn(members);
    when(spaceService.getSpaceByGroupId("/spaces/all")).thenReturn(space);
    mockUsername("mary", "1", true);
    mockUsername("john", "2", true);
    // These stubs are lenient because skipping the space may leave its members unresolved, and
    // strict unused stubs would fail the test.
    Identity someone = mock(Identity.class);
    lenient().when(someone.getId()).thenReturn("5");
    lenient().when(identityManager.getOrCreateUserIdentity("someone")).thenReturn(someone);
    lenient().when(identityManager.getIdentity("5")).thenReturn(someone);
    lenient().when(someone.isUser()).thenReturn(true);
    lenient().when(someone.isEnable()).thenReturn(true);

    // The space is skipped, the share and the owner still are proposed
    assertEquals(new TranscriptionSpeakerCandidates(false, List.of(1L, 2L)),
                 service.getSpeakerCandidates(DOCUMENT_ID));
  }

  @Test
  void aSpaceFillingTheCandidatesExactlyIsKept() throws Exception {
    when(documentFileService.getDocumentAudience(DOCUMENT_ID))
                                                                           .thenReturn(new DocumentAudience("mary",
                                                                                                            List.of("john"),
                                                                                                            "/spaces/team"));
    Space space = mock(Space.class);
    // Sized so that owner, share and members reach exactly 50, the boundary case beside the 51 of
    // the previous test.
    String[] members = new String[48];
    List<Long> expected = new ArrayList<>(List.of(1L, 2L));
    mockUsername("mary", "1", true);
    mockUsername("john", "2", true);
    // Member i maps to id 100 + i, so the expected list ends 100 through 147 in member order.
    for (int i = 0; i < members.length; i++) {
      members[i] = "member" + i;
      mockUsername(members[i], String.valueOf(100 + i), true);
      expected.add(100L + i);
    }
    when(space.getMembers()).thenReturn(members);
    when(spaceService.getSpaceByGroupId("/spaces/team")).thenReturn(space);

    // 2 candidates + 48 members = 50, the ceiling itself
    assertEquals(new TranscriptionSpeakerCandidates(false, expected), service.getSpeakerCandidates(DOCUMENT_ID));
  }

  @Test
  void theSharesAreCutAtTheMostCandidates() throws Exception {
    // 55 shares with no owner and no space, so the cap is applied to the shares alone.
    List<String> shares = new ArrayList<>();
    List<Long> expected = new ArrayList<>();
    for (int i = 0; i < 55; i++) {
      shares.add("user" + i);
      Identity identity = mock(Identity.class);
      // Lenient because users past the fiftieth may never be resolved once the limit is reached.
      lenient().when(identity.getId()).thenReturn(String.valueOf(100 + i));
      lenient().when(identityManager.getOrCreateUserIdentity("user" + i)).thenReturn(identity);
      lenient().when(identityManager.getIdentity(String.valueOf(100 + i))).thenReturn(identity);
      lenient().when(identity.isUser()).thenReturn(true);
      lenient().when(identity.isEnable()).thenReturn(true);
      // Only user0 to user49, ids 100 to 149, are expected; the last five are cut.
      if (i < 50) {
        expected.add(100L + i);
      }
    }
    // A null owner and null space group are accepted, and only the shares feed the candidates.
    when(documentFileService.getDocumentAudience(DOCUMENT_ID)).thenReturn(new DocumentAudience(null, shares, null));

    assertEquals(new TranscriptionSpeakerCandidates(false, expected), service.getSpeakerCandidates(DOCUMENT_ID));
  }

  @Test
  void aStrongProposalNamesItsSpeakerAsTheOwner_afterAllAreKept() throws Exception {
    // DONE state, edit permission and segments are the conditions under which the owner may name
    // speakers here.
    mockNameableBy(OWNER_ID);
    mockUser("42", true);
    // Identity 43 is stubbed leniently since naming the likely suggestion may never look its
    // person up.
    Identity other = mock(Identity.class);
    lenient().when(other.isUser()).thenReturn(true);
    lenient().when(other.isEnable()).thenReturn(true);
    lenient().when(identityManager.getIdentity("43")).thenReturn(other);
    // Arguments are speaker label, identity id, strong flag, auto-applied flag and quote indices
    // into SEGMENTS.
    TranscriptionSpeakerSuggestion strong = new TranscriptionSpeakerSuggestion("1",
                                                                               42L,
                                                                               true,
                                                                               false,
                                                                               List.of(0, 2));
    TranscriptionSpeakerSuggestion likely = new TranscriptionSpeakerSuggestion("2",
                                                                               43L,
                                                                               false,
                                                                               false,
                                                                               List.of(0));
    // The save answers true for any list, meaning the transcript is still at UPDATED.
    when(documentFileService.saveTranscriptionSpeakerSuggestions(eq(DOCUMENT_ID),
                                                                 any(),
                                                                 eq(UPDATED)))
                                                                              .thenReturn(true);
    when(documentFileService.applyTranscriptionSpeakerSuggestion(DOCUMENT_ID, strong, UPDATED, OWNER_ID))
                                                                                                         .thenReturn(true);
    // Lenient true stub for the likely one, so the never() check below fails only if the service
    // actually calls it, not because an unstubbed call returned false.
    lenient().when(documentFileService.applyTranscriptionSpeakerSuggestion(DOCUMENT_ID, likely, UPDATED, OWNER_ID))
                                                                                                                   .thenReturn(true);

    List<TranscriptionSpeakerSuggestion> kept = service.applySpeakerSuggestions(DOCUMENT_ID,
                                                                                List.of(strong, likely),
                                                                                OWNER_ID,
                                                                                UPDATED);
    // Only the strong one is named, the likely one is left for an editor
    assertEquals(List.of(strong.withAutoApplied(true), likely), kept);
    // InOrder proves the full list is saved before any naming is attempted.
    InOrder order = inOrder(documentFileService);
    order.verify(documentFileService).saveTranscriptionSpeakerSuggestions(DOCUMENT_ID, List.of(strong, likely), UPDATED);
    order.verify(documentFileService).applyTranscriptionSpeakerSuggestion(DOCUMENT_ID, strong, UPDATED, OWNER_ID);
    verify(documentFileService, never()).applyTranscriptionSpeakerSuggestion(DOCUMENT_ID, likely, UPDATED, OWNER_ID);
  }

  @Test
  void proposalsForATranscriptMadeSinceAreDropped() throws Exception {
    TranscriptionSpeakerSuggestion strong = new TranscriptionSpeakerSuggestion("1",
                                                                               42L,
                                                                               true,
                                                                               false,
                                                                               List.of(0, 2));
    // The transcript has been redone since: the saving is refused
    when(documentFileService.saveTranscriptionSpeakerSuggestions(DOCUMENT_ID,
                                                                 List.of(strong),
                                                                 UPDATED)).thenReturn(false);

    // An empty list, not the input, is returned, so a caller has nothing to report for a stale
    // transcript.
    assertEquals(List.of(),
                 service.applySpeakerSuggestions(DOCUMENT_ID, List.of(strong), OWNER_ID, UPDATED));
    // Nothing is applied
    verify(documentFileService, never()).applyTranscriptionSpeakerSuggestion(anyString(),
                                                                             any(),
                                                                             anyLong(),
                                                                             anyLong());
  }

  @Test
  void aStrongProposalWaitsWhenItCannotBeApplied() throws Exception {
    TranscriptionSpeakerSuggestion strong = new TranscriptionSpeakerSuggestion("1",
                                                                               42L,
                                                                               true,
                                                                               false,
                                                                               List.of(0, 2));
    when(documentFileService.saveTranscriptionSpeakerSuggestions(DOCUMENT_ID,
                                                                 List.of(strong),
                                                                 UPDATED)).thenReturn(true);
    // The owner cannot edit the document
    when(documentFileService.getTranscriptionState(DOCUMENT_ID, OWNER_ID)).thenReturn(done());
    when(documentFileService.hasEditPermissionOnDocument(DOCUMENT_ID, OWNER_ID)).thenReturn(false);

    assertEquals(List.of(strong),
                 service.applySpeakerSuggestions(DOCUMENT_ID, List.of(strong), OWNER_ID, UPDATED));
    // Nor is the naming attempted without an owner
    assertEquals(List.of(strong),
                 service.applySpeakerSuggestions(DOCUMENT_ID, List.of(strong), null, UPDATED));
    verify(documentFileService, never()).applyTranscriptionSpeakerSuggestion(anyString(),
                                                                             any(),
                                                                             anyLong(),
                                                                             anyLong());

    // Nor when the storage gives up on its own
    mockNameableBy(OWNER_ID);
    mockUser("42", true);
    // The storage itself answering false leaves the suggestion unapplied, just like missing
    // permission.
    when(documentFileService.applyTranscriptionSpeakerSuggestion(DOCUMENT_ID, strong, UPDATED, OWNER_ID))
                                                                                                         .thenReturn(false);
    assertEquals(List.of(strong),
                 service.applySpeakerSuggestions(DOCUMENT_ID, List.of(strong), OWNER_ID, UPDATED));
  }

  @Test
  void aSpeakerThatCannotBeNamedLeavesTheNextOneNamed() throws Exception {
    // Suggestions are processed one by one, and a failure on one must not stop the rest of the
    // list.
    mockNameableBy(OWNER_ID);
    mockUser("42", true);
    mockUser("44", true);
    // An identity store briefly unreachable
    when(identityManager.getIdentity("43")).thenThrow(new RuntimeException("identity store down"));
    TranscriptionSpeakerSuggestion busy = new TranscriptionSpeakerSuggestion("1",
                                                                             42L,
                                                                             true,
                                                                             false,
                                                                             List.of(0));
    // Its person cannot be read
    TranscriptionSpeakerSuggestion unreadable = new TranscriptionSpeakerSuggestion("1",
                                                                                   43L,
                                                                                   true,
                                                                                   false,
                                                                                   List.of(0));
    TranscriptionSpeakerSuggestion next = new TranscriptionSpeakerSuggestion("2",
                                                                             44L,
                                                                             true,
                                                                             false,
                                                                             List.of(2));
    when(documentFileService.saveTranscriptionSpeakerSuggestions(eq(DOCUMENT_ID), any(), eq(UPDATED)))
                                                                                                      .thenReturn(true);
    // TranscriptionBusyException from the storage is caught per suggestion; busy is returned
    // unmarked.
    when(documentFileService.applyTranscriptionSpeakerSuggestion(DOCUMENT_ID, busy, UPDATED, OWNER_ID))
                                                                                                       .thenThrow(new TranscriptionBusyException("busy"));
    when(documentFileService.applyTranscriptionSpeakerSuggestion(DOCUMENT_ID, next, UPDATED, OWNER_ID))
                                                                                                       .thenReturn(true);

    // First run: busy fails inside apply, next is still named.
    assertEquals(List.of(busy, next.withAutoApplied(true)),
                 service.applySpeakerSuggestions(DOCUMENT_ID, List.of(busy, next), OWNER_ID, UPDATED));
    // Second run: unreadable fails before apply, next is still named.
    assertEquals(List.of(unreadable, next.withAutoApplied(true)),
                 service.applySpeakerSuggestions(DOCUMENT_ID, List.of(unreadable, next), OWNER_ID, UPDATED));
    // Proves the unreadable suggestion never reached the storage, so the identity check comes
    // before apply.
    verify(documentFileService, never()).applyTranscriptionSpeakerSuggestion(DOCUMENT_ID, unreadable, UPDATED, OWNER_ID);
  }

  @Test
  void eachProposalKeepsTheStorageAnswer_givenAfterTheOneBefore() throws Exception {
    mockNameableBy(OWNER_ID);
    mockUser("42", true);
    // Two proposals for the same person: once it is named, the storage refuses the second
    TranscriptionSpeakerSuggestion first = new TranscriptionSpeakerSuggestion("1",
                                                                              42L,
                                                                              true,
                                                                              false,
                                                                              List.of(0));
    TranscriptionSpeakerSuggestion second = new TranscriptionSpeakerSuggestion("2",
                                                                               42L,
                                                                               true,
                                                                               false,
                                                                               List.of(2));
    // Shared flag standing for the storage's state across calls: getAndSet returns false on the
    // first call and true afterwards, so the answer is true, then false.
    AtomicBoolean personNamed = new AtomicBoolean();
    when(documentFileService.saveTranscriptionSpeakerSuggestions(eq(DOCUMENT_ID), any(), eq(UPDATED)))
                                                                                                      .thenReturn(true);
    // One answer for any suggestion, so the outcome depends on call order alone: first gets true,
    // second gets false.
    when(documentFileService.applyTranscriptionSpeakerSuggestion(eq(DOCUMENT_ID), any(), eq(UPDATED), eq(OWNER_ID)))
                                                                                                                      .thenAnswer(invocation -> !personNamed.getAndSet(true));

    // Only the first is marked auto-applied, which shows each suggestion takes the answer of its
    // own apply call.
    assertEquals(List.of(first.withAutoApplied(true), second),
                 service.applySpeakerSuggestions(DOCUMENT_ID, List.of(first, second), OWNER_ID, UPDATED));
    // The second is tried only after the first
    InOrder order = inOrder(documentFileService);
    order.verify(documentFileService).applyTranscriptionSpeakerSuggestion(DOCUMENT_ID, first, UPDATED, OWNER_ID);
    order.verify(documentFileService).applyTranscriptionSpeakerSuggestion(DOCUMENT_ID, second, UPDATED, OWNER_ID);
  }

  /**
   * Elimination proposals are never auto-applied, whatever their strong flag says.
   */
  @Test
  void aProposalByEliminationIsNeverApplied() throws Exception {
    mockNameableBy(OWNER_ID);
    mockUser("42", true);
    Identity eliminatedPerson = mock(Identity.class);
    lenient().when(eliminatedPerson.getId()).thenReturn("43");
    lenient().when(eliminatedPerson.isUser()).thenReturn(true);
    lenient().when(eliminatedPerson.isEnable()).thenReturn(true);
    lenient().when(identityManager.getIdentity("43")).thenReturn(eliminatedPerson);
    // The last two arguments record the speaker and identity it was deduced from: speaker "1"
    // being 42 leaves speaker "2" as 43.
    TranscriptionSpeakerSuggestion eliminated = new TranscriptionSpeakerSuggestion("2",
                                                                                   43L,
                                                                                   true,
                                                                                   false,
                                                                                   List.of(0),
                                                                                   "1",
                                                                                   42L);
    TranscriptionSpeakerSuggestion found = new TranscriptionSpeakerSuggestion("1",
                                                                              42L,
                                                                              true,
                                                                              false,
                                                                              List.of(0, 2));
    when(documentFileService.saveTranscriptionSpeakerSuggestions(eq(DOCUMENT_ID), any(), eq(UPDATED)))
                                                                                                      .thenReturn(true);
    when(documentFileService.applyTranscriptionSpeakerSuggestion(DOCUMENT_ID, found, UPDATED, OWNER_ID))
                                                                                                         .thenReturn(true);
    // Lenient true stub so the never() check alone shows the service declined to apply it.
    lenient().when(documentFileService.applyTranscriptionSpeakerSuggestion(DOCUMENT_ID, eliminated, UPDATED, OWNER_ID))
                                                                                                                       .thenReturn(true);

    // Listed first yet skipped, while found after it is still named, so the skip does not end the
    // loop.
    assertEquals(List.of(eliminated, found.withAutoApplied(true)),
                 service.applySpeakerSuggestions(DOCUMENT_ID, List.of(eliminated, found), OWNER_ID, UPDATED));
    // The proposal by elimination is left for an editor, even though it is strong
    verify(documentFileService, never()).applyTranscriptionSpeakerSuggestion(DOCUMENT_ID, eliminated, UPDATED, OWNER_ID);
  }

  @Test
  void anEditorIsShownTheProposalsThatStillHold() throws Exception {
    when(documentFileService.hasEditPermissionOnDocument(DOCUMENT_ID, EDITOR_ID)).thenReturn(true);
    // Ten stored suggestions, each case annotated; the expected result below keeps four of them in
    // input order.
    when(documentFileService.getTranscriptionSpeakerSuggestions(DOCUMENT_ID, EDITOR_ID)).thenReturn(List.of(
        // A strong proposal already applied
        new TranscriptionSpeakerSuggestion("1", 42L, true, true, List.of(0, 2)),
        // One by elimination from the naming of speaker 1
        new TranscriptionSpeakerSuggestion("2", 43L, false, false, List.of(1, 9), "1", 42L),
        // A person already given to another speaker
        new TranscriptionSpeakerSuggestion("3", 44L, false, false, List.of(0)),
        // Speakers since named someone else
        new TranscriptionSpeakerSuggestion("4", 45L, true, true, List.of(0)),
        new TranscriptionSpeakerSuggestion("6", 47L, false, false, List.of(0)),
        // By elimination from a naming that does not hold
        new TranscriptionSpeakerSuggestion("7", 49L, false, false, List.of(), "3", 44L),
        // By elimination from another proposal
        new TranscriptionSpeakerSuggestion("8", 50L, false, false, List.of(), "9", 51L),
        // A strong one citing no quote
        new TranscriptionSpeakerSuggestion("9", 51L, true, false, List.of()),
        // By elimination from a naming that has changed
        new TranscriptionSpeakerSuggestion("10", 52L, false, false, List.of(), "1", 41L),
        // By elimination from a speaker neither named nor proposed
        new TranscriptionSpeakerSuggestion("11", 53L, false, false, List.of(), "12", 54L)));
    // Current names: speaker 1 is 42, speaker 5 is 44, speaker 4 is 46, speaker 6 is 48. Proposals
    // are checked against this map: "3" (44) is dropped since 44 is taken by speaker 5; "4" and
    // "6" are dropped since those speakers are now named 46 and 48.
    when(documentFileService.getTranscriptionSpeakers(DOCUMENT_ID, EDITOR_ID))
                                                                              .thenReturn(Map.of("1",
                                                                                                 "42",
                                                                                                 "5",
                                                                                                 "44",
                                                                                                 "4",
                                                                                                 "46",
                                                                                                 "6",
                                                                                                 "48"));
    // Quote indices are resolved against these segments; index 9 in proposal "2" has no segment.
    when(documentFileService.getTranscriptionSegments(DOCUMENT_ID, EDITOR_ID)).thenReturn(SEGMENTS);

    // Kept: "1" (named 42 as proposed), "2" (its source, speaker 1 = 42, holds), "8" (its source,
    // proposal "9" for 51, is kept) and "9". Dropped: "7", "10" and "11", whose sources no longer
    // hold or never existed.
    assertEquals(List.of(
                         new TranscriptionSpeakerProposal("1",
                                                          42L,
                                                          true,
                                                          true,
                                                          List.of(new TranscriptionQuote(0.0, "1", "Julien, à toi."),
                                                                  new TranscriptionQuote(4.0, "1", "Merci Julien.")),
                                                          null,
                                                          null),
                         // The quote out of the transcript is left out
                         new TranscriptionSpeakerProposal("2",
                                                          43L,
                                                          false,
                                                          false,
                                                          List.of(new TranscriptionQuote(2.5, "2", "Oui.")),
                                                          "1",
                                                          42L),
                         new TranscriptionSpeakerProposal("8",
                                                          50L,
                                                          false,
                                                          false,
                                                          List.of(),
                                                          "9",
                                                          51L),
                         new TranscriptionSpeakerProposal("9",
                                                          51L,
                                                          true,
                                                          false,
                                                          List.of(),
                                                          null,
                                                          null)),
                 service.getSpeakerProposals(DOCUMENT_ID, EDITOR_ID));
  }

  @Test
  void proposalsAreForEditorsOnly() throws Exception {
    // Without edit permission, both reading and dismissing must throw before touching storage.
    when(documentFileService.hasEditPermissionOnDocument(DOCUMENT_ID, EDITOR_ID)).thenReturn(false);

    assertThrows(IllegalAccessException.class,
                 () -> service.getSpeakerProposals(DOCUMENT_ID, EDITOR_ID));
    assertThrows(IllegalAccessException.class,
                 () -> service.dismissSpeakerProposal(DOCUMENT_ID, "1", EDITOR_ID));
    // Neither the suggestions are read nor any removal made when access is refused.
    verify(documentFileService, never()).getTranscriptionSpeakerSuggestions(anyString(), anyLong());
    verify(documentFileService, never()).removeTranscriptionSpeakerSuggestion(anyString(),
                                                                              anyString(),
                                                                              anyLong());

    // Re-stubbing grants permission, after which dismissal reaches the storage with the same
    // document, speaker and editor.
    when(documentFileService.hasEditPermissionOnDocument(DOCUMENT_ID, EDITOR_ID)).thenReturn(true);
    service.dismissSpeakerProposal(DOCUMENT_ID, "1", EDITOR_ID);
    verify(documentFileService).removeTranscriptionSpeakerSuggestion(DOCUMENT_ID, "1", EDITOR_ID);
  }

  /**
   * Stubs every check that naming passes for the given identity: a DONE transcript with media,
   * edit permission, and the segments text.
   */
  private void mockNameableBy(long identityId) throws Exception {
    when(documentFileService.getTranscriptionState(DOCUMENT_ID, identityId)).thenReturn(done());
    when(documentFileService.hasEditPermissionOnDocument(DOCUMENT_ID, identityId)).thenReturn(true);
    when(documentFileService.getTranscriptionSegments(DOCUMENT_ID, identityId)).thenReturn(SEGMENTS);
  }

  /**
   * Only getIdentity is stubbed strictly, so a test fails if that lookup is never made; the
   * identity's getters are lenient because each path reads only some of them.
   */
  private void mockUser(String identityId, boolean enabled) {
    Identity identity = mock(Identity.class);
    lenient().when(identity.getId()).thenReturn(identityId);
    lenient().when(identity.isUser()).thenReturn(true);
    lenient().when(identity.isEnable()).thenReturn(enabled);
    when(identityManager.getIdentity(identityId)).thenReturn(identity);
  }

  /**
   * Username resolution goes through getOrCreateUserIdentity to an identity bearing only the id;
   * the enabled state comes from the separate identity that getIdentity returns for that id.
   */
  private void mockUsername(String username, String identityId, boolean enabled) {
    Identity identity = mock(Identity.class);
    when(identity.getId()).thenReturn(identityId);
    when(identityManager.getOrCreateUserIdentity(username)).thenReturn(identity);
    mockUser(identityId, enabled);
  }

  /**
   * Overwrites the service's private attendeesPlugins field by reflection with an immutable list
   * that keeps the given order, which the plugin tests depend on.
   */
  private void setPlugins(TranscriptionAttendeesPlugin... plugins) throws Exception {
    Field field = DocumentTranscriptionService.class.getDeclaredField("attendeesPlugins");
    field.setAccessible(true);
    field.set(service, List.of(plugins));
  }

  /**
   * Finished transcript with media, the state mockNameableBy and the permission test give the
   * owner.
   */
  private static TranscriptionState done() {
    return TranscriptionState.builder().status(TranscriptionStatus.DONE).media(true).build();
  }
}
