package org.welvelix.documents.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.documents.constant.TranscriptionStatus;
import org.welvelix.documents.model.DocumentAudience;
import org.welvelix.documents.model.TranscriptSpeakers;
import org.welvelix.documents.model.TranscriptionQuote;
import org.welvelix.documents.model.TranscriptionSpeakerCandidates;
import org.welvelix.documents.model.TranscriptionSpeakerProposal;
import org.welvelix.documents.model.TranscriptionSpeakerSuggestion;
import org.welvelix.documents.model.TranscriptionState;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/**
 * Service of the audio transcriptions of media files of documents. It doesn't transcribe by
 * itself: reading goes through {@link DocumentFileService}, and a new transcription is asked
 * for by broadcasting {@value #TRANSCRIPTION_RETRY_REQUESTED_EVENT} in {@link #requestRetry}.
 * Users allowed to edit a file may also name the speakers of its transcription.
 */
@Service
public class DocumentTranscriptionService {

  /** The name of the event broadcast to ask to transcribe a media file again. */
  public static final String                  TRANSCRIPTION_RETRY_REQUESTED_EVENT       =
                                                                                  "exo.documents.transcription.retryRequested";

  /** The message key used when no transcription solution is available. */
  public static final String                  UNAVAILABLE_MESSAGE                       =
                                                                  "documents.transcription.unavailable";

  /** The message key used when the requested file isn't a media one. */
  public static final String                  NOT_MEDIA_MESSAGE                         =
                                                                "documents.transcription.notMedia";

  /** The message key used when the transcription is already done. */
  public static final String                  ALREADY_DONE_MESSAGE                      =
                                                                   "documents.transcription.alreadyDone";

  /** The message key used when the transcription has no speaker to name. */
  public static final String                  NO_SPEAKERS_MESSAGE                       =
                                                                  "documents.transcription.speaker.noSpeakers";

  /** The message key used when the named speaker isn't one of the transcription. */
  public static final String                  UNKNOWN_SPEAKER_MESSAGE                   =
                                                                      "documents.transcription.speaker.unknown";

  /** The message key used when the given identity isn't the one of an enabled user. */
  public static final String                  NOT_A_USER_MESSAGE                        =
                                                                 "documents.transcription.speaker.notAUser";

  /** The message key used when the given guest name isn't a usable name. */
  public static final String                  INVALID_NAME_MESSAGE                      =
                                                                   "documents.transcription.speaker.invalidName";

  /** The maximum length, in code points, of the name of a guest speaker. */
  public static final int                     GUEST_NAME_MAX_LENGTH                     = 80;

  /** The age, in milliseconds, past which a transcription in progress is considered stale. */
  static final long                           STALE_TRANSCRIPTION_MILLIS                = 60 * 60 * 1000L;

  /** The maximum number of speaker candidates read from the audience of a file. */
  static final int                            MAX_CANDIDATES                            = 50;

  /**
   * Allowed in guest names although they are format characters: scripts such as Persian, and emoji
   * sequences, need them to join or separate glyphs.
   */
  private static final int                    ZERO_WIDTH_NON_JOINER                     = 0x200C;

  private static final int                    ZERO_WIDTH_JOINER                         = 0x200D;

  private static final Log                    LOG                                       =
                                                  ExoLogger.getLogger(DocumentTranscriptionService.class);

  @Autowired
  private DocumentFileService                 documentFileService;

  @Autowired
  private MediaTranscriptionCapabilityRegistry capabilityRegistry;

  @Autowired
  private ListenerService                     listenerService;

  /**
   * No default value, so this stays null when no requester is declared, hence the null check in
   * requestChapters.
   */
  @Autowired(required = false)
  private List<TranscriptChaptersRequester>   chaptersRequesters;

  @Autowired
  private IdentityManager                     identityManager;

  @Autowired
  private SpaceService                        spaceService;

  /**
   * The empty default keeps the loop in getSpeakerCandidates working when no plugin is declared.
   */
  @Autowired(required = false)
  private List<TranscriptionAttendeesPlugin>  attendeesPlugins                          =
                                                               List.of();

