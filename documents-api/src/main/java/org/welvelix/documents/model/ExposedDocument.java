/*
 * Immutable view of a document: id, name, MIME type, folder flag and owner.
 */
package org.welvelix.documents.model;

public record ExposedDocument(String id,
                              String name,
                              String mimeType,
                              boolean folder,
                              String owner) {

}
