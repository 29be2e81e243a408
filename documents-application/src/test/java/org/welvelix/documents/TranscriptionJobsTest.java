/*
 * Tests the transcription REST endpoints over HTTP through `StartedApplication.call`, and two
 * DocumentTranscriptionService calls a transcriber makes. Tests that only read use the fixed
 * sample recordings. Tests that change data load a recording of their own through
 * InitialContentLoader under a random id, so they never alter shared samples. Availability of a
 * transcriber is switched per test: `transcriberOn` builds a StandInTranscriber, and after each
 * test its id is unregistered again. Refusals are checked by status code and the `"message"` key
 * in the body.
 */
package org.welvelix.documents;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welvelix.documents.StartedApplication.bean;
import static org.welvelix.documents.StartedApplication.call;

import addons.transcription.StandInChaptersRequester;
import addons.transcription.StandInTranscriber;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.welvelix.documents.model.TranscriptionSpeakerSuggestion;
import org.welvelix.documents.service.DocumentTranscriptionService;
import org.welvelix.documents.service.MediaTranscriptionCapabilityRegistry;
import org.welvelix.services.jcr.impl.InitialContentLoader;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.social.core.manager.IdentityManager;

/**
 * The transcription jobs over HTTP, on the sample recordings of stubs/src/main/resources/jcr/sample-content.xml
 * (read only) or on recordings of their own, and the transcriber's calls.
 */
class TranscriptionJobsTest {

  /** john's, done, with chapters and the guest speaker 2 "Ann Lee". */
  private static final String TEAM_CALL       = "7a5c0000000000000000000000000001";

  /** john's, never transcribed. */
  private static final String INTERVIEW       = "7a5c0000000000000000000000000002";

  /** The marketing space's, done, without chapters; its managers (john) may edit it, its members (james) read it. */
  private static final String LAUNCH_BRIEFING = "7a5c0000000000000000000000000003";

  /** The marketing space's, in progress. */
  private static final String CAMPAIGN_TEASER = "7a5c0000000000000000000000000004";

  /**
   * Appended after the REST base that `call` builds, then the id and the sub-resource.
   */
  private static final String TRANSCRIPTIONS  = "/transcriptions/";

  @AfterEach
  void transcriberOff() {
    // Unregistering after every test means each test starts with no transcriber, which the first
    // "available":false check relies on.
    bean(MediaTranscriptionCapabilityRegistry.class).unregister(StandInTranscriber.ID);
  }

  @Test
  void theStateOfATranscriptionIsReadOnceATranscriberIsRegistered() throws Exception {
    // Before registration the state still answers, with `"available":false`.
    assertTrue(call("GET", TRANSCRIPTIONS + CAMPAIGN_TEASER, "john", null).body().contains("\"available\":false"));
    transcriberOn();
    String state = call("GET", TRANSCRIPTIONS + CAMPAIGN_TEASER, "john", null).body();
    // Progress is passed through as the stored string, here two steps of five.
    assertTrue(state.contains("\"available\":true,\"status\":\"PROCESSING\",\"progress\":\"2/5\""), state);
  }

  @Test
  void theTextOfADoneTranscriptionIsReadAndAFileNeverTranscribedHasNone() throws Exception {
    assertTrue(call("GET", TRANSCRIPTIONS + TEAM_CALL + "/text", "john", null).body().startsWith("Welcome to the team call."));
    // A recording never transcribed has no text and answers 404.
    assertEquals(404, call("GET", TRANSCRIPTIONS + INTERVIEW + "/text", "john", null).statusCode());
  }

  @Test
  void theSegmentsOfATranscriptionAreRead() throws Exception {
    // James, a member of the marketing space, may read the segments though he may not edit them.
    HttpResponse<String> segments = call("GET", TRANSCRIPTIONS + LAUNCH_BRIEFING + "/segments", "james", null);
    assertEquals(200, segments.statusCode());
    assertTrue(segments.body().contains("\"text\": \"The press release follows in April.\""));
  }

