package org.welvelix.documents.rest.model;

import java.util.List;

/**
 * REST DTO of the named speakers of a transcription.
 *
 * @param canEdit  whether the caller may name the speakers
 * @param speakers the named speakers
 */
public record TranscriptionSpeakersEntity(boolean canEdit, List<TranscriptionSpeakerEntity> speakers) {
}
