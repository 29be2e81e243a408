package org.welvelix.documents.model;

import java.util.List;

/**
 * A speaker identity proposal with its supporting quotes.
 *
 * @param speaker     the diarized speaker label
 * @param identityId  the proposed identity
 * @param strong      whether the match is strong
 * @param autoApplied true when the proposal was applied to the assignments
 * @param quotes      the supporting quotes
 * @param premiseSpeaker the speaker label that said the premise quote
 * @param premiseIdentityId the identity assigned to that speaker
 */
public record TranscriptionSpeakerProposal(String speaker, long identityId, boolean strong,
                                           boolean autoApplied, List<TranscriptionQuote> quotes,
                                           String premiseSpeaker, Long premiseIdentityId) {
}