  @Test
  void theChaptersOfATranscriptionAreReadAndATranscriptWithoutThemHasNone() throws Exception {
    assertTrue(call("GET", TRANSCRIPTIONS + TEAM_CALL + "/chapters", "john", null).body().contains("\"title\": \"The budget\""));
    HttpResponse<String> none = call("GET", TRANSCRIPTIONS + LAUNCH_BRIEFING + "/chapters", "john", null);
    // A done transcript with no chapters answers 404 with the `noChapters` key.
    assertEquals(404, none.statusCode());
    assertTrue(none.body().contains("documents.transcription.noChapters"));
  }

  @Test
  void chaptersAreAskedForADoneTranscriptWithoutThemOnly() throws Exception {
    transcriberOn();
    // 202: a chapters request is made for a done transcript without chapters, and
    // StandInChaptersRequester records it.
    assertEquals(202, call("POST", TRANSCRIPTIONS + LAUNCH_BRIEFING + "/chapters", "john", null).statusCode());
    assertTrue(bean(StandInChaptersRequester.class).getRequests().contains(LAUNCH_BRIEFING));
    // 204 for a transcript that already has chapters: nothing is asked.
    assertEquals(204, call("POST", TRANSCRIPTIONS + TEAM_CALL + "/chapters", "john", null).statusCode());
  }

  @Test
  void theNamedSpeakersAreReadWithWhetherTheCallerMayNameThem() throws Exception {
    // The exact JSON: a guest speaker has null identity fields and `guest` true, and `canEdit` is
    // true for the owner.
    assertEquals("{\"canEdit\":true,\"speakers\":[{\"speaker\":\"2\",\"identityId\":null,\"remoteId\":null,\"fullName\":\"Ann Lee\","
        + "\"avatarUrl\":null,\"guest\":true}]}", call("GET", TRANSCRIPTIONS + TEAM_CALL + "/speakers", "john", null).body());
  }

  @Test
  void aSpeakerIsNamedAfterAUserOrAGuest() throws Exception {
    // An empty string leaves the suggestions property blank.
    String recording = recording("");
    assertEquals(204, call("PUT", TRANSCRIPTIONS + recording + "/speakers/1?identityId=" + identityId("mary"), "john", null).statusCode());
    // `%20` is an encoded leading space; the stored name is expected without it, as the assertion
    // below shows.
    assertEquals(204, call("PUT", TRANSCRIPTIONS + recording + "/speakers/2?name=%20Bob%20Stone", "john", null).statusCode());
    String speakers = call("GET", TRANSCRIPTIONS + recording + "/speakers", "john", null).body();
    // A speaker named after a user comes back with both the identity id and the user's remote id.
    assertTrue(speakers.contains("\"speaker\":\"1\",\"identityId\":\"" + identityId("mary") + "\",\"remoteId\":\"mary\""), speakers);
    assertTrue(speakers.contains("\"speaker\":\"2\",\"identityId\":null,\"remoteId\":null,\"fullName\":\"Bob Stone\""), speakers);
  }

  @Test
  void badNamesAreRefusedWithTheirMessageKeys() throws Exception {
    String speakers = TRANSCRIPTIONS + TEAM_CALL + "/speakers/";
    // No `identityId` and no `name` at all.
    assertRefused("documents.transcription.speaker.identityOrName", call("PUT", speakers + "1", "john", null));
    // `%7C` is '|', the separator in stored speaker values, so a name holding it is refused.
    assertRefused("documents.transcription.speaker.invalidName", call("PUT", speakers + "1?name=Ann%7CLee", "john", null));
    // Speaker 7 does not appear in the recording's segments.
    assertRefused("documents.transcription.speaker.unknown", call("PUT", speakers + "7?name=Bob", "john", null));
    String space = bean(IdentityManager.class).getOrCreateSpaceIdentity("marketing").getId();
    // A space identity is a real identity but not a user's.
    assertRefused("documents.transcription.speaker.notAUser", call("PUT", speakers + "1?identityId=" + space, "john", null));
  }

