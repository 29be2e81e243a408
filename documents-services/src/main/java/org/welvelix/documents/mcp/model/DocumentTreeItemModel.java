package org.welvelix.documents.mcp.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Lightweight folder tree entry.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public record DocumentTreeItemModel(
                                    @JsonProperty(value = "document_id") String id,
                                    String name,
                                    String path,
                                    List<DocumentTreeItemModel> children) {
}
