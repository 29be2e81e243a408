/*
 * Serves over HTTP, under /transcriptions/{documentId}, the transcription of an audio or video
 * file: its state, plain text, timed segments, chapters, named speakers and proposed speakers,
 * along with requests to make chapters, transcribe again, name or unname a speaker and dismiss a
 * proposal. Each handler turns the request's remote user into a numeric identity id and passes it
 * with the document id to DocumentTranscriptionService, which decides what the caller may see or
 * change. IdentityManager is used a second time to turn the identity ids stored for speakers and
 * proposals into names and avatars. Service exceptions are mapped the same way throughout:
 * IllegalAccessException gives 403 and ObjectNotFoundException gives 404.
 * TranscriptionBusyException gives 409 and, where caught, IllegalArgumentException gives 400
 * carrying its own message. Each successful read is sent with no-store cache control, so every
 * poll reaches the service.
 */
package org.welvelix.documents.rest;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;

import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.documents.model.TranscriptSpeakers;
import org.welvelix.documents.model.TranscriptionBusyException;
import org.welvelix.documents.model.TranscriptionSpeakerProposal;
import org.welvelix.documents.model.TranscriptionState;
import org.welvelix.documents.rest.model.TranscriptionSpeakerEntity;
import org.welvelix.documents.rest.model.TranscriptionSpeakerProposalEntity;
import org.welvelix.documents.rest.model.TranscriptionSpeakersEntity;
import org.welvelix.documents.rest.model.TranscriptionStateEntity;
import org.welvelix.documents.service.DocumentTranscriptionService;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping("/transcriptions")
@Tag(name = "/documents-portlet/rest/transcriptions", description = "Transcription of audio and video files")
public class TranscriptionRest {

  /**
   * Used only at debug level, for refusals, missing files and held-up changes, so that a client's
   * 403, 404 or 409 can be matched with the exception behind it.
   */
  private static final Log LOG = ExoLogger.getLogger(TranscriptionRest.class);

  /**
   * The constant reasons below are what clients receive in place of exception details;
   * NOT_FOUND_MESSAGE and FORBIDDEN_MESSAGE are shared by every endpoint through notFound and
   * forbidden.
   */
  private static final String NOT_FOUND_MESSAGE           = "documents.transcription.notFound";

  private static final String FORBIDDEN_MESSAGE           = "documents.transcription.forbidden";

  /**
   * Sent for both a missing transcript and missing segments, so a client cannot tell those two
   * cases apart by the reason alone.
   */
  private static final String NO_TRANSCRIPT_MESSAGE       = "documents.transcription.noTranscript";

  /**
   * Kept apart from NO_TRANSCRIPT_MESSAGE because a transcript can exist without chapters.
   */
  private static final String NO_CHAPTERS_MESSAGE         = "documents.transcription.noChapters";

  /**
   * Reason of every 409, raised when a TranscriptionBusyException reaches dismissSpeakerProposal
   * or updateSpeaker.
   */
  private static final String BUSY_MESSAGE                = "documents.transcription.speaker.busy";

  /**
   * Reason of the 400 that setSpeaker raises itself, before any service call, when the identityId
   * and name parameters are not exactly one.
   */
  private static final String IDENTITY_OR_NAME_MESSAGE    = "documents.transcription.speaker.identityOrName";

  /**
   * Does the access checks, storage and work of transcription; every handler except the
   * unavailable branch of getState goes through it.
   */
  @Autowired
  private DocumentTranscriptionService documentTranscriptionService;

  /**
   * Resolves the caller from the remote user name, and resolves speaker and proposal identity ids
   * for display.
   */
  @Autowired
  private IdentityManager identityManager;

