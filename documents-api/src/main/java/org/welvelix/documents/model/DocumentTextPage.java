package org.welvelix.documents.model;

import java.util.List;

/**
 * A window of a document's extracted text, with its outline and extraction
 * status.
 *
 * @param text the requested window of the body
 * @param offset the window's start offset into the body
 * @param totalChars the body's total length in characters
 * @param truncated whether the stored body is truncated
 * @param outline the document's headings in reading order
 * @param status the extraction status of the stored body
 */
public record DocumentTextPage(String text, long offset, long totalChars, boolean truncated,
                               List<DocumentOutlineEntry> outline, DocumentTextContent.Status status) {

  /**
   * A page with no text and no outline, carrying the given status.
   *
   * @param status the extraction status
   * @return the empty page
   */
  public static DocumentTextPage none(DocumentTextContent.Status status) {
    // Text is null and both offset and total are 0, so callers must check hasText before reading
    // the text.
    return new DocumentTextPage(null, 0, 0, false, List.of(), status);
  }

  /**
   * @return true when the body text is usable, i.e. extraction succeeded
   */
  public boolean hasText() {
    // This depends on the status alone. A truncated body still counts as usable, and so does a
    // null text carrying EXTRACTED.
    return status == DocumentTextContent.Status.EXTRACTED;
  }
}
