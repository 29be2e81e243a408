package org.welvelix.documents.rest.model;

/**
 * REST DTO of a named speaker of a transcription: a user, or a guest with only a name.
 *
 * @param speaker    the speaker label of the transcription
 * @param identityId the user's identity id, null for a guest
 * @param remoteId   the user's name, null for a guest
 * @param fullName   the user's full name, or the guest's name
 * @param avatarUrl  the user's avatar, null for a guest
 * @param guest      whether the speaker is a guest
 */
public record TranscriptionSpeakerEntity(String speaker, String identityId, String remoteId, String fullName, String avatarUrl,
                                         boolean guest) {
}
