/*
 * Plain holder of a document's id, name and MIME type, with Lombok-made accessors, equality and
 * toString.
 */
package org.welvelix.documents.rest.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A document exposed outside its space.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExposedDocumentEntity {

  private String id;

  private String name;

  private String mimeType;

}