  /**
   * One shared mapper, only used to read trees.
   */
  private final ObjectMapper                  objectMapper                              = new ObjectMapper();

  /**
   * @return Whether a transcription solution is installed, or not
   */
  public boolean isAvailable() {
    return capabilityRegistry.isAvailable();
  }

  /**
   * @param documentId the identifier of the file to check
   * @param aclIdentity the access control identity of the user at the origin of the request
   * @return The file seen as a media one with the state of its audio transcription
   * @throws IllegalAccessException When the access control identity isn't allowed to read the
   *           file
   * @throws ObjectNotFoundException When there is no file with the given identifier
   */
  public TranscriptionState getState(String documentId, long aclIdentity) throws IllegalAccessException,
                                                                          ObjectNotFoundException {
    return documentFileService.getTranscriptionState(documentId, aclIdentity);
  }

  /**
   * @param documentId the identifier of the file to read
   * @param aclIdentity the access control identity of the user at the origin of the request
   * @return The text of the audio transcription of the file, or null when it isn't done
   * @throws IllegalAccessException When the access control identity isn't allowed to read the
   *           file
   * @throws ObjectNotFoundException When there is no file with the given identifier
   */
  public String getText(String documentId, long aclIdentity) throws IllegalAccessException,
                                                             ObjectNotFoundException {
    // Stored text is returned only for a DONE transcription; any other status yields null.
    if (getState(documentId, aclIdentity).status() != TranscriptionStatus.DONE) {
      return null;
    }
    return documentFileService.getAudioTranscription(documentId, aclIdentity);
  }

  /**
   * @param documentId the identifier of the file to read
   * @param aclIdentity the access control identity of the user at the origin of the request
   * @return The JSON array of the segments of the transcription of the file
   * @throws IllegalAccessException When the access control identity isn't allowed to read the
   *           file
   * @throws ObjectNotFoundException When there is no file with the given identifier
   */
  public String getSegments(String documentId, long aclIdentity) throws IllegalAccessException,
                                                                 ObjectNotFoundException {
    return documentFileService.getTranscriptionSegments(documentId, aclIdentity);
  }

  /**
   * @param documentId the identifier of the file to read
   * @param aclIdentity the access control identity of the user at the origin of the request
   * @return The chapters of the transcription of the file
   * @throws IllegalAccessException When the access control identity isn't allowed to read the
   *           file
   * @throws ObjectNotFoundException When there is no file with the given identifier
   */
  public String getChapters(String documentId, long aclIdentity) throws IllegalAccessException,
                                                                 ObjectNotFoundException {
    return documentFileService.getTranscriptionChapters(documentId, aclIdentity);
  }

  /**
   * @param documentId the identifier of the file to read
   * @param aclIdentity the access control identity of the user at the origin of the request
   * @return The map associating named speakers of the transcription with the identity of a user
   *         or the name of a guest
   * @throws IllegalAccessException When the access control identity isn't allowed to read the
   *           file
   * @throws ObjectNotFoundException When there is no file with the given identifier
   */
  public Map<String, String> getSpeakers(String documentId, long aclIdentity) throws IllegalAccessException,
                                                                              ObjectNotFoundException {
    return documentFileService.getTranscriptionSpeakers(documentId, aclIdentity);
  }

  /**
   * @param documentId the identifier of the file to check
   * @param aclIdentity the access control identity of the user at the origin of the request
   * @return Whether the given access control identity may name the speakers of the file
   * @throws IllegalAccessException When the access control identity isn't allowed to see the file
   *           at all
   */
  public boolean canNameSpeakers(String documentId, long aclIdentity) throws IllegalAccessException {
    // Naming speakers needs the right to edit the file; reading it is not enough.
    return documentFileService.hasEditPermissionOnDocument(documentId, aclIdentity);
  }

