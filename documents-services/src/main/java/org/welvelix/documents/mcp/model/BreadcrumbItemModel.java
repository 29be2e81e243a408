package org.welvelix.documents.mcp.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Lightweight breadcrumb entry.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public record BreadcrumbItemModel(
                                  @JsonProperty(value = "document_id") String id,
                                  String name,
                                  String path) {
}
