/*
 * Unit tests fix how the transcription REST endpoints turn the caller and the document
 * transcription service's answers or exceptions into HTTP responses. Each test stubs the service
 * mock, calls one endpoint with a mocked servlet request whose remote user resolves to identity
 * "7", and checks status codes, fixed reason codes, no-store cache headers and the arguments
 * passed on to the service. Across the tests, ObjectNotFoundException maps to 404,
 * IllegalAccessException to 403, IllegalArgumentException to 400 with its own message, and
 * TranscriptionBusyException to 409 with a fixed code. The speaker and proposal tests also stub
 * the identity manager to show which identities are resolved, left out or never looked up.
 */
package org.welvelix.documents.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.documents.constant.TranscriptionStatus;
import org.welvelix.documents.model.TranscriptionBusyException;
import org.welvelix.documents.model.TranscriptionQuote;
import org.welvelix.documents.model.TranscriptionSpeakerProposal;
import org.welvelix.documents.model.TranscriptionState;
import org.welvelix.documents.rest.model.TranscriptionSpeakerEntity;
import org.welvelix.documents.rest.model.TranscriptionSpeakerProposalEntity;
import org.welvelix.documents.rest.model.TranscriptionSpeakersEntity;
import org.welvelix.documents.rest.model.TranscriptionStateEntity;
import org.welvelix.documents.service.DocumentTranscriptionService;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.manager.IdentityManager;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.server.ResponseStatusException;

@ExtendWith(MockitoExtension.class)
class TranscriptionRestTest {

  /**
   * Document id given to every endpoint. Every service stub and verification expects it unchanged,
   * so a mismatch would make a stub miss and return Mockito's default instead.
   */
  private static final String DOCUMENT_ID = "doc-uuid";

  /**
   * Service mock the endpoints delegate to. Unstubbed methods answer false or null, or do nothing
   * when void, and the tests rely on this, for example for the 204 answers of the speaker and
   * dismiss calls.
   */
  @Mock
  private DocumentTranscriptionService documentTranscriptionService;

  /**
   * Resolves the caller in setUp and, in the speaker tests, the identities behind speaker labels
   * and proposals.
   */
  @Mock
  private IdentityManager             identityManager;

  /**
   * Servlet request handed to each endpoint call. Only its remote user is stubbed.
   */
  @Mock
  private HttpServletRequest          request;

  /**
   * Endpoint class under test, built by Mockito with the mocks above available for injection.
   */
  @InjectMocks
  private TranscriptionRest           rest;

  /**
   * Gives every test the same caller: remote user "john", whose identity id "7" the tests expect
   * to reach the service as the long 7L.
   */
  @BeforeEach
  void setUp() {
    // Lenient because a path that returns early, such as the unavailable state, may never ask for
    // the remote user.
    lenient().when(request.getRemoteUser()).thenReturn("john");
    // Local identity mock; only its id is read.
    Identity identity = mock(Identity.class);
    lenient().when(identity.getId()).thenReturn("7");
    // Only "john" is mapped. Any other remote user would get null from the mock.
    lenient().when(identityManager.getOrCreateUserIdentity("john")).thenReturn(identity);
  }

  @Test
  void theStateSaysUnavailableAndReadsNothingWithoutATranscriber() throws Exception {
    // With no transcriber, the state answers at once: available is false and there is no status.
    when(documentTranscriptionService.isAvailable()).thenReturn(false);

    ResponseEntity<TranscriptionStateEntity> response = rest.getState(request, DOCUMENT_ID);
    TranscriptionStateEntity state = response.getBody();

    // Even this short answer carries no-store.
    assertEquals("no-store", response.getHeaders().getCacheControl());
    assertFalse(state.available());
    assertNull(state.status());
    // Shows that the availability check comes first: getState is never called, whatever the
    // arguments.
    verify(documentTranscriptionService, never()).getState(anyString(), anyLong());
  }

