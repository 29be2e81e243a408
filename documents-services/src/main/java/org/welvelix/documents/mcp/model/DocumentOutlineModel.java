/*
 * Groups a document's id, name, total character count and a truncated flag with its list of
 * headings.
 */
package org.welvelix.documents.mcp.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Only null values are dropped, so totalChars and truncated are always written and headings are
 * omitted when null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record DocumentOutlineModel(
                                   @JsonProperty(value = "document_id") String id,
                                   String name,
                                   @JsonProperty(value = "total_chars") long totalChars,
                                   boolean truncated,
                                   List<DocumentHeadingModel> headings) {
}
