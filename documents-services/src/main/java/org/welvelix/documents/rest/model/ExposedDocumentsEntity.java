/*
 * Lombok-generated REST model for one page of exposed documents; the all-args constructor takes
 * documents, size, offset and limit, in field order.
 */
package org.welvelix.documents.rest.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Page of exposed documents.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExposedDocumentsEntity {

  private List<ExposedDocumentEntity> documents;

  private int                         size;

  private int                         offset;

  private int                         limit;

}
