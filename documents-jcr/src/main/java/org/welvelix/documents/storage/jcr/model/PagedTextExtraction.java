package org.welvelix.documents.storage.jcr.model;

import java.nio.file.Path;
import java.util.List;

import org.welvelix.documents.model.DocumentOutlineEntry;
import org.welvelix.documents.model.DocumentTextContent;

/**
 * The result of extracting the text of a document once: the extracted text kept in a file in
 * UTF-16BE, with its total number of characters.
 */
public record PagedTextExtraction(Path file,
                                  long totalChars,
                                  boolean truncated,
                                  List<DocumentOutlineEntry> outline,
                                  DocumentTextContent.Status status) {

  /** An extraction carrying no text, with the given status. */
  public static PagedTextExtraction none(DocumentTextContent.Status status) {
    // No file, zero characters and an empty outline. Callers check the status before touching the
    // file, which is null here.
    return new PagedTextExtraction(null, 0, false, List.of(), status);
  }
}