  /**
   * Always answers, with the first field set to false when no transcriber is
   * available.
   */
  @GetMapping(path = "{documentId}", produces = MediaType.APPLICATION_JSON_VALUE)
  @Secured("users")
  @Operation(summary = "Transcription state of an audio or video file", method = "GET")
  @ApiResponses(value = {
      @ApiResponse(responseCode = "200", description = "Request fulfilled"),
      @ApiResponse(responseCode = "403", description = "The file cannot be read by the caller"),
      @ApiResponse(responseCode = "404", description = "The file does not exist or the caller cannot see it") })
  public ResponseEntity<TranscriptionStateEntity> getState(HttpServletRequest request,
                                                           @Parameter(description = "The file's UUID", required = true)
                                                           @PathVariable("documentId")
                                                           String documentId) {
    // Checked before the document or caller is looked at, so while no transcriber is available any
    // documentId, even one that does not exist, gets 200 with availability false and never 403 or
    // 404.
    if (!documentTranscriptionService.isAvailable()) {
      // Only the availability flag and the three booleans are set, all false; every other field is
      // null, so a client should read the first flag before anything else.
      return ResponseEntity.ok()
                           .cacheControl(CacheControl.noStore())
                           .body(new TranscriptionStateEntity(false,
                                                              null,
                                                              null,
                                                              null,
                                                              null,
                                                              null,
                                                              null,
                                                              false,
                                                              false,
                                                              false));
    }
    // Both the state lookup and the retry check below may throw, and both are covered by the same
    // mapping to 403 and 404.
    try {
      // The status is sent as its enum constant's name, or null when the service has none, so the
      // JSON carries a plain string instead of an enum object.
      TranscriptionState state = documentTranscriptionService.getState(documentId, getCurrentIdentityId(request));
      // The last field is computed by a separate service call, canRequestRetry, which resolves the
      // caller's identity again rather than reusing the id from the line above.
      return ResponseEntity.ok()
                           .cacheControl(CacheControl.noStore())
                           .body(new TranscriptionStateEntity(true,
                                                              state.status() == null ? null : state.status().name(),
                                                              state.progress(),
                                                              state.error(),
                                                              state.language(),
                                                              state.durationSeconds(),
                                                              state.updated(),
                                                              state.hasSegments(),
                                                              state.hasChapters(),
                                                              documentTranscriptionService.canRequestRetry(documentId,
                                                                                                           getCurrentIdentityId(request))));
    } catch (IllegalAccessException e) {
      // Access refusal from either service call becomes a 403 with the fixed reason; the exception
      // itself goes only to the debug log.
      throw forbidden(documentId, e);
    } catch (ObjectNotFoundException e) {
      throw notFound(documentId, e);
    }
  }

  /**
   * Sends the transcript as plain text; a file that exists and can be read but has no transcript
   * yet answers 404 with NO_TRANSCRIPT_MESSAGE, not 200 with an empty body.
   */
  @GetMapping(path = "{documentId}/text", produces = MediaType.TEXT_PLAIN_VALUE)
  @Secured("users")
  @Operation(summary = "Transcript of an audio or video file", method = "GET")
  @ApiResponses(value = {
      @ApiResponse(responseCode = "200", description = "Request fulfilled"),
      @ApiResponse(responseCode = "403", description = "The file cannot be read by the caller"),
      @ApiResponse(responseCode = "404", description = "No such file, or no transcript yet") })
  public ResponseEntity<String> getText(HttpServletRequest request,
                                        @Parameter(description = "The file's UUID", required = true)
                                        @PathVariable("documentId")
                                        String documentId) {
    try {
      // A null text is the service's way of saying there is no transcript yet, which is told apart
      // from a missing file by the reason key.
      String text = documentTranscriptionService.getText(documentId, getCurrentIdentityId(request));
      if (text == null) {
        // no transcript yet
        throw new ResponseStatusException(HttpStatus.NOT_FOUND, NO_TRANSCRIPT_MESSAGE);
      }
      // No-store keeps clients and proxies from holding on to a text that can change while the
      // file is being transcribed.
      return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(text);
    } catch (IllegalAccessException e) {
      throw forbidden(documentId, e);
    } catch (ObjectNotFoundException e) {
      throw notFound(documentId, e);
    }
  }