  /**
   * Saves the user named behind the given speaker of the transcription of the given file. The
   * identifier of the user may be null, clearing the naming, and a provided one has to be the one
   * of an enabled user.
   * @param documentId the identifier of the file to update
   * @param speaker the label of the speaker the transcription distinguished
   * @param identityId the identifier of the user behind the speaker, or null to clear the naming
   * @param aclIdentity the access control identity of the user at the origin of the request
   * @throws IllegalAccessException When the access control identity isn't allowed to name the
   *           speakers of the file
   * @throws ObjectNotFoundException When there is no file with the given identifier
   * @throws IllegalArgumentException When the file has no transcription to name speakers of,
   *           when the given speaker isn't one of its speakers, or when the given identity
   *           isn't an enabled user
   */
  public void setSpeaker(String documentId,
                         String speaker,
                         Long identityId,
                         long aclIdentity) throws IllegalAccessException,
                                           ObjectNotFoundException {
    // Every check runs before anything is saved, so a refused naming leaves the stored speakers
    // untouched.
    checkNameable(documentId, speaker, identityId, aclIdentity);
    // Identities are stored as their decimal string; null clears the naming of the speaker.
    documentFileService.setTranscriptionSpeaker(documentId,
                                                speaker,
                                                identityId == null ? null : String.valueOf(identityId),
                                                aclIdentity);
  }

  /**
   * Saves the written name of a guest behind the given speaker of the transcription of the given
   * file. The same rules as {@link #setSpeaker} apply.
   * @param documentId the identifier of the file to update
   * @param speaker the label of the speaker the transcription distinguished
   * @param name the written name of the person behind the speaker
   * @param aclIdentity the access control identity of the user at the origin of the request
   * @throws IllegalAccessException When the access control identity isn't allowed to name the
   *           speakers of the file
   * @throws ObjectNotFoundException When there is no file with the given identifier
   * @throws IllegalArgumentException When the file has no transcription to name speakers of,
   *           when the given speaker isn't one of its speakers, or when the given name isn't a
   *           usable one
   */
  public void setGuestSpeaker(String documentId,
                              String speaker,
                              String name,
                              long aclIdentity) throws IllegalAccessException,
                                                ObjectNotFoundException {
    // A guest has no identity to check. The speaker checks come first, so NO_SPEAKERS or
    // UNKNOWN_SPEAKER is reported before INVALID_NAME.
    checkNameable(documentId, speaker, null, aclIdentity);
    String guestName = toGuestName(name);
    // The "name:" prefix tells a guest name apart from an identity identifier, stored as bare
    // digits in the same map.
    documentFileService.setTranscriptionSpeaker(documentId, speaker, TranscriptSpeakers.GUEST_PREFIX + guestName, aclIdentity);
  }

  /**
   * Checks that the given access control identity may name the given speaker of the
   * transcription of the given file after the given identity.
   * @param documentId the identifier of the file to check
   * @param speaker the label of the speaker to name
   * @param identityId the identifier of the user to name the speaker after, or null
   * @param aclIdentity the access control identity of the user at the origin of the request
   * @throws IllegalAccessException When the access control identity isn't allowed to name the
   *           speakers of the file
   * @throws ObjectNotFoundException When there is no file with the given identifier
   * @throws IllegalArgumentException When the file has no transcription to name speakers of,
   *           when the given speaker isn't one of its speakers, or when the given identity
   *           isn't an enabled user
   */
  private void checkNameable(String documentId,
                             String speaker,
                             Long identityId,
                             long aclIdentity) throws IllegalAccessException, ObjectNotFoundException {
    // The state is read before the edit check, so a missing file fails with
    // ObjectNotFoundException and an unreadable one with IllegalAccessException first.
    TranscriptionState state = getState(documentId, aclIdentity);
    if (!canNameSpeakers(documentId, aclIdentity)) {
      throw new IllegalAccessException("User may not name the speakers of file " + documentId);
    }
    // Segments are read only for a DONE transcription; any other status gives no speakers, and
    // thus NO_SPEAKERS.
    Set<String> speakers = state.status() == TranscriptionStatus.DONE ? readSpeakers(getSegments(documentId, aclIdentity))
                                                                      : Set.of();
    if (speakers.isEmpty()) {
      throw new IllegalArgumentException(NO_SPEAKERS_MESSAGE);
    }
    if (!speakers.contains(speaker)) {
      throw new IllegalArgumentException(UNKNOWN_SPEAKER_MESSAGE);
    }
    // A null identity skips this check, since it clears the naming.
    if (identityId != null && !isEnabledUser(identityId)) {
      throw new IllegalArgumentException(NOT_A_USER_MESSAGE);
    }
  }

