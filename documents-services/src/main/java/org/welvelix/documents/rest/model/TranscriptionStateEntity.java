package org.welvelix.documents.rest.model;

/**
 * REST DTO of the state of the audio transcription of a file.
 *
 * @param available       whether a transcriber is available
 * @param status          the status name, or null when the file was never transcribed
 * @param progress        short progress label
 * @param error           error message key
 * @param language        detected language
 * @param durationSeconds audio duration in whole seconds
 * @param updated         epoch millis of the last state change
 * @param hasSegments     whether the timed segments exist
 * @param hasChapters     whether the chapters exist
 * @param canRetry        whether the caller may ask to transcribe the file again
 */
public record TranscriptionStateEntity(boolean available, String status, String progress, String error, String language,
                                       Long durationSeconds, Long updated, boolean hasSegments, boolean hasChapters,
                                       boolean canRetry) {
}
