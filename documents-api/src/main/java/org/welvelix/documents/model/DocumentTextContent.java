package org.welvelix.documents.model;

/**
 * Raw text content extracted from a document.
 *
 * @param text the extracted text; may be {@code null} or empty
 * @param status outcome of the extraction
 */
public record DocumentTextContent(String text, Status status) {

  /**
   * Outcome of an extraction attempt.
   */
  public enum Status {
    /** Already indexed; reused without re-parsing. */
    INDEXED,
    /** Freshly extracted. */
    EXTRACTED,
    /** File type not parseable. */
    UNSUPPORTED_FORMAT,
    /** File too large to be parsed. */
    TOO_LARGE,
    /** File parsed successfully but contained no extractable text. */
    NO_TEXT,
    /** Not a regular downloadable file (e.g. folder). */
    NOT_A_FILE,
    /** The parser was busy. */
    BUSY,
    /** Parsing did not complete within the time limit. */
    TIMED_OUT,
    /** The file could not be read from the underlying storage. */
    UNREADABLE
  }

  /**
   * Text and status are not checked against each other; either may be null.
   */
  public static DocumentTextContent of(String text, Status status) {
    return new DocumentTextContent(text, status);
  }

  /**
   * The text is always null here, so hasText() is always false for these results.
   */
  public static DocumentTextContent none(Status status) {
    return new DocumentTextContent(null, status);
  }

  /**
   * @return true when a non-blank text is available for indexing
   */
  public boolean hasText() {
    // Whitespace-only text counts as absent, and the status is never consulted, so an EXTRACTED
    // result can still report false.
    return text != null && !text.isBlank();
  }
}