  /**
   * @param name the written name of a person
   * @return The name stripped of its surrounding blanks
   * @throws IllegalArgumentException When the name has no letter nor digit, is too long, or
   *           holds refused characters
   */
  public static String toGuestName(String name) {
    // Null is taken as empty and refused below; strip removes Unicode blanks, not only ASCII ones.
    String guestName = name == null ? "" : name.strip();
    // A blank name fails the first test. Lengths count code points: 80 characters outside the
    // Basic Multilingual Plane take 160 chars yet are accepted, while 81 letters are refused.
    if (guestName.codePoints().noneMatch(Character::isLetterOrDigit)
        || guestName.codePointCount(0, guestName.length()) > GUEST_NAME_MAX_LENGTH
        || guestName.codePoints().anyMatch(DocumentTranscriptionService::isRefusedInName)) {
      throw new IllegalArgumentException(INVALID_NAME_MESSAGE);
    }
    return guestName;
  }

  /**
   * @param codePoint a code point of the given name
   * @return Whether the code point is refused in the name of a speaker: the '|' separator,
   *         control characters, line and paragraph separators, and format characters other
   *         than the zero width joiner and non-joiner
   */
  private static boolean isRefusedInName(int codePoint) {
    int type = Character.getType(codePoint);
    // A zero width space, U+200B, is a format character and is refused here, unlike U+200C and
    // U+200D.
    return codePoint == '|' || Character.isISOControl(codePoint) || type == Character.LINE_SEPARATOR
           || type == Character.PARAGRAPH_SEPARATOR
           || (type == Character.FORMAT && codePoint != ZERO_WIDTH_NON_JOINER
               && codePoint != ZERO_WIDTH_JOINER);
  }

  /**
   * @param documentId the identifier of the file to check
   * @param aclIdentity the access control identity of the user at the origin of the request
   * @return Whether the given access control identity may ask to transcribe the file again
   * @throws IllegalAccessException When the access control identity isn't allowed to see the file
   *           at all
   */
  public boolean canRequestRetry(String documentId, long aclIdentity) throws IllegalAccessException {
    return documentFileService.hasEditPermissionOnDocument(documentId, aclIdentity);
  }

  /**
   * Asks to transcribe again a media file which has no done transcription, unless a
   * transcription is already in progress for it.
   * @param documentId the identifier of the file to transcribe again
   * @param aclIdentity the access control identity of the user at the origin of the request
   * @param username the name of the user at the origin of the request
   * @return Whether the request has been broadcast, false when a transcription is in progress
   * @throws IllegalAccessException When the access control identity isn't allowed to ask for it
   * @throws ObjectNotFoundException When there is no file with the given identifier
   * @throws IllegalArgumentException When no solution is installed to transcribe media files,
   *           the file isn't a media one, or its transcription is already done
   * @throws IllegalStateException When the request couldn't be broadcast
   */
  public boolean requestRetry(String documentId,
                              long aclIdentity,
                              String username) throws IllegalAccessException,
                                                ObjectNotFoundException {
    // Checked before the file is read, so UNAVAILABLE is reported even for a missing or unreadable
    // file.
    if (!isAvailable()) {
      throw new IllegalArgumentException(UNAVAILABLE_MESSAGE);
    }
    // The state is read before the permission check, so missing and unreadable files fail first
    // with their own exceptions.
    TranscriptionState state = getState(documentId, aclIdentity);
    if (!canRequestRetry(documentId, aclIdentity)) {
      throw new IllegalAccessException("User may not ask to transcribe file " + documentId + " again");
    }
    if (!state.media()) {
      throw new IllegalArgumentException(NOT_MEDIA_MESSAGE);
    }
    if (state.status() == TranscriptionStatus.DONE) {
      throw new IllegalArgumentException(ALREADY_DONE_MESSAGE);
    }
    // A run still in progress is not an error: nothing is broadcast and false is returned.
    if (state.isInProgress(System.currentTimeMillis())) {
      return false;
    }
    try {
      // The user name is the source of the event and the file identifier its data.
      listenerService.broadcast(TRANSCRIPTION_RETRY_REQUESTED_EVENT, username, documentId);
      return true;
    } catch (Exception e) {
      // Any listener failure becomes an IllegalStateException, with its cause kept.
      throw new IllegalStateException("Error asking to transcribe media file '%s' again".formatted(documentId),
                                      e);
    }
  }