  /**
   * The segments come back from the service already as a String and are sent unchanged under the
   * JSON media type, so this handler neither parses nor checks them.
   */
  @GetMapping(path = "{documentId}/segments", produces = MediaType.APPLICATION_JSON_VALUE)
  @Secured("users")
  @Operation(summary = "Timed segments of the transcript of an audio or video file", method = "GET")
  @ApiResponses(value = {
      @ApiResponse(responseCode = "200", description = "Request fulfilled"),
      @ApiResponse(responseCode = "403", description = "The file cannot be read by the caller"),
      @ApiResponse(responseCode = "404", description = "No such file, or no segments") })
  public ResponseEntity<String> getSegments(HttpServletRequest request,
                                            @Parameter(description = "The file's UUID", required = true)
                                            @PathVariable("documentId")
                                            String documentId) {
    try {
      String segments = documentTranscriptionService.getSegments(documentId, getCurrentIdentityId(request));
      // A null result gets the same reason as a missing transcript.
      if (segments == null) {
        // no segments yet
        throw new ResponseStatusException(HttpStatus.NOT_FOUND, NO_TRANSCRIPT_MESSAGE);
      }
      return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(segments);
    } catch (IllegalAccessException e) {
      throw forbidden(documentId, e);
    } catch (ObjectNotFoundException e) {
      throw notFound(documentId, e);
    }
  }

  /**
   * Like getSegments, the chapters are a String passed through unchanged as JSON; a null result is
   * told apart by NO_CHAPTERS_MESSAGE.
   */
  @GetMapping(path = "{documentId}/chapters", produces = MediaType.APPLICATION_JSON_VALUE)
  @Secured("users")
  @Operation(summary = "Chapters of the transcript of an audio or video file", method = "GET")
  @ApiResponses(value = {
      @ApiResponse(responseCode = "200", description = "Request fulfilled"),
      @ApiResponse(responseCode = "403", description = "The file cannot be read by the caller"),
      @ApiResponse(responseCode = "404", description = "No such file, or no chapters") })
  public ResponseEntity<String> getChapters(HttpServletRequest request,
                                            @Parameter(description = "The file's UUID", required = true)
                                            @PathVariable("documentId")
                                            String documentId) {
    try {
      String chapters = documentTranscriptionService.getChapters(documentId, getCurrentIdentityId(request));
      if (chapters == null) {
        // no chapters for this transcript
        throw new ResponseStatusException(HttpStatus.NOT_FOUND, NO_CHAPTERS_MESSAGE);
      }
      return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(chapters);
    } catch (IllegalAccessException e) {
      throw forbidden(documentId, e);
    } catch (ObjectNotFoundException e) {
      throw notFound(documentId, e);
    }
  }

  /**
   * Answers 202 when the chapters are coming and 204 when no chapters are to
   * be made for this transcript.
   */
  @PostMapping(path = "{documentId}/chapters")
  @Secured("users")
  @Operation(summary = "Ask for the chapters of the transcript of an audio or video file", method = "POST")
  @ApiResponses(value = {
      @ApiResponse(responseCode = "202", description = "The chapters are coming"),
      @ApiResponse(responseCode = "204", description = "No chapters are to be made for this transcript"),
      @ApiResponse(responseCode = "403", description = "The file cannot be read by the caller"),
      @ApiResponse(responseCode = "404", description = "The file does not exist or the caller cannot see it") })
  public ResponseEntity<Void> requestChapters(HttpServletRequest request,
                                              @Parameter(description = "The file's UUID", required = true)
                                              @PathVariable("documentId")
                                              String documentId) {
    try {
      // The service answers true when chapters will be made and false when none are to be made for
      // this transcript.
      boolean coming = documentTranscriptionService.requestChapters(documentId, getCurrentIdentityId(request));
      // Neither answer carries a body; a client that got 202 has to poll getChapters or getState,
      // whose chapter flag tells when they exist.
      return coming ? ResponseEntity.accepted().build() : ResponseEntity.noContent().build();
    } catch (IllegalAccessException e) {
      throw forbidden(documentId, e);
    } catch (ObjectNotFoundException e) {
      throw notFound(documentId, e);
    }
  }

