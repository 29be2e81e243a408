package org.welvelix.documents.model;

import lombok.Builder;

import org.welvelix.documents.constant.TranscriptionStatus;

/**
 * Lifecycle state of an audio transcription.
 *
 * @param status          lifecycle status
 * @param progress        short progress label
 * @param error           error message
 * @param language        detected language, e.g. "fr"
 * @param durationSeconds audio duration in whole seconds
 * @param updated         epoch millis of this state snapshot — also the
 *                        liveness signal for {@link #isInProgress(long)}
 * @param hasSegments     whether the timestamped body exists
 * @param hasChapters     whether chapter markers exist
 * @param media           whether the media stream can be served
 */
@Builder(toBuilder = true)
public record TranscriptionState(TranscriptionStatus status, String progress, String error, String language,
                                 Long durationSeconds, Long updated, boolean hasSegments, boolean hasChapters,
                                 boolean media) {

  /** An attempt with no update for this long is considered stale. */
  public static final long STALE_MILLIS = 60 * 60 * 1000L;

  /**
   * A transcription attempt counts as in progress only while its last update
   * is recent; otherwise it is treated as stale.
   *
   * @param now current epoch millis
   * @return whether the transcription is queued or processing and not stale
   */
  public boolean isInProgress(long now) {
    // DONE, FAILED, a null status and a null updated are never in progress. The cutoff is
    // 3,600,000 ms, one hour, and an attempt exactly an hour old is already stale. An updated
    // value in the future gives a negative age and still counts.
    return (status == TranscriptionStatus.QUEUED || status == TranscriptionStatus.PROCESSING)
        && updated != null && now - updated < STALE_MILLIS;
  }
}
