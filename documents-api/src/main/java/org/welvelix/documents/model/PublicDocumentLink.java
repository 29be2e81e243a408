package org.welvelix.documents.model;

/**
 * A public link identifier and the id of the node it targets.
 */
public record PublicDocumentLink(long id, String nodeId) {

}
