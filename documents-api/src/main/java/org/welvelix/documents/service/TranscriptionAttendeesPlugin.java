package org.welvelix.documents.service;

import java.util.List;
import java.util.Optional;

/**
 * Provides the attendees of the event a transcription relates to.
 */
public interface TranscriptionAttendeesPlugin {

  /**
   * @param eventId the event id
   * @return the attendee identity ids, when known
   */
  Optional<List<Long>> getAttendees(String eventId);
}
