/*
 * Unit tests pin down how DocumentTranscriptionService handles retrying a transcription, reading
 * its text, asking for chapters, and naming diarized speakers after users or guests. Mockito
 * builds the service around mocked collaborators. The helper methods at the end stub capability
 * availability, the transcription state and edit permission for one fixed document and viewer.
 * Each refusal test checks the exception type or message key, and also checks that the downstream
 * call (a listener broadcast, a chapter requester, or a stored speaker) never happened. Several
 * tests also show the order of checks, because they verify that a later lookup was never made.
 */
package org.welvelix.documents.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.documents.constant.TranscriptionStatus;
import org.welvelix.documents.model.TranscriptionState;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.Spy;
import org.mockito.junit.jupiter.MockitoExtension;

/**
 * MockitoExtension runs with strict stubs, so a stub a test never uses fails that test; this is
 * why some stubs below are marked lenient.
 */
@ExtendWith(MockitoExtension.class)
class DocumentTranscriptionServiceTest {

  private static final String DOCUMENT_ID = "doc-uuid";

  /**
   * Every stub matches only this id and DOCUMENT_ID, so a call with any other pair gets Mockito
   * defaults (null or false).
   */
  private static final long   VIEWER_ID   = 7L;

  /**
   * Only the retry broadcast uses this name, as its second argument.
   */
  private static final String VIEWER      = "john";

  @Mock
  private DocumentFileService               documentFileService;

  @Mock
  private MediaTranscriptionCapabilityRegistry capabilityRegistry;

  @Mock
  private ListenerService                   listenerService;

  /**
   * A real list wrapped as a spy and injected into the service; the chapter tests add mocks to it
   * after injection and expect the service to consult those entries.
   */
  @Spy
  private List<TranscriptChaptersRequester> chaptersRequesters = new ArrayList<>();

  /**
   * Not tied to the service directly; the tests that need it add it to chaptersRequesters.
   */
  @Mock
  private TranscriptChaptersRequester       requester;

  @Mock
  private IdentityManager                   identityManager;

  /**
   * Mockito constructs the service and fills its fields from the mocks and the spy above; one test
   * later replaces the requester list field through reflection.
   */
  @InjectMocks
  private DocumentTranscriptionService      service;