  @Test
  void aSpeakerIsCleared() throws Exception {
    String recording = recording("");
    // Deleting speaker 2, the only named speaker, leaves an empty list.
    assertEquals(204, call("DELETE", TRANSCRIPTIONS + recording + "/speakers/2", "john", null).statusCode());
    assertEquals("{\"canEdit\":true,\"speakers\":[]}", call("GET", TRANSCRIPTIONS + recording + "/speakers", "john", null).body());
  }

  @Test
  void theSpeakerProposalsAreShownWithTheirQuotes() throws Exception {
    // A weak suggestion that speaker 1 is james.
    String recording = recording(suggestion("1", "james"));
    String proposals = call("GET", TRANSCRIPTIONS + recording + "/speakers/proposals", "john", null).body();
    assertTrue(proposals.startsWith("[{\"speaker\":\"1\",\"identityId\":\"" + identityId("james") + "\",\"remoteId\":\"james\""), proposals);
    // The quotes are taken from speaker 1's segments in the recording.
    assertTrue(proposals.contains("\"quotes\":[{\"start\":0.0,\"speaker\":\"1\",\"text\":\"Hello.\"}]"), proposals);
  }

  @Test
  void aProposalIsDismissed() throws Exception {
    String recording = recording(suggestion("1", "james"));
    // Dismissing the proposal for speaker 1, the only one, leaves `[]`.
    assertEquals(204, call("DELETE", TRANSCRIPTIONS + recording + "/speakers/proposals/1", "john", null).statusCode());
    assertEquals("[]", call("GET", TRANSCRIPTIONS + recording + "/speakers/proposals", "john", null).body());
  }

  @Test
  void aRetryIsRefusedWithoutTranscriberAndReachesTheOneRegistered() throws Exception {
    // Without a registered transcriber a retry is refused with the `unavailable` key.
    assertRefused("documents.transcription.unavailable", call("POST", TRANSCRIPTIONS + INTERVIEW + "/retry", "john", null));
    StandInTranscriber transcriber = transcriberOn();
    assertEquals(202, call("POST", TRANSCRIPTIONS + INTERVIEW + "/retry", "john", null).statusCode());
    // The registered transcriber receives the retry as a (user, document) pair.
    assertEquals(List.of(new StandInTranscriber.RetryRequest("john", INTERVIEW)), transcriber.getRetryRequests());
  }

  @Test
  void aUserWhoMayNotReadTheFileIsRefusedAndAnUnknownFileIsNotFound() throws Exception {
    // A user without read access gets 403 with the `forbidden` key.
    assertRefused(403, "documents.transcription.forbidden", call("GET", TRANSCRIPTIONS + TEAM_CALL + "/text", "mary", null));
    // A random id with the dashes stripped has the same 32-hex shape as real ids but matches no
    // file, so the answer is 404 with the `notFound` key.
    assertRefused(404, "documents.transcription.notFound", call("GET", TRANSCRIPTIONS + UUID.randomUUID().toString().replace("-", "") + "/segments", "mary", null));
  }

  @Test
  void aReaderWhoMayNotEditCannotNameSpeakers() throws Exception {
    // A reader still sees the speakers, with `canEdit` false.
    assertEquals("{\"canEdit\":false,\"speakers\":[]}", call("GET", TRANSCRIPTIONS + LAUNCH_BRIEFING + "/speakers", "james", null).body());
    assertRefused(403, "documents.transcription.forbidden", call("PUT", TRANSCRIPTIONS + LAUNCH_BRIEFING + "/speakers/1?name=Bob", "james", null));
  }

  @Test
  void theTranscriberReadsTheSpeakerCandidatesOfASpaceRecording() throws Exception {
    // The candidates are compared as an ordered list.
    assertEquals(List.of(identityId("john"), identityId("mary"), identityId("james")),
                 bean(DocumentTranscriptionService.class).getSpeakerCandidates(LAUNCH_BRIEFING).identityIds());
  }

