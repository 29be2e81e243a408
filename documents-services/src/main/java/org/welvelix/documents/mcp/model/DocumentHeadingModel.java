package org.welvelix.documents.mcp.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One section of a document outline.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record DocumentHeadingModel(
                                   int index,
                                   int level,
                                   String title,
                                   long offset,
                                   @JsonProperty(value = "end_offset") long endOffset,
                                   Integer page) {
}
