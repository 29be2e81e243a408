package org.welvelix.documents.mcp.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A public access link for a document.
 *
 * @param documentId     Document id
 * @param url            The public link URL
 * @param password       Protecting password
 * @param expirationDate Expiration date
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public record DocumentPublicLinkModel(
                                      @JsonProperty(value = "document_id") String documentId,
                                      @JsonProperty(value = "url") String url,
                                      @JsonProperty(value = "password") String password,
                                      @JsonProperty(value = "expiration_date") String expirationDate) {
}