  /**
   * The full state is built from two service calls, the stored TranscriptionState and the retry
   * check, both asked with the same document and caller id.
   */
  @Test
  void theStateIsTheViewersReadOfTheFile() throws Exception {
    when(documentTranscriptionService.isAvailable()).thenReturn(true);
    // A FAILED state with progress "2/9" and an error code, the kind of state in which a retry
    // could be offered.
    when(documentTranscriptionService.getState(DOCUMENT_ID, 7L))
                                                                .thenReturn(TranscriptionState.builder()
                                                                                              .status(TranscriptionStatus.FAILED)
                                                                                              .progress("2/9")
                                                                                              .error("provider.timeout")
                                                                                              .language("en")
                                                                                              .durationSeconds(5400L)
                                                                                              .updated(1000L)
                                                                                              .hasSegments(true)
                                                                                              .hasChapters(true)
                                                                                              .build());
    // Third input to the answer: whether this caller may ask for a retry.
    when(documentTranscriptionService.canRequestRetry(DOCUMENT_ID, 7L)).thenReturn(true);

    ResponseEntity<TranscriptionStateEntity> response = rest.getState(request, DOCUMENT_ID);

    // Expected fields in entity order: available true, the status enum as its name "FAILED",
    // progress, error code, language, a duration of 5400 seconds, updated 1000, then three true
    // flags, which here come from hasSegments, hasChapters and the retry check.
    assertEquals(new TranscriptionStateEntity(true, "FAILED", "2/9", "provider.timeout", "en", 5400L,
                                              1000L, true, true, true),
                 response.getBody());
    assertEquals("no-store", response.getHeaders().getCacheControl(),
                 "Expected a viewer's read never to be kept by a shared cache");
  }

  @Test
  void aFileTheViewerCannotSeeAnswers404WithAFixedCode() throws Exception {
    when(documentTranscriptionService.isAvailable()).thenReturn(true);
    // The exception carries a full repository path, so the test can show that the path does not
    // leak into the reason.
    when(documentTranscriptionService.getState(DOCUMENT_ID, 7L)).thenThrow(new ObjectNotFoundException("/Groups/spaces/x/secret.mp4"));

    ResponseStatusException e = assertThrows(ResponseStatusException.class, () -> rest.getState(request, DOCUMENT_ID));
    // An unseen file answers 404 rather than 403.
    assertEquals(HttpStatus.NOT_FOUND, e.getStatusCode());
    // A fixed code, and no repository path in the answer
    assertEquals("documents.transcription.notFound", e.getReason(), "Expected no repository path in the answer");
  }

  @Test
  void aRefusedReadAnswers403WithAFixedCode() throws Exception {
    when(documentTranscriptionService.isAvailable()).thenReturn(true);
    // IllegalAccessException is a checked exception, which is why each test method declares throws
    // Exception.
    when(documentTranscriptionService.getState(DOCUMENT_ID, 7L)).thenThrow(new IllegalAccessException("john may not read /x"));

    ResponseStatusException e = assertThrows(ResponseStatusException.class, () -> rest.getState(request, DOCUMENT_ID));
    assertEquals(HttpStatus.FORBIDDEN, e.getStatusCode());
    // The exception's own message, which names the user and the path, is replaced by a fixed code.
    assertEquals("documents.transcription.forbidden", e.getReason());
  }

  @Test
  void noTranscriptYetAnswers404() throws Exception {
    // A null text from the service means there is no transcript yet. isAvailable is left unstubbed
    // in this test.
    when(documentTranscriptionService.getText(DOCUMENT_ID, 7L)).thenReturn(null);

    ResponseStatusException e = assertThrows(ResponseStatusException.class, () -> rest.getText(request, DOCUMENT_ID));
    assertEquals(HttpStatus.NOT_FOUND, e.getStatusCode());
    // This code is separate from notFound, so a client can tell a missing transcript from a file
    // it cannot see.
    assertEquals("documents.transcription.noTranscript", e.getReason());
  }

  @Test
  void aChaptersRequestAnswers202OnlyWhenTheyAreComing() throws Exception {
    // true from the service means chapters will be produced, which the endpoint answers with 202
    // Accepted.
    when(documentTranscriptionService.requestChapters(DOCUMENT_ID, 7L)).thenReturn(true);
    assertEquals(HttpStatus.ACCEPTED, rest.requestChapters(request, DOCUMENT_ID).getStatusCode());

    // Stubbing the same call again overrides the earlier answer for the calls that follow.
    when(documentTranscriptionService.requestChapters(DOCUMENT_ID, 7L)).thenReturn(false);
    // false answers 204 No Content.
    assertEquals(HttpStatus.NO_CONTENT, rest.requestChapters(request, DOCUMENT_ID).getStatusCode());
  }

