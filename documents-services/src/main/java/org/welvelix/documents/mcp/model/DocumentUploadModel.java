package org.welvelix.documents.mcp.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Resumable upload status. {@code next_index} is the piece expected next.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record DocumentUploadModel(
                                  @JsonProperty(value = "upload_id") String uploadId,
                                  @JsonProperty(value = "parent_folder_id") String parentFolderId,
                                  String name,
                                  long size,
                                  @JsonProperty(value = "received_bytes") long receivedBytes,
                                  @JsonProperty(value = "next_index") int nextIndex,
                                  @JsonProperty(value = "max_bytes") long maxBytes,
                                  @JsonProperty(value = "chunk_chars") int chunkChars,
                                  @JsonProperty(value = "expires_in_minutes") long expiresInMinutes,
                                  DocumentModel document) {
}