  /**
   * The named speakers of the transcript, either guests or persons with an
   * account, plus whether the caller may name speakers. Persons whose
   * identity has been deleted are skipped.
   */
  @GetMapping(path = "{documentId}/speakers", produces = MediaType.APPLICATION_JSON_VALUE)
  @Secured("users")
  @Operation(summary = "Named speakers of the transcript of an audio or video file", method = "GET")
  @ApiResponses(value = {
      @ApiResponse(responseCode = "200", description = "Request fulfilled"),
      @ApiResponse(responseCode = "403", description = "The file cannot be read by the caller"),
      @ApiResponse(responseCode = "404", description = "The file does not exist or the caller cannot see it") })
  public ResponseEntity<TranscriptionSpeakersEntity> getSpeakers(HttpServletRequest request,
                                                                 @Parameter(description = "The file's UUID", required = true)
                                                                 @PathVariable("documentId")
                                                                 String documentId) {
    // The speaker table and the naming permission both come from the service, and either may raise
    // the access or not-found exceptions caught below.
    try {
      // Resolved once here and reused for both getSpeakers and canNameSpeakers, unlike getState
      // which resolves it twice.
      long identityId = getCurrentIdentityId(request);
      List<TranscriptionSpeakerEntity> speakers = new ArrayList<>();
      // The table maps each speaker label to a stored value that is either a guest marker with a
      // name or an identity id; the list follows the table's iteration order.
      documentTranscriptionService.getSpeakers(documentId, identityId).forEach((speaker, value) -> {
        // TranscriptSpeakers decides from the stored value alone which kind it is, so no identity
        // lookup is made for a guest.
        if (TranscriptSpeakers.isGuest(value)) {
          // A guest speaker: no identity to resolve, the name is the one
          // in the table
          speakers.add(new TranscriptionSpeakerEntity(speaker,
                                                      null,
                                                      null,
                                                      TranscriptSpeakers.guestName(value),
                                                      null,
                                                      true));
        } else {
          // The stored value is used directly as the identity id for IdentityManager and is also
          // sent back as the entity's identity id.
          Identity person = identityManager.getIdentity(value);
          // A speaker whose identity is missing or deleted is left out without error, so the list
          // can be shorter than the table; for example, three named speakers of whom one was
          // deleted give a list of two.
          if (person != null && !person.isDeleted()) {
            speakers.add(new TranscriptionSpeakerEntity(speaker,
                                                        value,
                                                        person.getRemoteId(),
                                                        person.getProfile().getFullName(),
                                                        person.getProfile().getAvatarUrl(),
                                                        false));
          }
        }
      });
      // The permission flag is computed after the list is built, so it rides in the same response
      // and a client needs no second request to know whether it may edit the names.
      return ResponseEntity.ok()
                           .cacheControl(CacheControl.noStore())
                           .body(new TranscriptionSpeakersEntity(documentTranscriptionService.canNameSpeakers(documentId,
                                                                                                              identityId),
                                                                 speakers));
    } catch (IllegalAccessException e) {
      throw forbidden(documentId, e);
    } catch (ObjectNotFoundException e) {
      throw notFound(documentId, e);
    }
  }

  /**
   * Names a speaker, either for a person with an account (identityId is the
   * identity's id) or for a guest with no account (name is the guest's
   * name).
   */
  @PutMapping(path = "{documentId}/speakers/{speaker}")
  @Secured("users")
  @Operation(summary = "Name a speaker of the transcript of an audio or video file", method = "PUT")
  @ApiResponses(value = {
      @ApiResponse(responseCode = "204", description = "Speaker named"),
      @ApiResponse(responseCode = "400", description = "Not exactly one of identityId and name, no speakers in the transcript, no such speaker, the person is no enabled user, or the guest name is refused"),
      @ApiResponse(responseCode = "403", description = "The file cannot be edited by the caller"),
      @ApiResponse(responseCode = "404", description = "The file does not exist or the caller cannot see it"),
      @ApiResponse(responseCode = "409", description = "Another change of the file held the naming up: try again") })
  public ResponseEntity<Void> setSpeaker(HttpServletRequest request,
                                         @Parameter(description = "The file's UUID", required = true)
                                         @PathVariable("documentId")
                                         String documentId,
                                         @Parameter(description = "The speaker's number in the transcript", required = true)
                                         @PathVariable("speaker")
                                         String speaker,
                                         @Parameter(description = "The person's identity id, for a person with an account")
                                         @RequestParam(name = "identityId", required = false)
                                         Long identityId,
                                         @Parameter(description = "The guest's name, for a guest with no account: "
                                             + "trimmed, at most 80 characters, with a letter or digit, and no "
                                             + "'|', line break, control character, or Unicode format character other "
                                             + "than a zero-width joiner or non-joiner")
                                         @RequestParam(name = "name", required = false)
                                         String name) {
    // Compares the two null tests: with both missing it reads true == true and with both given
    // false == false, and either gives 400; only one given, say identityId 42 and no name, reads
    // true == false and goes on.
    if ((identityId == null) == (name == null)) {
      // exactly one of the two is required
      throw new ResponseStatusException(HttpStatus.BAD_REQUEST, IDENTITY_OR_NAME_MESSAGE);
    }
    // From here naming a person, naming a guest and unnaming all share one service dispatch and
    // one exception mapping.
    return updateSpeaker(request, documentId, speaker, identityId, name);
  }