  @Test
  void aChaptersRequestOnAnUnreadableFileAnswers403Or404() throws Exception {
    // An unreadable file gives the same 403 code as a state read.
    when(documentTranscriptionService.requestChapters(DOCUMENT_ID, 7L)).thenThrow(new IllegalAccessException("john may not read /x"));

    ResponseStatusException e = assertThrows(ResponseStatusException.class, () -> rest.requestChapters(request, DOCUMENT_ID));
    assertEquals(HttpStatus.FORBIDDEN, e.getStatusCode());
    assertEquals("documents.transcription.forbidden", e.getReason());

    // The doThrow form is needed here. The call is already stubbed to throw, so
    // when(requestChapters(...)) would raise the IllegalAccessException while stubbing.
    doThrow(new ObjectNotFoundException("/Groups/spaces/x/secret.mp4")).when(documentTranscriptionService)
                                                                        .requestChapters(DOCUMENT_ID, 7L);
    e = assertThrows(ResponseStatusException.class, () -> rest.requestChapters(request, DOCUMENT_ID));
    assertEquals(HttpStatus.NOT_FOUND, e.getStatusCode());
    // The repository path in the exception is again replaced by the fixed notFound code.
    assertEquals("documents.transcription.notFound", e.getReason());
  }

  @Test
  void theNamedSpeakersComeWithTheirPerson_andWhetherTheCallerMayNameThem() throws Exception {
    // Labels in sorted order
    TreeMap<String, String> labels = new TreeMap<>(Map.of("1", "42", "2", "43", "3", "name:Jean-Luc <b>"));
    // Map from label to either an identity id or a "name:" guest entry. Label "2" points to an
    // identity that turns out to be deleted.
    when(documentTranscriptionService.getSpeakers(DOCUMENT_ID, 7L)).thenReturn(labels);
    // canNameSpeakers feeds the canEdit flag of the answer.
    when(documentTranscriptionService.canNameSpeakers(DOCUMENT_ID, 7L)).thenReturn(true);
    // Only the members the answer reads are stubbed: remote id, full name and avatar URL.
    Identity julien = mock(Identity.class);
    Profile profile = mock(Profile.class);
    when(julien.getRemoteId()).thenReturn("julien");
    when(julien.getProfile()).thenReturn(profile);
    when(profile.getFullName()).thenReturn("Julien Dupont");
    when(profile.getAvatarUrl()).thenReturn("/avatar/julien");

    // A deleted identity: left out of the answer
    Identity deleted = mock(Identity.class);
    when(deleted.isDeleted()).thenReturn(true);
    // Never reached for a deleted identity
    lenient().when(deleted.getProfile()).thenReturn(profile);

    // Identities are looked up by the string ids stored in the label map.
    when(identityManager.getIdentity("42")).thenReturn(julien);
    when(identityManager.getIdentity("43")).thenReturn(deleted);

    ResponseEntity<TranscriptionSpeakersEntity> answer = rest.getSpeakers(request, DOCUMENT_ID);

    // The speaker list is per viewer too, so a shared cache must not keep it.
    assertEquals("no-store", answer.getHeaders().getCacheControl());
    assertTrue(answer.getBody().canEdit());
    // Label "2" is left out because its identity is deleted, and the others keep the map's sorted
    // order, "1" then "3". The person's id "42" is the value from the map. The last field is false
    // for a known person and true for the guest.
    assertEquals(List.of(new TranscriptionSpeakerEntity("1",
                                                        "42",
                                                        "julien",
                                                        "Julien Dupont",
                                                        "/avatar/julien",
                                                        false),
                         // A guest name, shown as written and never looked up
                         new TranscriptionSpeakerEntity("3", null, null, "Jean-Luc <b>", null, true)),
                 answer.getBody().speakers());
    verify(identityManager, never()).getIdentity("name:Jean-Luc <b>");
  }