  /**
   * @param segments a JSON array of the segments of a transcription
   * @return The labels of the speakers the transcription distinguished
   */
  private Set<String> readSpeakers(String segments) {
    // A speaker labelled in many segments counts once.
    Set<String> speakers = new HashSet<>();
    // Blank segments give no speakers rather than a parse error.
    if (StringUtils.isNotBlank(segments)) {
      for (JsonNode segment : objectMapper.readTree(segments)) {
        JsonNode segmentSpeaker = segment.get("speaker");
        // Segments without a string speaker are skipped.
        if (segmentSpeaker != null && segmentSpeaker.isString()) {
          speakers.add(segmentSpeaker.asString());
        }
      }
    }
    return speakers;
  }

  /**
   * @param identityId the identifier of an identity
   * @return Whether the identity is the one of an enabled user
   */
  private boolean isEnabledUser(long identityId) {
    // Looked up by internal identifier; an unknown one gives null, and thus false.
    Identity identity = identityManager.getIdentity(String.valueOf(identityId));
    // All four must hold, so a space identity, a deleted user and a disabled user are all refused.
    return identity != null && identity.isUser() && !identity.isDeleted() && identity.isEnable();
  }

  /**
   * Asks the chapters requesters to generate the chapters of the transcription of the given
   * file, when it is done, has segments and still no chapters.
   * @param documentId the identifier of the file to generate the chapters of
   * @param aclIdentity the access control identity of the user at the origin of the request
   * @return Whether any requester announced the chapters are coming, or not
   * @throws IllegalAccessException When the access control identity isn't allowed to read the
   *           file
   * @throws ObjectNotFoundException When there is no file with the given identifier
   */
  public boolean requestChapters(String documentId, long aclIdentity) throws IllegalAccessException,
                                                                      ObjectNotFoundException {
    // Without an installed transcriber no chapters are asked for, even for a done transcription.
    if (!isAvailable()) {
      return false;
    }
    TranscriptionState state = getState(documentId, aclIdentity);
    // Chapters are asked for only on a done transcription that has segments and no chapters yet.
    if (state.status() != TranscriptionStatus.DONE
        || !state.hasSegments()
        || state.hasChapters()) {
      return false;
    }
    if (chaptersRequesters == null) {
      return false;
    }
    boolean coming = false;
    for (TranscriptChaptersRequester requester : chaptersRequesters) {
      // The non short-circuit or asks every requester, even after one has accepted; an exception
      // thrown by one stops the rest.
      coming |= requester.requestChapters(documentId);
    }
    return coming;
  }

