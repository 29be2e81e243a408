package org.welvelix.documents.rest.model;

import java.util.List;

import org.welvelix.documents.model.TranscriptionQuote;

/**
 * REST DTO of a person proposed for a speaker of a transcription.
 *
 * @param speaker         the speaker label of the transcription
 * @param identityId      the person's identity id
 * @param remoteId        the person's user name
 * @param fullName        the person's full name
 * @param avatarUrl       the person's avatar
 * @param strong          whether the match is strong
 * @param autoApplied     whether the proposal was applied automatically
 * @param quotes          the quotes the proposal rests on
 * @param premiseSpeaker  the speaker label that said the premise quote
 * @param premiseFullName the full name of the person named for that speaker
 */
public record TranscriptionSpeakerProposalEntity(String speaker, String identityId, String remoteId, String fullName,
                                                 String avatarUrl, boolean strong, boolean autoApplied,
                                                 List<TranscriptionQuote> quotes, String premiseSpeaker,
                                                 String premiseFullName) {
}