  /**
   * Unnames a speaker, under the same authorization as naming one.
   */
  @DeleteMapping(path = "{documentId}/speakers/{speaker}")
  @Secured("users")
  @Operation(summary = "Unname a speaker of the transcript of an audio or video file", method = "DELETE")
  @ApiResponses(value = {
      @ApiResponse(responseCode = "204", description = "Speaker unnamed"),
      @ApiResponse(responseCode = "400", description = "No speakers in the transcript, or no such speaker"),
      @ApiResponse(responseCode = "403", description = "The file cannot be edited by the caller"),
      @ApiResponse(responseCode = "404", description = "The file does not exist or the caller cannot see it"),
      @ApiResponse(responseCode = "409", description = "Another change of the file held the naming up: try again") })
  public ResponseEntity<Void> unsetSpeaker(HttpServletRequest request,
                                           @Parameter(description = "The file's UUID", required = true)
                                           @PathVariable("documentId")
                                           String documentId,
                                           @Parameter(description = "The speaker's number in the transcript", required = true)
                                           @PathVariable("speaker")
                                           String speaker) {
    // Passing both values as null sends updateSpeaker down its name == null branch, so setSpeaker
    // receives a null identityId for this speaker; the busy, argument and access errors are mapped
    // exactly as for naming.
    return updateSpeaker(request, documentId, speaker, null, null);
  }

