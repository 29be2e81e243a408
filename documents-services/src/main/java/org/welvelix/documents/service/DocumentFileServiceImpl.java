/*
 * Forwards each document and transcription call to DocumentFileStorage, after turning the caller
 * into the access control Identity that the storage receives. The caller is given either as a user
 * name or as a social identity id. Methods that take a long identity go through getAclIdentity,
 * which throws IllegalAccessException for a missing or non-user identity before storage is
 * reached. getDocumentSpaceGroupId, getDocumentAudience and saveTranscriptionSpeakerSuggestions
 * take no caller, so this layer makes no identity check on those paths. The class keeps no state
 * beyond its three injected collaborators.
 */
package org.welvelix.documents.service;

import java.util.List;
import java.util.Map;

import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.documents.model.AbstractNode;
import org.welvelix.documents.model.DocumentAudience;
import org.welvelix.documents.model.TranscriptionSpeakerSuggestion;
import org.welvelix.documents.model.TranscriptionState;
import org.welvelix.documents.storage.DocumentFileStorage;
import org.welvelix.portal.config.UserACL;
import org.welvelix.services.security.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.springframework.stereotype.Service;

/**
 * Reads the files of the documents and their transcriptions through the {@link DocumentFileStorage},
 * as the user of the given social identity.
 */
@Service
public class DocumentFileServiceImpl implements DocumentFileService {

  private final DocumentFileStorage documentFileStorage;

  private final IdentityManager     identityManager;

  private final UserACL             userAcl;

  public DocumentFileServiceImpl(DocumentFileStorage documentFileStorage, IdentityManager identityManager, UserACL userAcl) {
    this.documentFileStorage = documentFileStorage;
    this.identityManager = identityManager;
    this.userAcl = userAcl;
  }

  @Override
  public AbstractNode getDocumentById(String documentId, String username) throws IllegalAccessException, ObjectNotFoundException {
    // The user name goes straight to UserACL without the social identity lookup, so unlike the
    // identity-id methods there is no is-a-user check here.
    return documentFileStorage.getDocumentById(documentId, userAcl.getUserIdentity(username));
  }

  /**
   * No caller is passed, so the group id is not limited by any user's rights at this layer.
   */
  @Override
  public String getDocumentSpaceGroupId(String documentId) {
    return documentFileStorage.getDocumentSpaceGroupId(documentId);
  }

  @Override
  public DocumentAudience getDocumentAudience(String documentId) throws ObjectNotFoundException {
    return documentFileStorage.getDocumentAudience(documentId);
  }

  @Override
  public boolean hasEditPermissionOnDocument(String documentId, long aclIdentity) throws IllegalAccessException {
    // An identity id that is not a user's throws IllegalAccessException instead of returning
    // false.
    return documentFileStorage.hasEditPermission(documentId, getAclIdentity(aclIdentity));
  }

  @Override
  public TranscriptionState getTranscriptionState(String documentId, long aclIdentity) throws IllegalAccessException,
                                                                                       ObjectNotFoundException {
    // A non-user identity fails in getAclIdentity before the storage is asked for the state.
    return documentFileStorage.getTranscriptionState(documentId, getAclIdentity(aclIdentity));
  }

  @Override
  public String getAudioTranscription(String documentId, long aclIdentity) throws IllegalAccessException, ObjectNotFoundException {
    return documentFileStorage.getTranscriptionText(documentId, getAclIdentity(aclIdentity));
  }

  @Override
  public String getTranscriptionSegments(String documentId, long aclIdentity) throws IllegalAccessException, ObjectNotFoundException {
    return documentFileStorage.getTranscriptionSegments(documentId, getAclIdentity(aclIdentity));
  }

  @Override
  public String getTranscriptionChapters(String documentId, long aclIdentity) throws IllegalAccessException, ObjectNotFoundException {
    return documentFileStorage.getTranscriptionChapters(documentId, getAclIdentity(aclIdentity));
  }

  @Override
  public Map<String, String> getTranscriptionSpeakers(String documentId, long aclIdentity) throws IllegalAccessException,
                                                                                           ObjectNotFoundException {
    return documentFileStorage.getTranscriptionSpeakers(documentId, getAclIdentity(aclIdentity));
  }

  @Override
  public void setTranscriptionSpeaker(String documentId, String speaker, String value, long aclIdentity) throws IllegalAccessException,
                                                                                                       ObjectNotFoundException {
    // The speaker value is written only after the identity resolves to a user.
    documentFileStorage.setTranscriptionSpeaker(documentId, speaker, value, getAclIdentity(aclIdentity));
  }

  @Override
  public boolean saveTranscriptionSpeakerSuggestions(String documentId,
                                                     List<TranscriptionSpeakerSuggestion> suggestions,
                                                     long transcriptUpdated) throws ObjectNotFoundException {
    // No caller identity is resolved here; the transcriptUpdated stamp is handed to storage
    // together with the suggestions.
    return documentFileStorage.saveTranscriptionSpeakerSuggestions(documentId, suggestions, transcriptUpdated);
  }

  @Override
  public List<TranscriptionSpeakerSuggestion> getTranscriptionSpeakerSuggestions(String documentId,
                                                                                 long aclIdentity) throws IllegalAccessException,
                                                                                                   ObjectNotFoundException {
    return documentFileStorage.getTranscriptionSpeakerSuggestions(documentId, getAclIdentity(aclIdentity));
  }

  @Override
  public void removeTranscriptionSpeakerSuggestion(String documentId, String speaker, long aclIdentity) throws IllegalAccessException,
                                                                                                      ObjectNotFoundException {
    // Removal follows the same identity resolution as reading the suggestions.
    documentFileStorage.removeTranscriptionSpeakerSuggestion(documentId, speaker, getAclIdentity(aclIdentity));
  }

  @Override
  public boolean applyTranscriptionSpeakerSuggestion(String documentId,
                                                     TranscriptionSpeakerSuggestion suggestion,
                                                     long transcriptUpdated,
                                                     long ownerIdentityId) throws IllegalAccessException, ObjectNotFoundException {
    // The owner's social identity id is resolved and used as the ACL identity. If that owner is
    // not a user, the apply fails with IllegalAccessException.
    return documentFileStorage.applyTranscriptionSpeakerSuggestion(documentId,
                                                                   suggestion,
                                                                   transcriptUpdated,
                                                                   getAclIdentity(ownerIdentityId));
  }

  /**
   * @return the access control identity of the user of a social identity
   * @throws IllegalAccessException when the social identity is no user's
   */
  private Identity getAclIdentity(long identityId) throws IllegalAccessException {
    // Social identities are looked up by the decimal string of the id, so 42 is looked up as "42".
    org.welvelix.social.core.identity.model.Identity identity = identityManager.getIdentity(String.valueOf(identityId));
    // This rejects both a missing identity and one that is not a user, such as a space identity,
    // before its remote id is used.
    if (identity == null || !identity.isUser()) {
      throw new IllegalAccessException("Identity " + identityId + " is no user");
    }
    // The remote id is passed in the place where getDocumentById passes a user name.
    return userAcl.getUserIdentity(identity.getRemoteId());
  }
}