  /**
   * Gathers the possible speakers of the transcription of the given file. When an attendees
   * plugin knows the meeting of the recording, its enabled attendees are returned. Otherwise,
   * the owner, the users the file is shared with and, within the limit, the members of its
   * space are read, only enabled users being kept.
   * @param documentId the identifier of the file to give the speakers of
   * @return The identifiers of the candidate users, and whether they come from a meeting
   * @throws ObjectNotFoundException When there is no file with the given identifier
   */
  public TranscriptionSpeakerCandidates getSpeakerCandidates(String documentId) throws ObjectNotFoundException {
    Set<Long> attendees = new LinkedHashSet<>();
    boolean meeting = false;
    // Every plugin is asked; a failing one is logged and skipped. The attendees of several plugins
    // are merged in order, without duplicates.
    for (TranscriptionAttendeesPlugin plugin : attendeesPlugins) {
      try {
        Optional<List<Long>> pluginAttendees = plugin.getAttendees(documentId);
        // A present Optional, even an empty one, marks a meeting; null or an empty Optional means
        // the plugin doesn't know the recording.
        if (pluginAttendees != null && pluginAttendees.isPresent()) {
          meeting = true;
          attendees.addAll(pluginAttendees.get());
        }
      } catch (RuntimeException e) {
        LOG.warn("The attendees of the meeting of recording '{}' couldn't be read from {}",
                 documentId,
                 plugin.getClass().getName(),
                 e);
      }
    }
    // Meeting attendees replace the file audience entirely and aren't capped by MAX_CANDIDATES.
    if (meeting) {
      return new TranscriptionSpeakerCandidates(true,
                                                attendees.stream().filter(this::isEnabledUser).toList());
    }
    DocumentAudience audience = documentFileService.getDocumentAudience(documentId);
    // Insertion order keeps the owner first, then the shared users, then the members; a user found
    // in several groups appears once.
    Set<String> usernames = new LinkedHashSet<>();
    if (StringUtils.isNotBlank(audience.owner())) {
      usernames.add(audience.owner());
    }
    usernames.addAll(audience.users());
    // Without a group identifier, or with an unknown group, no space members are added.
    Space space = audience.spaceGroupId() == null ? null : spaceService.getSpaceByGroupId(audience.spaceGroupId());
    // Members are added all or none: only when the current count plus every member fits in
    // MAX_CANDIDATES. With an owner and 3 shared users (4), 46 members fit (50) and 47 don't.
    // Members already in the set still count toward the limit.
    if (space != null && space.getMembers() != null
        && usernames.size() + space.getMembers().length <= MAX_CANDIDATES) {
      usernames.addAll(List.of(space.getMembers()));
    }
    List<Long> candidates = new ArrayList<>();
    for (String username : usernames) {
      Identity identity = identityManager.getOrCreateUserIdentity(username);
      // Names without an identity are skipped, and only the first 50 enabled users in order are
      // kept, since the shared users alone may exceed the limit.
      if (identity != null && candidates.size() < MAX_CANDIDATES
          && isEnabledUser(Long.parseLong(identity.getId()))) {
        candidates.add(Long.parseLong(identity.getId()));
      }
    }
    return new TranscriptionSpeakerCandidates(false, candidates);
  }

  /**
   * Saves the speaker suggestions made on the given transcription, when it is still the one of
   * the file, then, when an owner is given, applies on their behalf the strong suggestions which
   * have no premise.
   * @param documentId the identifier of the file the transcription belongs to
   * @param suggestions the suggestions made on the transcription
   * @param ownerIdentityId the identifier of the identity naming the speakers automatically, or
   *          null to apply none of them
   * @param transcriptUpdated the date the transcription the suggestions are based on has been
   *          updated, in milliseconds since the Epoch
   * @return The kept suggestions, marked when automatically applied, or nothing when they
   *         couldn't be saved
   * @throws ObjectNotFoundException When there is no file with the given identifier
   */
  public List<TranscriptionSpeakerSuggestion> applySpeakerSuggestions(String documentId,
                                                                      List<TranscriptionSpeakerSuggestion> suggestions,
                                                                      Long ownerIdentityId,
                                                                      long transcriptUpdated) throws ObjectNotFoundException {
    // Every incoming suggestion is saved as not applied; only the loop below marks the ones it
    // applies. This list stays mutable for that loop, while an immutable copy is what gets saved.
    List<TranscriptionSpeakerSuggestion> kept =
                                              new ArrayList<>(suggestions.stream()
                                                                         .map(suggestion -> suggestion.withAutoApplied(false))
                                                                         .toList());
    // A refused save returns an empty list, and then no suggestion is applied.
    if (!documentFileService.saveTranscriptionSpeakerSuggestions(documentId,
                                                                 List.copyOf(kept),
                                                                 transcriptUpdated)) {
      return List.of();
    }
    // Without an owner the suggestions are only stored for a person to review.
    if (ownerIdentityId == null) {
      return kept;
    }
    // An indexed loop replaces each applied suggestion in place, keeping the input order.
    for (int i = 0; i < kept.size(); i++) {
      TranscriptionSpeakerSuggestion suggestion = kept.get(i);
      // Only strong suggestions without a premise are applied; the others depend on another naming
      // and wait for a person.
      if (suggestion.strong() && suggestion.premiseSpeaker() == null
          && autoName(documentId, suggestion, ownerIdentityId, transcriptUpdated)) {
        kept.set(i, suggestion.withAutoApplied(true));
      }
    }
    return kept;
  }

