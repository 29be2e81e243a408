package org.welvelix.documents.model;

import java.util.List;

/**
 * A speaker identity suggestion with the indices of its supporting turns.
 *
 * @param speaker        the diarization label the name sits on
 * @param identityId     the identity the name resolved to
 * @param strong         whether the match is strong
 * @param autoApplied    whether the assignment was written
 * @param evidence       sequence indices of the supporting turns
 * @param premiseSpeaker the speaker label that said the premise quote
 * @param premiseIdentityId the identity assigned to that speaker
 */
public record TranscriptionSpeakerSuggestion(String speaker, long identityId, boolean strong,
                                             boolean autoApplied, List<Integer> evidence,
                                             String premiseSpeaker, Long premiseIdentityId) {

  /**
   * Constructor without premise attribution.
   */
  public TranscriptionSpeakerSuggestion(String speaker, long identityId, boolean strong,
                                        boolean autoApplied, List<Integer> evidence) {
    // Both premise fields are null here, which marks a suggestion with no premise attribution.
    this(speaker, identityId, strong, autoApplied, evidence, null, null);
  }

  /**
   * @return a copy flagged auto-applied (or not)
   */
  public TranscriptionSpeakerSuggestion withAutoApplied(boolean autoApplied) {
    // Every other field is carried over unchanged, including the premise fields. The copy shares
    // the same evidence list instance.
    return new TranscriptionSpeakerSuggestion(speaker, identityId, strong, autoApplied,
                                              evidence, premiseSpeaker, premiseIdentityId);
  }
}
