/*
 * Lombok data holder giving a document's name, MIME type and its locked and expired access flags.
 */
package org.welvelix.documents.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PublicDocumentInfo {

  private String  documentName;
  private String  mimeType;
  private boolean accessLocked;
  private boolean accessExpired;
}
