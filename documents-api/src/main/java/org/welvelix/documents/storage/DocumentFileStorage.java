package org.welvelix.documents.storage;

import java.util.List;
import java.util.Map;

import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.documents.model.AbstractNode;
import org.welvelix.documents.model.DocumentAudience;
import org.welvelix.documents.model.TranscriptionSpeakerSuggestion;
import org.welvelix.documents.model.TranscriptionState;
import org.welvelix.services.security.Identity;

/**
 * Accesses the files of the documents and the audio transcriptions kept on them. Members taking an
 * access control identity read or write as that user, refusing with IllegalAccessException what the
 * user may not do and with ObjectNotFoundException a file that doesn't exist; the others read as
 * the system.
 */
public interface DocumentFileStorage {

  AbstractNode getDocumentById(String documentId, Identity aclIdentity) throws IllegalAccessException, ObjectNotFoundException;

  /**
   * @return the group id of the space whose drive holds the node, or null
   */
  String getDocumentSpaceGroupId(String documentId);

  DocumentAudience getDocumentAudience(String documentId) throws ObjectNotFoundException;

  /**
   * @return whether the user may edit the file
   * @throws IllegalAccessException when the user may not see it
   */
  boolean hasEditPermission(String documentId, Identity aclIdentity) throws IllegalAccessException;

  TranscriptionState getTranscriptionState(String documentId, Identity aclIdentity) throws IllegalAccessException, ObjectNotFoundException;

  String getTranscriptionText(String documentId, Identity aclIdentity) throws IllegalAccessException, ObjectNotFoundException;

  String getTranscriptionSegments(String documentId, Identity aclIdentity) throws IllegalAccessException, ObjectNotFoundException;

  String getTranscriptionChapters(String documentId, Identity aclIdentity) throws IllegalAccessException, ObjectNotFoundException;

  Map<String, String> getTranscriptionSpeakers(String documentId, Identity aclIdentity) throws IllegalAccessException, ObjectNotFoundException;

  /**
   * Needs the edit permission; a null value unnames the speaker.
   */
  void setTranscriptionSpeaker(String documentId, String speaker, String value, Identity aclIdentity) throws IllegalAccessException, ObjectNotFoundException;

  boolean saveTranscriptionSpeakerSuggestions(String documentId,
                                              List<TranscriptionSpeakerSuggestion> suggestions,
                                              long transcriptUpdated) throws ObjectNotFoundException;

  List<TranscriptionSpeakerSuggestion> getTranscriptionSpeakerSuggestions(String documentId, Identity aclIdentity) throws IllegalAccessException, ObjectNotFoundException;

  /**
   * Needs the edit permission.
   */
  void removeTranscriptionSpeakerSuggestion(String documentId, String speaker, Identity aclIdentity) throws IllegalAccessException, ObjectNotFoundException;

  /**
   * Needs the edit permission.
   */
  boolean applyTranscriptionSpeakerSuggestion(String documentId,
                                              TranscriptionSpeakerSuggestion suggestion,
                                              long transcriptUpdated,
                                              Identity aclIdentity) throws IllegalAccessException, ObjectNotFoundException;
}
