package org.welvelix.documents.mcp.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A chunk of the extracted text of a document.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record DocumentTextPartModel(
                                    @JsonProperty(value = "document_id") String id,
                                    String name,
                                    DocumentHeadingModel section,
                                    long offset,
                                    @JsonProperty(value = "end_offset") long endOffset,
                                    @JsonProperty(value = "total_chars") long totalChars,
                                    @JsonProperty(value = "next_offset") Long nextOffset,
                                    boolean truncated,
                                    String text) {
}