  @Test
  void retryIsRefusedWhenNoTranscriberIsInstalled() throws Exception {
    when(capabilityRegistry.isAvailable()).thenReturn(false);

    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
        () -> service.requestRetry(DOCUMENT_ID, VIEWER_ID, VIEWER));
    assertEquals("documents.transcription.unavailable", e.getMessage());
    // No document lookup at all, so availability is checked before the state or permission is
    // read.
    verifyNoInteractions(documentFileService);
    verifyNoInteractions(listenerService);
  }

  @Test
  void retryIsRefusedToAReaderWhoCannotEditTheFile() throws Exception {
    // mockState rather than mockEditorState, with permission stubbed false; a failed media file is
    // otherwise retryable, so only the permission check can cause the refusal.
    // IllegalAccessException is the checked reflection exception here, not a runtime one.
    mockState(TranscriptionState.builder().status(TranscriptionStatus.FAILED).error("provider.timeout").media(true).build());
    when(documentFileService.hasEditPermissionOnDocument(DOCUMENT_ID, VIEWER_ID)).thenReturn(false);

    assertThrows(IllegalAccessException.class,
        () -> service.requestRetry(DOCUMENT_ID, VIEWER_ID, VIEWER));
    verifyNoInteractions(listenerService);
  }

  @Test
  void retryIsRefusedForAFileThatIsNoMedia() throws Exception {
    // No status is set, only media false, so the refusal must come from the media check.
    mockEditorState(TranscriptionState.builder().media(false).build());

    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
        () -> service.requestRetry(DOCUMENT_ID, VIEWER_ID, VIEWER));
    assertEquals("documents.transcription.notMedia", e.getMessage());
    verifyNoInteractions(listenerService);
  }

  @Test
  void retryIsRefusedForATranscribedFile() throws Exception {
    mockEditorState(TranscriptionState.builder().status(TranscriptionStatus.DONE).media(true).build());

    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
        () -> service.requestRetry(DOCUMENT_ID, VIEWER_ID, VIEWER));
    assertEquals("documents.transcription.alreadyDone", e.getMessage());
    verifyNoInteractions(listenerService);
  }

  @Test
  void retryHandsAFailedFileToTheTranscriber() throws Exception {
    mockEditorState(TranscriptionState.builder()
                                      .status(TranscriptionStatus.FAILED)
                                      .error("provider.timeout")
                                      .media(true)
                                      .build());

    assertTrue(service.requestRetry(DOCUMENT_ID, VIEWER_ID, VIEWER));
    // The broadcast carries the event name, the requesting user's name and the document id, in
    // that order.
    verify(listenerService).broadcast("exo.documents.transcription.retryRequested", VIEWER, DOCUMENT_ID);
  }

  @Test
  void retryHandsAFileNeverTranscribedToTheTranscriber() throws Exception {
    // A state with no status at all counts as never transcribed and is retried just like a
    // failure.
    mockEditorState(TranscriptionState.builder().media(true).build());

    assertTrue(service.requestRetry(DOCUMENT_ID, VIEWER_ID, VIEWER));
    verify(listenerService).broadcast("exo.documents.transcription.retryRequested", VIEWER, DOCUMENT_ID);
  }

  @Test
  void retryLeavesAQueuedOrRunningTranscriptionAlone() throws Exception {
    // Both states below are stamped now, so neither counts as stale; the test expects false
    // (nothing done) rather than an exception.
    long now = System.currentTimeMillis();

    // Calling mockEditorState again replaces the earlier stubs for the same arguments.
    mockEditorState(TranscriptionState.builder().status(TranscriptionStatus.QUEUED).updated(now).media(true).build());
    assertFalse(service.requestRetry(DOCUMENT_ID, VIEWER_ID, VIEWER));

    mockEditorState(TranscriptionState.builder()
                                      .status(TranscriptionStatus.PROCESSING)
                                      .progress("3/9")
                                      .updated(now)
                                      .media(true)
                                      .build());
    assertFalse(service.requestRetry(DOCUMENT_ID, VIEWER_ID, VIEWER));

    verify(listenerService, never()).broadcast(anyString(), any(), any());
  }

  @Test
  void retryHandsAStaleRunToTheTranscriberAgain() throws Exception {
    // 3,600,000 ms is one hour; adding 1,000 ms puts the last update just past that mark. The test
    // shows that a run idle for this long is handed over again, but it does not fix the exact
    // threshold.
    long anHourAndASecondAgo = System.currentTimeMillis() - (3_600_000L + 1_000L);

    mockEditorState(TranscriptionState.builder()
                                      .status(TranscriptionStatus.PROCESSING)
                                      .updated(anHourAndASecondAgo)
                                      .media(true)
                                      .build());
    assertTrue(service.requestRetry(DOCUMENT_ID, VIEWER_ID, VIEWER));

    // A QUEUED state with no update time is also treated as stale, so it cannot block retries
    // forever.
    mockEditorState(TranscriptionState.builder().status(TranscriptionStatus.QUEUED).media(true).build());
    assertTrue(service.requestRetry(DOCUMENT_ID, VIEWER_ID, VIEWER),
               "Expected a queued state with no update time to be retried");
  }

  @Test
  void theTextIsReadOnlyOnceTranscribed() throws Exception {
    when(documentFileService.getTranscriptionState(DOCUMENT_ID, VIEWER_ID))
                                                                          .thenReturn(TranscriptionState.builder()
                                                                                                        .status(TranscriptionStatus.PROCESSING)
                                                                                                        .build());
    // While processing, getText returns null without reading the stored text.
    assertNull(service.getText(DOCUMENT_ID, VIEWER_ID));
    verify(documentFileService, never()).getAudioTranscription(anyString(), anyLong());

    when(documentFileService.getTranscriptionState(DOCUMENT_ID, VIEWER_ID))
                                                                          .thenReturn(TranscriptionState.builder()
                                                                                                        .status(TranscriptionStatus.DONE)
                                                                                                        .build());
    // Once DONE, the stored text is returned unchanged.
    when(documentFileService.getAudioTranscription(DOCUMENT_ID, VIEWER_ID)).thenReturn("hello");
    assertEquals("hello", service.getText(DOCUMENT_ID, VIEWER_ID));
  }

  @Test
  void aTranscriptReadWithNoChaptersAsksForThemAndTellsWhetherTheyAreComing() throws Exception {
    // Added to the spied list that the service holds, so the service asks this mock.
    chaptersRequesters.add(requester);
    mockState(TranscriptionState.builder()
                                .status(TranscriptionStatus.DONE)
                                .hasSegments(true)
                                .media(true)
                                .build());

    // The service's answer follows the requester's answer: true means chapters are coming, false
    // means they are not.
    when(requester.requestChapters(DOCUMENT_ID)).thenReturn(true);
    assertTrue(service.requestChapters(DOCUMENT_ID, VIEWER_ID));

    when(requester.requestChapters(DOCUMENT_ID)).thenReturn(false);
    assertFalse(service.requestChapters(DOCUMENT_ID, VIEWER_ID));
  }

  @Test
  void noChaptersAreComingWithoutAnythingToMakeThem() throws Exception {
    // The requester list is still empty here, so nothing can produce chapters and the answer is
    // false.
    mockState(TranscriptionState.builder()
                                .status(TranscriptionStatus.DONE)
                                .hasSegments(true)
                                .media(true)
                                .build());

    assertFalse(service.requestChapters(DOCUMENT_ID, VIEWER_ID));

    // The field name must match the service's private field, or getDeclaredField throws
    // NoSuchFieldException; setting it to null checks that a missing list also yields false rather
    // than an error.
    Field requesters = DocumentTranscriptionService.class.getDeclaredField("chaptersRequesters");
    requesters.setAccessible(true);
    requesters.set(service, null);
    assertFalse(service.requestChapters(DOCUMENT_ID, VIEWER_ID));
  }

  @Test
  void everyRequesterIsAskedAndOneComingIsEnough() throws Exception {
    // A second requester is created inline so the two answers can differ.
    TranscriptChaptersRequester other = mock(TranscriptChaptersRequester.class);
    chaptersRequesters.add(requester);
    chaptersRequesters.add(other);

    mockState(TranscriptionState.builder()
                                .status(TranscriptionStatus.DONE)
                                .hasSegments(true)
                                .media(true)
                                .build());
    when(requester.requestChapters(DOCUMENT_ID)).thenReturn(true);
    when(other.requestChapters(DOCUMENT_ID)).thenReturn(false);

    // One true answer is enough for true, but both verifies require every requester to be asked,
    // with no stop at the first true.
    assertTrue(service.requestChapters(DOCUMENT_ID, VIEWER_ID));
    verify(requester).requestChapters(DOCUMENT_ID);
    verify(other).requestChapters(DOCUMENT_ID);
  }

  @Test
  void noChaptersAreAskedForATranscriptThatCannotGetThem() throws Exception {
    chaptersRequesters.add(requester);

    // The transcript already has chapters, so none are requested.
    mockState(TranscriptionState.builder()
                                .status(TranscriptionStatus.DONE)
                                .hasSegments(true)
                                .hasChapters(true)
                                .media(true)
                                .build());
    assertFalse(service.requestChapters(DOCUMENT_ID, VIEWER_ID));

    // no segments to read from
    mockState(TranscriptionState.builder().status(TranscriptionStatus.DONE).media(true).build());
    assertFalse(service.requestChapters(DOCUMENT_ID, VIEWER_ID));

    // A transcript still processing is not offered to requesters either, even when it has
    // segments.
    mockState(TranscriptionState.builder()
                                .status(TranscriptionStatus.PROCESSING)
                                .hasSegments(true)
                                .media(true)
                                .build());
    assertFalse(service.requestChapters(DOCUMENT_ID, VIEWER_ID));

    // Turning the transcriber off must also keep chapters from being requested, even for a
    // transcript that could get them.
    // Lenient because the service refuses before it reads the state.
    lenient().when(documentFileService.getTranscriptionState(DOCUMENT_ID, VIEWER_ID))
             .thenReturn(TranscriptionState.builder().status(TranscriptionStatus.DONE).hasSegments(true).media(true).build());
    // The registry reports no transcriber, so the request is refused even though the state above
    // could otherwise get chapters.
    when(capabilityRegistry.isAvailable()).thenReturn(false);
    assertFalse(service.requestChapters(DOCUMENT_ID, VIEWER_ID));

    // This covers all four refusals above; the requester is never called.
    verifyNoInteractions(requester);
  }

  @Test
  void namingASpeakerIsRefusedToAUserWhoCannotEditTheFile() throws Exception {
    // A DONE transcript, so only the missing edit permission can cause the refusal.
    when(documentFileService.getTranscriptionState(DOCUMENT_ID, VIEWER_ID)).thenReturn(done());
    when(documentFileService.hasEditPermissionOnDocument(DOCUMENT_ID, VIEWER_ID)).thenReturn(false);

    assertThrows(IllegalAccessException.class,
                 () -> service.setSpeaker(DOCUMENT_ID, "9", 42L, VIEWER_ID));
    // Segments are never read, so permission is checked before the speaker list is loaded.
    verify(documentFileService, never()).getTranscriptionSegments(anyString(), anyLong());
    verify(documentFileService, never()).setTranscriptionSpeaker(anyString(), anyString(), any(), anyLong());
  }

  @Test
  void namingASpeakerOfAFileTheUserCannotSeeIsNotFound() throws Exception {
    // The state lookup throws not-found for a file the viewer cannot see.
    when(documentFileService.getTranscriptionState(DOCUMENT_ID, VIEWER_ID))
                                                                          .thenThrow(new ObjectNotFoundException(DOCUMENT_ID));

    assertThrows(ObjectNotFoundException.class,
                 () -> service.setSpeaker(DOCUMENT_ID, "1", 42L, VIEWER_ID));
    // Permission is never asked, so the state is read first and its not-found exception reaches
    // the caller unchanged.
    verify(documentFileService, never()).hasEditPermissionOnDocument(anyString(), anyLong());
  }

  @Test
  void onlyASpeakerOfADiarizedTranscriptCanBeNamed() throws Exception {
    when(documentFileService.hasEditPermissionOnDocument(DOCUMENT_ID, VIEWER_ID)).thenReturn(true);
    when(documentFileService.getTranscriptionState(DOCUMENT_ID, VIEWER_ID)).thenReturn(done());

    // SPEAKER_SEGMENTS holds speakers "1" and "2" only, so "3" is unknown.
    when(documentFileService.getTranscriptionSegments(DOCUMENT_ID, VIEWER_ID)).thenReturn(SPEAKER_SEGMENTS);
    IllegalArgumentException unknown = assertThrows(IllegalArgumentException.class,
                                                    () -> service.setSpeaker(DOCUMENT_ID, "3", 42L, VIEWER_ID));
    assertEquals("documents.transcription.speaker.unknown", unknown.getMessage());

    // a transcript without speakers has no one to name
    when(documentFileService.getTranscriptionSegments(DOCUMENT_ID, VIEWER_ID))
                                                                             .thenReturn("[{\"start\":0.0,\"end\":2.0,\"text\":\"Hello.\"}]");
    // Segments without a speaker field mean the transcript has no one to name, which gives a
    // different key from unknown.
    IllegalArgumentException noSpeakers = assertThrows(IllegalArgumentException.class,
                                                       () -> service.setSpeaker(DOCUMENT_ID, "1", 42L, VIEWER_ID));
    assertEquals("documents.transcription.speaker.noSpeakers", noSpeakers.getMessage());

    // a transcript still being written holds no final speaker to name
    lenient().when(documentFileService.getTranscriptionSegments(DOCUMENT_ID, VIEWER_ID)).thenReturn(SPEAKER_SEGMENTS);
    // The lenient stub above keeps speakers available, so only the PROCESSING status can cause
    // this refusal; it reuses the noSpeakers key.
    when(documentFileService.getTranscriptionState(DOCUMENT_ID, VIEWER_ID))
                                                                          .thenReturn(TranscriptionState.builder()
                                                                                                        .status(TranscriptionStatus.PROCESSING)
                                                                                                        .build());
    IllegalArgumentException midRun = assertThrows(IllegalArgumentException.class,
                                                   () -> service.setSpeaker(DOCUMENT_ID, "1", 42L, VIEWER_ID));
    assertEquals("documents.transcription.speaker.noSpeakers", midRun.getMessage(),
                 "Expected no naming while the transcript is being written");

    verify(documentFileService, never()).setTranscriptionSpeaker(anyString(), anyString(), any(), anyLong());
  }

  @Test
  void aSpeakerIsNamedAfterAnEnabledUserOnly() throws Exception {
    mockNameableTranscript();
    // Arguments are user, deleted, enabled: a non-user, a deleted user and a disabled user. Id 41
    // resolves to no identity at all.
    Identity aGroup = identity(false, false, true);
    Identity erased = identity(true, true, true);
    Identity suspended = identity(true, false, false);
    // Identities are looked up by the speaker's numeric id converted to a string.
    when(identityManager.getIdentity("41")).thenReturn(null);
    when(identityManager.getIdentity("43")).thenReturn(aGroup);
    when(identityManager.getIdentity("44")).thenReturn(erased);
    when(identityManager.getIdentity("45")).thenReturn(suspended);

    // Each of the four cases must give the same notAUser key.
    for (long refusedId : new long[] { 41L, 43L, 44L, 45L }) {
      IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                                                      () -> service.setSpeaker(DOCUMENT_ID, "1", refusedId, VIEWER_ID));
      assertEquals("documents.transcription.speaker.notAUser", refused.getMessage(),
                   "Expected identity " + refusedId + " refused");
    }

    verify(documentFileService, never()).setTranscriptionSpeaker(anyString(), anyString(), any(), anyLong());
  }

  @Test
  void aSpeakerIsNamedAfterAnEnabledUser_andUnnamed() throws Exception {
    mockNameableTranscript();
    Identity user = identity(true, false, true);
    // A user who is not deleted and is enabled, which is the only kind accepted.
    when(identityManager.getIdentity("42")).thenReturn(user);

    service.setSpeaker(DOCUMENT_ID, "2", 42L, VIEWER_ID);
    // A null user id clears the name; the verifies below expect the id stored as the string "42"
    // and then null.
    service.setSpeaker(DOCUMENT_ID, "2", null, VIEWER_ID);

    verify(documentFileService).setTranscriptionSpeaker(DOCUMENT_ID, "2", "42", VIEWER_ID);
    verify(documentFileService).setTranscriptionSpeaker(DOCUMENT_ID, "2", null, VIEWER_ID);
  }

  @Test
  void aSpeakerIsNamedAfterAGuest() throws Exception {
    mockNameableTranscript();
    // The two counts differ because the emoji needs a surrogate pair; a limit counted in UTF-16
    // units would reject this name, but the test expects it accepted.
    String eightyCodePoints = "é".repeat(79) + "😀"; // 80 Unicode code points, made of 81 UTF-16 units

    // Surrounding spaces are trimmed, while markup characters and non-ASCII letters are kept. The
    // verify below expects the stored value to be prefixed with "name:".
    service.setGuestSpeaker(DOCUMENT_ID, "2", "  Jean-Luc <b>=Ö  ", VIEWER_ID);
    service.setGuestSpeaker(DOCUMENT_ID, "1", eightyCodePoints, VIEWER_ID);

    verify(documentFileService).setTranscriptionSpeaker(DOCUMENT_ID, "2", "name:Jean-Luc <b>=Ö", VIEWER_ID);
    verify(documentFileService).setTranscriptionSpeaker(DOCUMENT_ID, "1", "name:" + eightyCodePoints, VIEWER_ID);
    // Guest naming never resolves an identity.
    verify(identityManager, never()).getIdentity(anyString());
  }

  @Test
  void aGuestNameIsRefusedWhenEmptyTooLongOrHoldingASeparatorOrControl() throws Exception {
    mockNameableTranscript();

    // Each entry must fail on its own: null or blank, 81 code points, the pipe separator, line and
    // paragraph separators, tab, C0 and C1 controls, DEL, zero-width or format characters standing
    // alone or reversing text, and names with no letter or digit.
    String[] rejected = new String[] {
        null, "", "   ",
        "a".repeat(81),                    // too long
        "Jean|Luc",                         // speaker separator
        "Jean\nLuc", "Jean\rLuc", "Jean\u2028Luc", "Jean\u2029Luc", "Jean\tLuc",
        "Jean\0Luc", "Jean\u007fLuc", "Jean\u0085Luc",
        "\u200b", " \u200b ",              // zero-width, alone or padding an empty name
        "Jean\u202eLuc",                   // bidirectional override
        "Jean\ufeffLuc",                   // byte order mark
        "\u200c", "\u200d\u200c",          // joiners alone
        "- .", "|",                        // punctuation only
    };
    for (String bad : rejected) {
      IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                                                      () -> service.setGuestSpeaker(DOCUMENT_ID, "1", bad, VIEWER_ID));
      // Every rejection uses the same invalidName key, so the message alone does not say which
      // rule was broken.
      assertEquals("documents.transcription.speaker.invalidName", refused.getMessage(),
                   "Expected the name '" + bad + "' refused");
    }
    // trimmed to the code-point bound
    assertEquals("a".repeat(80), DocumentTranscriptionService.toGuestName(" " + "a".repeat(80) + " "));
    // joiners inside a word and names made of letters and digits are kept
    for (String kept : new String[] { "\u0645\u06cc\u200c\u0631\u0648\u062f", "\u0915\u094d\u200d\u0937", "R2", "7" }) {
      // toGuestName is static and callable from the test package, which lets the cleaned name be
      // checked without mocks.
      assertEquals(kept, DocumentTranscriptionService.toGuestName(kept), "Expected the name '" + kept + "' accepted");
    }

    // None of the rejected names reach storage.
    verify(documentFileService, never()).setTranscriptionSpeaker(anyString(), anyString(), any(), anyLong());
  }

  @Test
  void aGuestIsNamedOnlyByAnEditorForASpeakerTheTranscriptHolds() throws Exception {
    // The state is DONE but permission is false, so the first call fails on permission; the stubs
    // are then switched to an editor and an unknown speaker.
    when(documentFileService.getTranscriptionState(DOCUMENT_ID, VIEWER_ID)).thenReturn(done());
    when(documentFileService.hasEditPermissionOnDocument(DOCUMENT_ID, VIEWER_ID)).thenReturn(false);

    assertThrows(IllegalAccessException.class,
                 () -> service.setGuestSpeaker(DOCUMENT_ID, "1", "Jean-Luc", VIEWER_ID));

    when(documentFileService.hasEditPermissionOnDocument(DOCUMENT_ID, VIEWER_ID)).thenReturn(true);
    when(documentFileService.getTranscriptionSegments(DOCUMENT_ID, VIEWER_ID)).thenReturn(SPEAKER_SEGMENTS);
    IllegalArgumentException unknown = assertThrows(IllegalArgumentException.class,
                                                    () -> service.setGuestSpeaker(DOCUMENT_ID, "3", "Jean-Luc", VIEWER_ID));
    assertEquals("documents.transcription.speaker.unknown", unknown.getMessage());

    verify(documentFileService, never()).setTranscriptionSpeaker(anyString(), anyString(), any(), anyLong());
  }

  /** Primes an editable, diarized transcript with two speakers. */
  private void mockNameableTranscript() throws Exception {
    when(documentFileService.getTranscriptionState(DOCUMENT_ID, VIEWER_ID)).thenReturn(done());
    when(documentFileService.hasEditPermissionOnDocument(DOCUMENT_ID, VIEWER_ID)).thenReturn(true);
    when(documentFileService.getTranscriptionSegments(DOCUMENT_ID, VIEWER_ID)).thenReturn(SPEAKER_SEGMENTS);
  }

  /**
   * A DONE media state with no segment or chapter flags; speaker naming reads its speakers from
   * getTranscriptionSegments instead.
   */
  private static TranscriptionState done() {
    return TranscriptionState.builder().status(TranscriptionStatus.DONE).media(true).build();
  }

  /**
   * Two JSON segments whose speaker ids are the strings "1" and "2".
   */
  private static final String SPEAKER_SEGMENTS =
      "[{\"start\":0.0,\"end\":2.0,\"text\":\"Hello.\",\"speaker\":\"1\"},"
          + "{\"start\":2.0,\"end\":3.0,\"text\":\"Yes.\",\"speaker\":\"2\"}]";

  /** A mocked identity with the given user, deleted and enabled flags. */
  private static Identity identity(boolean user, boolean deleted, boolean enabled) {
    // The flags are lenient because a refusal may happen before all three are read.
    Identity i = mock(Identity.class);
    lenient().when(i.isUser()).thenReturn(user);
    lenient().when(i.isDeleted()).thenReturn(deleted);
    lenient().when(i.isEnable()).thenReturn(enabled);
    return i;
  }

  private void mockEditorState(TranscriptionState state) throws Exception {
    mockState(state);
    // Edit permission is granted on top of the state stubbed by mockState.
    when(documentFileService.hasEditPermissionOnDocument(DOCUMENT_ID, VIEWER_ID)).thenReturn(true);
  }

  private void mockState(TranscriptionState state) throws Exception {
    // mockState always marks the transcriber available, so tests that need it unavailable must
    // stub the registry themselves.
    when(capabilityRegistry.isAvailable()).thenReturn(true);
    when(documentFileService.getTranscriptionState(DOCUMENT_ID, VIEWER_ID)).thenReturn(state);
  }
}
