package org.welvelix.documents.model;

/**
 * One transcript quote: its start moment in seconds, the speaker label and
 * the quoted text.
 */
public record TranscriptionQuote(double start, String speaker, String text) {
}