  @Test
  void theTranscriberAppliesAStrongSuggestionForTheOwner() throws Exception {
    String recording = recording("");
    // A strong suggestion for john's own recording. The last argument is the transcription
    // version, and it matches the `exo:transcriptionUpdated` value 1 that `recording` writes.
    List<TranscriptionSpeakerSuggestion> kept = bean(DocumentTranscriptionService.class)
        .applySpeakerSuggestions(recording,
                                 List.of(new TranscriptionSpeakerSuggestion("1", identityId("mary"), true, false, List.of(0))),
                                 identityId("john"),
                                 1L);
    // The returned suggestion is marked as applied, and the speaker list then names mary.
    assertTrue(kept.get(0).autoApplied());
    assertTrue(call("GET", TRANSCRIPTIONS + recording + "/speakers", "john", null).body().contains("\"remoteId\":\"mary\""));
  }

  /**
   * From here on the tests treat the built transcriber as registered; `transcriberOff` removes it
   * after the test.
   */
  private static StandInTranscriber transcriberOn() {
    return new StandInTranscriber(bean(MediaTranscriptionCapabilityRegistry.class), bean(ListenerService.class));
  }

  private static long identityId(String user) {
    return bean(IdentityManager.class).getOrCreateUserIdentity(user).getIdentityId();
  }

  private static String suggestion(String speaker, String user) {
    // The JSON of one weak, not-yet-applied suggestion. It is placed raw into the recording's XML,
    // inside single quotes, so its double quotes need no escaping.
    return "[{\"speaker\": \"%s\", \"identityId\": %d, \"strong\": false, \"autoApplied\": false, \"evidence\": [0]}]".formatted(speaker, identityId(user));
  }

  private static void assertRefused(String messageKey, HttpResponse<String> response) {
    // Bad input refusals default to 400.
    assertRefused(400, messageKey, response);
  }

  private static void assertRefused(int status, String messageKey, HttpResponse<String> response) {
    assertEquals(status, response.statusCode());
    // The body must carry the exact message key in a `"message"` field.
    assertTrue(response.body().contains("\"message\":\"" + messageKey + "\""), response.body());
  }

  /**
   * A done transcription of john's own for a test to change: speakers 1 and 2, 2 named after the
   * guest Ann Lee, the given speaker suggestions, made at 1 ms since the Epoch.
   */
  private static String recording(String suggestions) throws Exception {
    // 32 hex characters without dashes, the shape of the sample ids.
    String id = UUID.randomUUID().toString().replace("-", "");
    // A done recording in john's drive with two segments, for speakers 1 and 2. Speaker 2 is
    // stored in `label|value` form as a guest name. `%1$s` fills in the id for both the node id
    // and the file name, and `%2$s` the suggestions.
    String content = """
        <content><workspace name="collaboration"><userDrive user="john">
          <file id="%1$s" name="%1$s.mp3" mimeType="audio/mpeg" owner="john" mixins="exo:mediaTranscription">
            <property name="exo:transcriptionStatus" value="DONE"/>
            <property name="exo:transcriptionUpdated" type="Long" value="1"/>
            <property name="exo:transcriptionSegments"
                      value='[{"start": 0, "end": 4, "speaker": "1", "text": "Hello."}, {"start": 5, "speaker": "2", "text": "Hi."}]'/>
            <property name="exo:transcriptionSpeakers"><value>2|name:Ann Lee</value></property>
            <property name="exo:transcriptionSpeakerSuggestions" value='%2$s'/>
          </file>
        </userDrive></workspace></content>""".formatted(id, suggestions);
    // Loading through InitialContentLoader creates a fresh node for each call, since the id is new
    // every time.
    bean(InitialContentLoader.class).load(new ByteArrayInputStream(content.getBytes(UTF_8)));
    return id;
  }
}