  @Test
  void namingASpeakerAnswersItsStatus() throws Exception {
    // The last two arguments are the identity id and the guest name. Giving only the id sends the
    // call to setSpeaker.
    assertEquals(HttpStatus.NO_CONTENT, rest.setSpeaker(request, DOCUMENT_ID, "1", 42L, null).getStatusCode());
    // The caller id 7 comes last, after the label and the chosen identity.
    verify(documentTranscriptionService).setSpeaker(DOCUMENT_ID, "1", 42L, 7L);

    // Unsetting reuses setSpeaker with a null identity instead of a separate service method.
    assertEquals(HttpStatus.NO_CONTENT, rest.unsetSpeaker(request, DOCUMENT_ID, "1").getStatusCode());
    verify(documentTranscriptionService).setSpeaker(DOCUMENT_ID, "1", null, 7L);

    // Each failure is stubbed on its own label ("9", "3", "2"), so the stubs do not override one
    // another or the successful call on "1".
    doThrow(new IllegalArgumentException("documents.transcription.speaker.unknown")).when(documentTranscriptionService)
                                                                                    .setSpeaker(DOCUMENT_ID, "9", 42L, 7L);
    ResponseStatusException refused = assertThrows(ResponseStatusException.class,
                                                   () -> rest.setSpeaker(request, DOCUMENT_ID, "9", 42L, null));
    assertEquals(HttpStatus.BAD_REQUEST, refused.getStatusCode());
    // The IllegalArgumentException message is passed through as the reason, so the service chooses
    // the client-facing code.
    assertEquals("documents.transcription.speaker.unknown", refused.getReason());

    doThrow(new TranscriptionBusyException("held up")).when(documentTranscriptionService).setSpeaker(DOCUMENT_ID, "3", 42L, 7L);
    ResponseStatusException busy = assertThrows(ResponseStatusException.class,
                                                () -> rest.setSpeaker(request, DOCUMENT_ID, "3", 42L, null));
    assertEquals(HttpStatus.CONFLICT, busy.getStatusCode());
    // Unlike the 400 case, the busy exception's message "held up" is replaced by a fixed code.
    assertEquals("documents.transcription.speaker.busy", busy.getReason());

    doThrow(new IllegalAccessException("john may not edit /x")).when(documentTranscriptionService)
                                                                .setSpeaker(DOCUMENT_ID, "2", 42L, 7L);
    ResponseStatusException forbidden = assertThrows(ResponseStatusException.class,
                                                     () -> rest.setSpeaker(request, DOCUMENT_ID, "2", 42L, null));
    assertEquals(HttpStatus.FORBIDDEN, forbidden.getStatusCode());
    // The message naming the user and path gives way to the fixed forbidden code.
    assertEquals("documents.transcription.forbidden", forbidden.getReason(), "Expected no repository path in the answer");
  }

  @Test
  void namingASpeakerAfterAGuestAnswers204() throws Exception {
    // A null identity with a name sends the call to setGuestSpeaker. The name keeps its
    // surrounding spaces, so the endpoint does no trimming.
    assertEquals(HttpStatus.NO_CONTENT, rest.setSpeaker(request, DOCUMENT_ID, "2", null, " Jean-Luc ").getStatusCode());
    verify(documentTranscriptionService).setGuestSpeaker(DOCUMENT_ID, "2", " Jean-Luc ", 7L);
    // any() also matches a null identity, so any setSpeaker call at all would fail this check.
    verify(documentTranscriptionService, never()).setSpeaker(anyString(), anyString(), any(), anyLong());

    // A rejection from the service becomes 400 with the service's message, as for an unknown
    // label.
    doThrow(new IllegalArgumentException("documents.transcription.speaker.invalidName")).when(documentTranscriptionService)
                                                                                        .setGuestSpeaker(DOCUMENT_ID, "2", "a|b", 7L);
    ResponseStatusException refused = assertThrows(ResponseStatusException.class,
                                                   () -> rest.setSpeaker(request, DOCUMENT_ID, "2", null, "a|b"));
    assertEquals(HttpStatus.BAD_REQUEST, refused.getStatusCode());
    assertEquals("documents.transcription.speaker.invalidName", refused.getReason());
  }