  /**
   * @param documentId the identifier of the file to read
   * @param aclIdentity the access control identity of the user at the origin of the request
   * @return The speaker proposals to show: automatically applied ones still holding, and others
   *         whose speaker and person aren't named yet and whose premise holds, each with the
   *         quotes of its evidence segments found in the transcription
   * @throws IllegalAccessException When the access control identity isn't allowed to name the
   *           speakers of the file
   * @throws ObjectNotFoundException When there is no file with the given identifier
   */
  public List<TranscriptionSpeakerProposal> getSpeakerProposals(String documentId,
                                                                long aclIdentity) throws IllegalAccessException,
                                                                                  ObjectNotFoundException {
    // Checked before anything about the file is read.
    if (!canNameSpeakers(documentId, aclIdentity)) {
      throw new IllegalAccessException("User may not name the speakers of file " + documentId);
    }
    List<TranscriptionSpeakerSuggestion> suggestions =
                                                     documentFileService.getTranscriptionSpeakerSuggestions(documentId,
                                                                                                            aclIdentity);
    // Without suggestions, neither the names nor the segments are read.
    if (suggestions.isEmpty()) {
      return List.of();
    }
    Map<String, String> named = getSpeakers(documentId, aclIdentity);
    // Evidence refers to segments by their position in this array.
    List<JsonNode> segments = readSegments(getSegments(documentId, aclIdentity));
    List<TranscriptionSpeakerProposal> proposals = new ArrayList<>();
    for (TranscriptionSpeakerSuggestion suggestion : suggestions) {
      String person = String.valueOf(suggestion.identityId());
      // An applied suggestion stays shown while its naming still stands. Any other is shown only
      // while its speaker is unnamed, its person names no other speaker, and its premise holds.
      // Named values are strings, hence the string form of the identity.
      boolean shown = suggestion.autoApplied() ? person.equals(named.get(suggestion.speaker()))
                                               : !named.containsKey(suggestion.speaker()) && !named.containsValue(person)
                                                 && premiseHolds(suggestion, named, suggestions);
      if (!shown) {
        continue;
      }
      List<TranscriptionQuote> quotes = new ArrayList<>();
      for (int index : suggestion.evidence()) {
        // Indexes outside the segments are skipped, and the proposal is still shown with the
        // remaining quotes.
        if (index >= 0 && index < segments.size()) {
          JsonNode segment = segments.get(index);
          // A missing speaker gives null and a missing text an empty string.
          quotes.add(new TranscriptionQuote(segment.path("start").asDouble(),
                                            segment.path("speaker").isString() ? segment.path("speaker").asString() : null,
                                            segment.path("text").asString("")));
        }
      }
      proposals.add(new TranscriptionSpeakerProposal(suggestion.speaker(),
                                                     suggestion.identityId(),
                                                     suggestion.strong(),
                                                     suggestion.autoApplied(),
                                                     quotes,
                                                     suggestion.premiseSpeaker(),
                                                     suggestion.premiseIdentityId()));
    }
    return proposals;
  }

