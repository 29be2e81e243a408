package org.welvelix.documents.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Common part of the document tree's nodes.
 */
@Data
@NoArgsConstructor
public abstract class AbstractNode {

  private String id;

  private String name;

  private String path;
}
