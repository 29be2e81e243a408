/*
 * Pairs an owner id with a byte total, serialized as owner_id and size_in_bytes.
 */
package org.welvelix.documents.mcp.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public record DocumentsSizeModel(
                                 @JsonProperty(value = "owner_id") long ownerId,
                                 @JsonProperty(value = "size_in_bytes") long sizeInBytes) {}
