/* Stand-in for the portal host: a node type as read from a node-type file. */
package org.welvelix.services.jcr.core.nodetype;

import org.apache.jackrabbit.spi.Name;

import lombok.Getter;

@Getter
public class NodeTypeData {

  private final Name                     name;

  private final boolean                  mixin;

  private final Name[]                   declaredSupertypeNames;

  private final PropertyDefinitionData[] declaredPropertyDefinitions;

  private final ChildDefinitionData[]    declaredChildNodeDefinitions;

  public NodeTypeData(Name name,
                      boolean mixin,
                      Name[] declaredSupertypeNames,
                      PropertyDefinitionData[] declaredPropertyDefinitions,
                      ChildDefinitionData[] declaredChildNodeDefinitions) {
    this.name = name;
    this.mixin = mixin;
    this.declaredSupertypeNames = declaredSupertypeNames;
    this.declaredPropertyDefinitions = declaredPropertyDefinitions;
    this.declaredChildNodeDefinitions = declaredChildNodeDefinitions;
  }
}