  @Test
  void namingASpeakerTakesExactlyOneOfAPersonAndAGuestName() throws Exception {
    // Both a person and a name, then neither
    for (Object[] params : new Object[][] { {42L, "Jean-Luc"}, {null, null} }) {
      // Both combinations are refused: a person and a name together, and neither one.
      ResponseStatusException refused = assertThrows(ResponseStatusException.class,
                                                     () -> rest.setSpeaker(request,
                                                                           DOCUMENT_ID,
                                                                           "1",
                                                                           (Long) params[0],
                                                                           (String) params[1]));
      assertEquals(HttpStatus.BAD_REQUEST, refused.getStatusCode());
      // A fixed code that names the rule, the same for both combinations.
      assertEquals("documents.transcription.speaker.identityOrName", refused.getReason());
    }
    // Neither service method runs for these inputs, so the endpoint enforces the one-of rule
    // itself.
    verify(documentTranscriptionService, never()).setSpeaker(anyString(), anyString(), any(), anyLong());
    verify(documentTranscriptionService, never()).setGuestSpeaker(anyString(), anyString(), any(), anyLong());
  }

  @Test
  void theChaptersOfAnUnseenFileAnswer404() throws Exception {
    // The chapters read maps a not-found file the same way as the state read.
    when(documentTranscriptionService.getChapters(DOCUMENT_ID, 7L))
                                                                   .thenThrow(new ObjectNotFoundException("/Groups/spaces/x/secret.mp4"));

    ResponseStatusException e = assertThrows(ResponseStatusException.class, () -> rest.getChapters(request, DOCUMENT_ID));
    assertEquals(HttpStatus.NOT_FOUND, e.getStatusCode());
    assertEquals("documents.transcription.notFound", e.getReason());
  }

  @Test
  void aRetryIsAccepted() throws Exception {
    // The retry call takes both the caller's id and the remote user name.
    when(documentTranscriptionService.requestRetry(DOCUMENT_ID, 7L, "john")).thenReturn(true);

    assertEquals(HttpStatus.ACCEPTED, rest.retry(request, DOCUMENT_ID).getStatusCode());
  }

  @Test
  void aRetryAlreadyInProgressIsAcceptedToo() throws Exception {
    // false here means a retry is already under way.
    when(documentTranscriptionService.requestRetry(DOCUMENT_ID, 7L, "john")).thenReturn(false);

    // Still 202, so the client gets the same answer whether or not its request started a new
    // retry.
    assertEquals(HttpStatus.ACCEPTED, rest.retry(request, DOCUMENT_ID).getStatusCode());
  }

  @Test
  void aRefusedRetryAnswers400WithItsMessageCode() throws Exception {
    // The message of the refusal is itself a message code.
    when(documentTranscriptionService.requestRetry(DOCUMENT_ID, 7L, "john")).thenThrow(new IllegalArgumentException("documents.transcription.alreadyDone"));

    ResponseStatusException e = assertThrows(ResponseStatusException.class, () -> rest.retry(request, DOCUMENT_ID));
    assertEquals(HttpStatus.BAD_REQUEST, e.getStatusCode());
    // The code reaches the client unchanged as the reason.
    assertTrue(e.getReason().equals("documents.transcription.alreadyDone"));
  }

  @Test
  void theTranscriptAndItsSegmentsAreNeverKeptByASharedCache() throws Exception {
    when(documentTranscriptionService.getText(DOCUMENT_ID, 7L)).thenReturn("hello");
    // Segments come from the service as a string, here an empty JSON array.
    when(documentTranscriptionService.getSegments(DOCUMENT_ID, 7L)).thenReturn("[]");

    ResponseEntity<String> text = rest.getText(request, DOCUMENT_ID);
    ResponseEntity<String> segments = rest.getSegments(request, DOCUMENT_ID);

    // The body is the service's text as is.
    assertEquals("hello", text.getBody());
    assertEquals("no-store", text.getHeaders().getCacheControl());
    assertEquals("[]", segments.getBody());
    // Both the transcript and its segments carry no-store.
    assertEquals("no-store", segments.getHeaders().getCacheControl());
  }