  /**
   * The persons proposed for the transcript's speakers. A proposal of a
   * deleted person, of a disabled one unless it was applied automatically,
   * or whose premise speaker's person is gone, is not shown.
   */
  @GetMapping(path = "{documentId}/speakers/proposals", produces = MediaType.APPLICATION_JSON_VALUE)
  @Secured("users")
  @Operation(summary = "Proposed speakers of the transcript of an audio or video file", method = "GET")
  @ApiResponses(value = {
      @ApiResponse(responseCode = "200", description = "Request fulfilled"),
      @ApiResponse(responseCode = "403", description = "The file cannot be edited by the caller"),
      @ApiResponse(responseCode = "404", description = "The file does not exist or the caller cannot see it") })
  public ResponseEntity<List<TranscriptionSpeakerProposalEntity>> getSpeakerProposals(HttpServletRequest request,
                                                                                      @Parameter(description = "The file's UUID", required = true)
                                                                                      @PathVariable("documentId")
                                                                                      String documentId) {
    try {
      // Filled only with proposals that pass the display rules below, so a client may get fewer
      // proposals than the service returned, or an empty list.
      List<TranscriptionSpeakerProposalEntity> proposals = new ArrayList<>();
      for (TranscriptionSpeakerProposal proposal : documentTranscriptionService.getSpeakerProposals(documentId,
                                                                                                    getCurrentIdentityId(request))) {
        // The proposal's identity id is turned into the String form IdentityManager takes; a null
        // result means no such identity and the proposal is dropped below.
        Identity person = identityManager.getIdentity(String.valueOf(proposal.identityId()));
        // The premise identity is looked up only when both the premise speaker and its identity id
        // are set; when either is missing premise stays null and no lookup is made.
        Identity premise = proposal.premiseSpeaker() == null || proposal.premiseIdentityId() == null ? null
                                                                                                     : identityManager.getIdentity(String.valueOf(proposal.premiseIdentityId()));
        // A proposal without a premise speaker needs no explanation; one with a premise speaker
        // counts only if that premise identity was found and is not deleted, so a premise speaker
        // with a null premise identity id makes the proposal unexplained.
        boolean explained = proposal.premiseSpeaker() == null || (premise != null && !premise.isDeleted());
        // For example, a disabled person proposed with autoApplied true and no premise is shown,
        // while the same person with autoApplied false is dropped; a deleted person is dropped in
        // both cases.
        if (person != null && !person.isDeleted() && (proposal.autoApplied() || person.isEnable()) && explained) {
          // A deleted person, or a disabled one not applied automatically,
          // is not shown, nor a proposal whose premise person is gone
          proposals.add(new TranscriptionSpeakerProposalEntity(proposal.speaker(),
                                                               person.getId(),
                                                               person.getRemoteId(),
                                                               person.getProfile().getFullName(),
                                                               person.getProfile().getAvatarUrl(),
                                                               proposal.strong(),
                                                               proposal.autoApplied(),
                                                               proposal.quotes(),
                                                               proposal.premiseSpeaker(),
                                                               premise == null ? null : premise.getProfile().getFullName()));
        }
      }
      // Sent as a plain JSON array of entities with no wrapper, and with no-store like the other
      // reads.
      return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(proposals);
    } catch (IllegalAccessException e) {
      throw forbidden(documentId, e);
    } catch (ObjectNotFoundException e) {
      throw notFound(documentId, e);
    }
  }

  /**
   * Dismisses the proposal for a speaker.
   */
  @DeleteMapping(path = "{documentId}/speakers/proposals/{speaker}")
  @Secured("users")
  @Operation(summary = "Dismiss the proposed person for a speaker of the transcript of an audio or video file", method = "DELETE")
  @ApiResponses(value = {
      @ApiResponse(responseCode = "204", description = "Proposal dismissed"),
      @ApiResponse(responseCode = "403", description = "The file cannot be edited by the caller"),
      @ApiResponse(responseCode = "404", description = "The file does not exist or the caller cannot see it"),
      @ApiResponse(responseCode = "409", description = "Another change of the file held it up; the request can be sent again") })
  public ResponseEntity<Void> dismissSpeakerProposal(HttpServletRequest request,
                                                     @Parameter(description = "The file's UUID", required = true)
                                                     @PathVariable("documentId")
                                                     String documentId,
                                                     @Parameter(description = "The speaker's number in the transcript", required = true)
                                                     @PathVariable("speaker")
                                                     String speaker) {
    try {
      // The service takes the speaker label and the caller, and decides both the permission and
      // which proposal to drop.
      documentTranscriptionService.dismissSpeakerProposal(documentId, speaker, getCurrentIdentityId(request));
      return ResponseEntity.noContent().build();
    } catch (TranscriptionBusyException e) {
      // Another change of the file held it up: the request can be sent again
      LOG.debug("Dismissing a speaker proposal of file {} was held up by another change of it", documentId, e);
      // The 409 tells the client to send the same request again; nothing about the conflicting
      // change is sent.
      throw new ResponseStatusException(HttpStatus.CONFLICT, BUSY_MESSAGE);
    } catch (IllegalAccessException e) {
      throw forbidden(documentId, e);
    } catch (ObjectNotFoundException e) {
      throw notFound(documentId, e);
    }
  }