  /**
   * @param suggestion the suggestion to read the premise of
   * @param named the named speakers of the transcription
   * @param suggestions all the suggestions kept about the transcription
   * @return Whether the premise of the suggestion holds: true without premise; otherwise,
   *         when the premise speaker is named, whether it is named after the premise identity,
   *         else whether a strong suggestion without premise names it after that identity
   */
  private static boolean premiseHolds(TranscriptionSpeakerSuggestion suggestion,
                                      Map<String, String> named,
                                      List<TranscriptionSpeakerSuggestion> suggestions) {
    if (suggestion.premiseSpeaker() == null) {
      return true;
    }
    // A premise speaker without a premise identity never holds.
    if (suggestion.premiseIdentityId() == null) {
      return false;
    }
    // Named values hold identity digits or "name:" guest names, so a guest name never matches the
    // premise identity.
    String premiseName = named.get(suggestion.premiseSpeaker());
    if (premiseName != null) {
      return premiseName.equals(String.valueOf(suggestion.premiseIdentityId()));
    }
    // When the premise speaker isn't named yet, a strong suggestion without a premise naming it
    // after that identity is enough, as applySpeakerSuggestions would apply such a suggestion.
    return suggestions.stream()
                      .anyMatch(other -> other.speaker().equals(suggestion.premiseSpeaker())
                                         && other.identityId() == suggestion.premiseIdentityId()
                                         && other.strong() && other.premiseSpeaker() == null);
  }

  /**
   * Removes the speaker suggestion of the given speaker of the given file.
   * @param documentId the identifier of the file to update
   * @param speaker the label of the speaker whose proposal to dismiss
   * @param aclIdentity the access control identity of the user at the origin of the request
   * @throws IllegalAccessException When the access control identity isn't allowed to name the
   *           speakers of the file
   * @throws ObjectNotFoundException When there is no file with the given identifier
   */
  public void dismissSpeakerProposal(String documentId, String speaker, long aclIdentity) throws IllegalAccessException,
                                                                                          ObjectNotFoundException {
    // Dismissing needs the same edit permission as naming.
    if (!canNameSpeakers(documentId, aclIdentity)) {
      throw new IllegalAccessException("User may not name the speakers of file " + documentId);
    }
    documentFileService.removeTranscriptionSpeakerSuggestion(documentId, speaker, aclIdentity);
  }

  /**
   * Applies a suggestion on behalf of the given identity, when it may name the speaker.
   * @param documentId the identifier of the file to update
   * @param suggestion the suggestion to apply
   * @param ownerIdentityId the identifier of the identity naming the speaker
   * @param transcriptUpdated the date the transcription the suggestion is based on has been
   *          updated, in milliseconds since the Epoch
   * @return Whether the suggestion has been applied, or not
   */
  private boolean autoName(String documentId,
                           TranscriptionSpeakerSuggestion suggestion,
                           long ownerIdentityId,
                           long transcriptUpdated) {
    try {
      // The owner acts as the access control identity, so automatic naming has exactly the owner's
      // rights and passes the same checks as a manual one.
      checkNameable(documentId, suggestion.speaker(), suggestion.identityId(), ownerIdentityId);
      return documentFileService.applyTranscriptionSpeakerSuggestion(documentId,
                                                                     suggestion,
                                                                     transcriptUpdated,
                                                                     ownerIdentityId);
    } catch (IllegalAccessException | ObjectNotFoundException | IllegalArgumentException
            | IllegalStateException e) {
      // Expected refusals are logged at debug and the speaker is left to a person. Returning false
      // lets the caller go on with the next suggestion.
      LOG.debug("Speaker {} of recording '{}' is left to a person to name",
                suggestion.speaker(),
                documentId,
                e);
      return false;
    } catch (RuntimeException e) {
      // Any other failure is logged at warn, but it still doesn't stop the remaining suggestions.
      LOG.warn("Error naming speaker {} of recording '{}' after its proposal, left to a person to name",
               suggestion.speaker(),
               documentId,
               e);
      return false;
    }
  }

  /**
   * @param segments a JSON array of the segments of a transcription
   * @return The segments read, empty when there is none of them
   */
  private List<JsonNode> readSegments(String segments) {
    List<JsonNode> nodes = new ArrayList<>();
    // Blank segments give an empty list rather than a parse error.
    if (StringUtils.isNotBlank(segments)) {
      objectMapper.readTree(segments).forEach(nodes::add);
    }
    return nodes;
  }

}