  @Test
  void theChaptersAreTheViewersReadAndNoneAnswers404() throws Exception {
    // The chapters body is the service's JSON string as is.
    when(documentTranscriptionService.getChapters(DOCUMENT_ID, 7L)).thenReturn("[{\"title\":\"Welcome\"}]");

    ResponseEntity<String> chapters = rest.getChapters(request, DOCUMENT_ID);
    assertEquals("[{\"title\":\"Welcome\"}]", chapters.getBody());
    // Chapters are per viewer as well, hence no-store.
    assertEquals("no-store", chapters.getHeaders().getCacheControl());

    // No chapters
    when(documentTranscriptionService.getChapters(DOCUMENT_ID, 7L)).thenReturn(null);
    // A null chapters answer is 404 with its own code, distinct from an unseen file.
    ResponseStatusException e = assertThrows(ResponseStatusException.class, () -> rest.getChapters(request, DOCUMENT_ID));
    assertEquals(HttpStatus.NOT_FOUND, e.getStatusCode());
    assertEquals("documents.transcription.noChapters", e.getReason());

    // The plain when form works again here: the current stub returns null, so calling it while
    // stubbing does not throw.
    when(documentTranscriptionService.getChapters(DOCUMENT_ID, 7L)).thenThrow(new IllegalAccessException("john may not read /x"));
    e = assertThrows(ResponseStatusException.class, () -> rest.getChapters(request, DOCUMENT_ID));
    assertEquals(HttpStatus.FORBIDDEN, e.getStatusCode());
    // Forbidden maps to the same fixed code as for the other reads.
    assertEquals("documents.transcription.forbidden", e.getReason());
  }

  @Test
  void theSpeakerProposalsComeWithTheirPerson_andAreForEditorsOnly() throws Exception {
    // Quotes are passed through: this same list is expected in the entity for proposal "2".
    List<TranscriptionQuote> quotes = List.of(new TranscriptionQuote(4.0, "1", "Merci Julien."));
    // Five proposals built to test filtering: "3" names deleted identity 43, "4" the disabled
    // identity 44 with both flags false, "5" the same disabled identity with both flags true, and
    // "6" valid identity 42 with empty quotes and a trailing id 43.
    when(documentTranscriptionService.getSpeakerProposals(DOCUMENT_ID, 7L)).thenReturn(List.of(new TranscriptionSpeakerProposal("2",
                                                                                                                                 42L,
                                                                                                                                 false,
                                                                                                                                 false,
                                                                                                                                 quotes,
                                                                                                                                 "1",
                                                                                                                                 41L),
                                                                                               new TranscriptionSpeakerProposal("3",
                                                                                                                                43L,
                                                                                                                                false,
                                                                                                                                false,
                                                                                                                                List.of(),
                                                                                                                                null,
                                                                                                                                null),
                                                                                               new TranscriptionSpeakerProposal("4",
                                                                                                                                44L,
                                                                                                                                false,
                                                                                                                                false,
                                                                                                                                List.of(),
                                                                                                                                null,
                                                                                                                                null),
                                                                                               new TranscriptionSpeakerProposal("5",
                                                                                                                                44L,
                                                                                                                                true,
                                                                                                                                true,
                                                                                                                                List.of(),
                                                                                                                                null,
                                                                                                                                null),
                                                                                               new TranscriptionSpeakerProposal("6",
                                                                                                                                42L,
                                                                                                                                false,
                                                                                                                                false,
                                                                                                                                List.of(),
                                                                                                                                "1",
                                                                                                                                43L)));
    // Three identities standing for a valid, a deleted and a disabled person.
    Identity julien = mock(Identity.class), deleted = mock(Identity.class), disabled = mock(Identity.class);
    Profile profile = mock(Profile.class);
    when(julien.getId()).thenReturn("42");
    // isEnable is what separates julien from the disabled identity.
    when(julien.isEnable()).thenReturn(true);
    when(julien.getRemoteId()).thenReturn("julien");
    when(julien.getProfile()).thenReturn(profile);
    when(profile.getFullName()).thenReturn("Julien Dupont");
    when(profile.getAvatarUrl()).thenReturn("/avatar/julien");
    // A deleted identity
    when(deleted.isDeleted()).thenReturn(true);
    when(identityManager.getIdentity("42")).thenReturn(julien);
    when(identityManager.getIdentity("43")).thenReturn(deleted);
    // A disabled identity
    when(disabled.isEnable()).thenReturn(false);
    // The disabled identity still has an id, a remote id and a profile, and these are read when
    // its proposal is kept.
    when(disabled.getId()).thenReturn("44");
    when(disabled.getRemoteId()).thenReturn("jane");
    // This is julien's profile mock, so the kept proposal "5" shows "Julien Dupont".
    when(disabled.getProfile()).thenReturn(profile);
    when(identityManager.getIdentity("44")).thenReturn(disabled);
    // The identity whose full name is given with the first proposal
    Identity premise = mock(Identity.class);
    Profile premiseProfile = mock(Profile.class);
    // Only the full name of this identity is read. It fills the last field of proposal "2".
    when(premise.getProfile()).thenReturn(premiseProfile);
    when(premiseProfile.getFullName()).thenReturn("Benjamin Martin");
    when(identityManager.getIdentity("41")).thenReturn(premise);

    // Proposals are read for the caller id 7.
    ResponseEntity<List<TranscriptionSpeakerProposalEntity>> answer = rest.getSpeakerProposals(request, DOCUMENT_ID);

    assertEquals("no-store", answer.getHeaders().getCacheControl());
    // Only "2" and "5" remain. "3" points to a deleted identity, "4" differs from "5" only in its
    // two false flags, and "6" differs from "2" in its empty quotes and in a trailing id that
    // resolves to the deleted identity. Ids appear as strings, and the trailing id 41 of "2"
    // appears as that identity's full name.
    assertEquals(List.of(new TranscriptionSpeakerProposalEntity("2",
                                                                "42",
                                                                "julien",
                                                                "Julien Dupont",
                                                                "/avatar/julien",
                                                                false,
                                                                false,
                                                                quotes,
                                                                "1",
                                                                "Benjamin Martin"),
                         new TranscriptionSpeakerProposalEntity("5",
                                                                "44",
                                                                "jane",
                                                                "Julien Dupont",
                                                                "/avatar/julien",
                                                                true,
                                                                true,
                                                                List.of(),
                                                                null,
                                                                null)),
                 answer.getBody());

    // Editors only
    when(documentTranscriptionService.getSpeakerProposals(DOCUMENT_ID, 7L)).thenThrow(new IllegalAccessException("no"));
    // A refused read of the proposals answers 403.
    assertEquals(HttpStatus.FORBIDDEN, assertThrows(ResponseStatusException.class,
                                                    () -> rest.getSpeakerProposals(request, DOCUMENT_ID)).getStatusCode());
  }

