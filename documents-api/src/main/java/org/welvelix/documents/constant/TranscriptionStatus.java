package org.welvelix.documents.constant;

/**
 * Lifecycle of an audio transcription.
 */
public enum TranscriptionStatus {
  /**
   * QUEUED and PROCESSING count as in progress only while the state's last update is under an hour
   * old.
   */
  QUEUED, PROCESSING, DONE, FAILED
}
