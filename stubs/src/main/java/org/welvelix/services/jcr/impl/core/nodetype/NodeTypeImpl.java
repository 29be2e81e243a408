/* Stand-in for the portal host: a registered node type, with its supertypes and property definitions. */
package org.welvelix.services.jcr.impl.core.nodetype;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.Value;
import javax.jcr.nodetype.NodeDefinition;
import javax.jcr.nodetype.NodeType;
import javax.jcr.nodetype.PropertyDefinition;

public class NodeTypeImpl implements NodeType {

  private final NodeTypeManagerImpl      manager;

  private final String                   name;

  private final boolean                  mixin;

  private final List<String>             declaredSupertypes;

  private final List<PropertyDefinition> declaredProperties = new ArrayList<>();

  NodeTypeImpl(NodeTypeManagerImpl manager, String name, boolean mixin, List<String> declaredSupertypes) {
    this.manager = manager;
    this.name = name;
    this.mixin = mixin;
    this.declaredSupertypes = declaredSupertypes;
  }

  void declare(PropertyDefinition property) {
    declaredProperties.add(property);
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public boolean isMixin() {
    return mixin;
  }

  @Override
  public NodeType[] getDeclaredSupertypes() {
    return declaredSupertypes.stream().map(manager::get).toArray(NodeType[]::new);
  }

  @Override
  public NodeType[] getSupertypes() {
    Set<NodeType> all = new LinkedHashSet<>();
    for (NodeType supertype : getDeclaredSupertypes()) {
      all.add(supertype);
      all.addAll(List.of(supertype.getSupertypes()));
    }
    return all.toArray(NodeType[]::new);
  }

  @Override
  public boolean isNodeType(String nodeTypeName) {
    return name.equals(nodeTypeName) || declaredSupertypes.stream().anyMatch(type -> manager.get(type).isNodeType(nodeTypeName));
  }

  @Override
  public PropertyDefinition[] getDeclaredPropertyDefinitions() {
    return declaredProperties.toArray(PropertyDefinition[]::new);
  }

  @Override
  public PropertyDefinition[] getPropertyDefinitions() {
    List<PropertyDefinition> all = new ArrayList<>(declaredProperties);
    for (NodeType supertype : getSupertypes()) {
      all.addAll(List.of(supertype.getDeclaredPropertyDefinitions()));
    }
    return all.toArray(PropertyDefinition[]::new);
  }

  /**
   * JCR answers each of these methods, down to toString, from the type's definitions, while this
   * stub throws UnsupportedOperationException from every one of them.
   */
  @Override
  public boolean hasOrderableChildNodes() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getPrimaryItemName() {
    throw new UnsupportedOperationException();
  }

  @Override
  public NodeDefinition[] getChildNodeDefinitions() {
    throw new UnsupportedOperationException();
  }

  @Override
  public NodeDefinition[] getDeclaredChildNodeDefinitions() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean canSetProperty(String propertyName, Value value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean canSetProperty(String propertyName, Value[] values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean canAddChildNode(String childNodeName) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean canAddChildNode(String childNodeName, String nodeTypeName) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean canRemoveItem(String itemName) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String toString() {
    return name;
  }
}