  @Test
  void dismissingASpeakerProposalAnswersItsStatus() throws Exception {
    // Dismissing answers 204 when the service returns normally.
    assertEquals(HttpStatus.NO_CONTENT, rest.dismissSpeakerProposal(request, DOCUMENT_ID, "2").getStatusCode());
    // The proposal label and the caller id reach the service unchanged.
    verify(documentTranscriptionService).dismissSpeakerProposal(DOCUMENT_ID, "2", 7L);

    // As with naming, each outcome gets its own label so the stubs stay separate.
    doThrow(new IllegalAccessException("no")).when(documentTranscriptionService).dismissSpeakerProposal(DOCUMENT_ID, "3", 7L);
    assertEquals(HttpStatus.FORBIDDEN, assertThrows(ResponseStatusException.class,
                                                    () -> rest.dismissSpeakerProposal(request, DOCUMENT_ID, "3")).getStatusCode());

    // A missing proposal or file answers 404.
    doThrow(new ObjectNotFoundException("none")).when(documentTranscriptionService).dismissSpeakerProposal(DOCUMENT_ID, "4", 7L);
    assertEquals(HttpStatus.NOT_FOUND, assertThrows(ResponseStatusException.class,
                                                    () -> rest.dismissSpeakerProposal(request, DOCUMENT_ID, "4")).getStatusCode());

    // A busy transcription answers 409 with a fixed code
    doThrow(new TranscriptionBusyException("held up")).when(documentTranscriptionService).dismissSpeakerProposal(DOCUMENT_ID, "5", 7L);
    ResponseStatusException busy = assertThrows(ResponseStatusException.class,
                                                () -> rest.dismissSpeakerProposal(request, DOCUMENT_ID, "5"));
    assertEquals(HttpStatus.CONFLICT, busy.getStatusCode());
    // The same fixed busy code as for naming a speaker, not the exception's message.
    assertEquals("documents.transcription.speaker.busy", busy.getReason());
  }

}
