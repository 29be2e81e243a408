/*
 * Lombok node for a trashed item, adding restore path, MIME type, size and folder flag to
 * AbstractNode.
 */
package org.welvelix.documents.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = false)
@NoArgsConstructor
@AllArgsConstructor
public class TrashElementNode extends AbstractNode {

  private String  restorePath;

  private String  mimeType;

  private long    size;

  private boolean isFolder;
}
