/*
 * Declares the operations on the files of the documents: reading a file node, the space of its
 * drive and its audience, and reading the audio transcription of a media file, naming its
 * speakers and keeping the suggestions made about them. Members taking the access control
 * identity (a social identity id) check the read or edit permission of that user on the file.
 */
package org.welvelix.documents.service;

import java.util.List;
import java.util.Map;

import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.documents.model.AbstractNode;
import org.welvelix.documents.model.DocumentAudience;
import org.welvelix.documents.model.TranscriptionSpeakerSuggestion;
import org.welvelix.documents.model.TranscriptionState;

public interface DocumentFileService {

  /**
   * @return the node as seen by the given user
   */
  AbstractNode getDocumentById(String documentId, String username) throws IllegalAccessException, ObjectNotFoundException;

  /**
   * @return the group id of the space whose drive holds the node, or null
   */
  String getDocumentSpaceGroupId(String documentId);

  /**
   * Read as the system: the owner, the users the file is shared with (never null) and the space
   * group id of its drive.
   */
  DocumentAudience getDocumentAudience(String documentId) throws ObjectNotFoundException;

  /**
   * @return true when the user may edit the file, false when the user may only read it
   * @throws IllegalAccessException when the user may not see the file
   */
  boolean hasEditPermissionOnDocument(String documentId, long aclIdentity) throws IllegalAccessException;

  /**
   * @return the file seen as a media one with the state of its transcription, never null; its
   *         status is null when the file was never transcribed
   */
  TranscriptionState getTranscriptionState(String documentId, long aclIdentity) throws IllegalAccessException, ObjectNotFoundException;

  String getAudioTranscription(String documentId, long aclIdentity) throws IllegalAccessException, ObjectNotFoundException;

  /**
   * @return the JSON array of the timed segments, or null
   */
  String getTranscriptionSegments(String documentId, long aclIdentity) throws IllegalAccessException, ObjectNotFoundException;

  /**
   * @return the JSON array of the chapters, or null
   */
  String getTranscriptionChapters(String documentId, long aclIdentity) throws IllegalAccessException, ObjectNotFoundException;

  /**
   * @return the speaker label to identity id or "name:" guest name map, never null
   */
  Map<String, String> getTranscriptionSpeakers(String documentId, long aclIdentity) throws IllegalAccessException, ObjectNotFoundException;

  /**
   * Names the speaker after the value, or clears it when the value is null.
   * @throws org.welvelix.documents.model.TranscriptionBusyException on a concurrent change
   */
  void setTranscriptionSpeaker(String documentId, String speaker, String value, long aclIdentity) throws IllegalAccessException, ObjectNotFoundException;

  /**
   * Stores the suggestions made on the transcription updated at the given time.
   * @return false when the transcription has been updated since
   */
  boolean saveTranscriptionSpeakerSuggestions(String documentId,
                                              List<TranscriptionSpeakerSuggestion> suggestions,
                                              long transcriptUpdated) throws ObjectNotFoundException;

  /**
   * @return the stored suggestions, never null
   */
  List<TranscriptionSpeakerSuggestion> getTranscriptionSpeakerSuggestions(String documentId, long aclIdentity) throws IllegalAccessException, ObjectNotFoundException;

  /**
   * @throws org.welvelix.documents.model.TranscriptionBusyException on a concurrent change
   */
  void removeTranscriptionSpeakerSuggestion(String documentId, String speaker, long aclIdentity) throws IllegalAccessException, ObjectNotFoundException;

  /**
   * Names the speaker of the suggestion after its identity, when the transcription is still the
   * one updated at the given time, the speaker is unnamed and the identity names no other one.
   * @return whether the suggestion has been applied
   * @throws org.welvelix.documents.model.TranscriptionBusyException on a concurrent change
   */
  boolean applyTranscriptionSpeakerSuggestion(String documentId,
                                              TranscriptionSpeakerSuggestion suggestion,
                                              long transcriptUpdated,
                                              long ownerIdentityId) throws IllegalAccessException, ObjectNotFoundException;
}
