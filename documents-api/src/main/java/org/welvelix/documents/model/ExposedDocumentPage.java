package org.welvelix.documents.model;

import java.util.List;

/**
 * A page of {@link ExposedDocument} and the total matching size.
 */
public record ExposedDocumentPage(List<ExposedDocument> documents, int size) {

  public ExposedDocumentPage {
    // Null becomes an empty list; the copy is unmodifiable and rejects null elements.
    documents = documents == null ? List.of() : List.copyOf(documents);
  }
}