  /**
   * Asks for the file to be transcribed again; 202 means only that the request was accepted, so
   * the result has to be followed through getState.
   */
  @PostMapping(path = "{documentId}/retry")
  @Secured("users")
  @Operation(summary = "Transcribe an audio or video file again", method = "POST")
  @ApiResponses(value = {
      @ApiResponse(responseCode = "202", description = "Request accepted"),
      @ApiResponse(responseCode = "400", description = "No transcriber installed, not a media file, or already transcribed"),
      @ApiResponse(responseCode = "403", description = "The file cannot be read or edited by the caller"),
      @ApiResponse(responseCode = "404", description = "The file does not exist or the caller cannot see it") })
  public ResponseEntity<Void> retry(HttpServletRequest request,
                                    @Parameter(description = "The file's UUID", required = true)
                                    @PathVariable("documentId")
                                    String documentId) {
    try {
      // The remote user name is passed next to the identity id, so the service gets the caller in
      // both forms.
      documentTranscriptionService.requestRetry(documentId, getCurrentIdentityId(request), request.getRemoteUser());
      return ResponseEntity.accepted().build();
    } catch (IllegalArgumentException e) {
      // The service's own message becomes the 400 reason, so the client sees why the retry was
      // refused instead of a fixed key.
      throw new ResponseStatusException(HttpStatus.BAD_REQUEST, e.getMessage());
    } catch (IllegalAccessException e) {
      throw forbidden(documentId, e);
    } catch (ObjectNotFoundException e) {
      throw notFound(documentId, e);
    }
  }

  /**
   * Shared by setSpeaker and unsetSpeaker: a non-null name means a guest, otherwise identityId,
   * which may be null, goes to setSpeaker.
   */
  private ResponseEntity<Void> updateSpeaker(HttpServletRequest request,
                                             String documentId,
                                             String speaker,
                                             Long identityId,
                                             String name) {
    try {
      // Testing name rather than identityId lets a request with both null, which only unsetSpeaker
      // sends, reach setSpeaker.
      if (name == null) {
        documentTranscriptionService.setSpeaker(documentId, speaker, identityId, getCurrentIdentityId(request));
      } else {
        // The guest name is passed as received; the rules in the name parameter's description are
        // left to the service, whose refusal comes back as a 400.
        documentTranscriptionService.setGuestSpeaker(documentId, speaker, name, getCurrentIdentityId(request));
      }
      // Naming, guest naming and unnaming all answer 204 with no body, so a client that wants the
      // new table has to read getSpeakers.
      return ResponseEntity.noContent().build();
    } catch (TranscriptionBusyException e) {
      // Another change of the file held it up: the request can be sent again
      LOG.debug("Naming a speaker of file {} was held up by another change of it", documentId, e);
      // Mapped before the IllegalArgumentException clause so a held-up change gets 409, not 400.
      throw new ResponseStatusException(HttpStatus.CONFLICT, BUSY_MESSAGE);
    } catch (IllegalArgumentException e) {
      // No speakers in the transcript, no such speaker, a person who is no
      // enabled user, or a refused guest name
      throw new ResponseStatusException(HttpStatus.BAD_REQUEST, e.getMessage());
    } catch (IllegalAccessException e) {
      throw forbidden(documentId, e);
    } catch (ObjectNotFoundException e) {
      throw notFound(documentId, e);
    }
  }

  /**
   * Asks IdentityManager for the identity of the request's remote user and parses its String id
   * into the long that every service call here takes.
   */
  private long getCurrentIdentityId(HttpServletRequest request) {
    return Long.parseLong(identityManager.getOrCreateUserIdentity(request.getRemoteUser()).getId());
  }

  /**
   * Returns the exception rather than throwing it, so callers write throw forbidden(...) and the
   * compiler sees that the catch block does not fall through.
   */
  private ResponseStatusException forbidden(String documentId, Exception e) {
    // The exception is logged only at debug level, and the client gets the fixed reason with no
    // detail from it.
    LOG.debug("Transcription of file {} refused to the caller", documentId, e);
    return new ResponseStatusException(HttpStatus.FORBIDDEN, FORBIDDEN_MESSAGE);
  }

  /**
   * Built the same way as forbidden, returning the exception for the caller to throw and logging
   * the cause only at debug level.
   */
  private ResponseStatusException notFound(String documentId, Exception e) {
    LOG.debug("Transcription of file {} not found", documentId, e);
    return new ResponseStatusException(HttpStatus.NOT_FOUND, NOT_FOUND_MESSAGE);
  }

}
