/* Stand-in for the portal host: a child node definition of a node type. */
package org.welvelix.services.jcr.core.nodetype;

import org.apache.jackrabbit.spi.Name;

import lombok.Getter;

@Getter
public class ChildDefinitionData {

  private final Name name;

  private final Name requiredType;

  public ChildDefinitionData(Name name, Name requiredType) {
    this.name = name;
    this.requiredType = requiredType;
  }
}
