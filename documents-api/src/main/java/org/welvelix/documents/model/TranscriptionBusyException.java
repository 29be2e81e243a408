package org.welvelix.documents.model;

/**
 * Signals that a transcription is already in progress.
 */
public class TranscriptionBusyException extends IllegalStateException {

  private static final long serialVersionUID = 1L;

  /**
   * Being an IllegalStateException, it is unchecked and is caught by existing
   * IllegalStateException handlers.
   */
  public TranscriptionBusyException(String message) {
    super(message);
  }
}
