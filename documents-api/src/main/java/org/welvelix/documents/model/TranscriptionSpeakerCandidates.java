package org.welvelix.documents.model;

import java.util.List;

/**
 * Candidate identities for speaker assignment.
 *
 * @param attendees  true when {@code identityIds} are attendees
 * @param identityIds the candidate identity ids
 */
public record TranscriptionSpeakerCandidates(boolean attendees, List<Long> identityIds) {
}
