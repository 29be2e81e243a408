/* Stand-in for the portal host: the definition of a property, declared by a node type or taken from the property itself. */
package org.welvelix.services.jcr.impl.core.nodetype;

import javax.jcr.Value;
import javax.jcr.nodetype.NodeType;
import javax.jcr.nodetype.PropertyDefinition;
import javax.jcr.version.OnParentVersionAction;

public class PropertyDefinitionImpl implements PropertyDefinition {

  private final NodeType declaringNodeType;

  private final String   name;

  private final int      requiredType;

  private final boolean  multiple;

  private final boolean  autoCreated;

  private final boolean  mandatory;

  private final boolean  isProtected;

  private final int      onParentVersion;

  public PropertyDefinitionImpl(NodeType declaringNodeType,
                                String name,
                                int requiredType,
                                boolean multiple,
                                boolean autoCreated,
                                boolean mandatory,
                                boolean isProtected,
                                int onParentVersion) {
    this.declaringNodeType = declaringNodeType;
    this.name = name;
    this.requiredType = requiredType;
    this.multiple = multiple;
    this.autoCreated = autoCreated;
    this.mandatory = mandatory;
    this.isProtected = isProtected;
    this.onParentVersion = onParentVersion;
  }

  /** The definition of a property no node type declares. */
  public PropertyDefinitionImpl(String name, int type, boolean multiple) {
    this(null, name, type, multiple, false, false, false, OnParentVersionAction.COPY);
  }

  @Override
  public NodeType getDeclaringNodeType() {
    // JCR returns the node type that declares this definition, while this stub throws
    // UnsupportedOperationException even though it holds declaringNodeType.
    throw new UnsupportedOperationException();
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public int getRequiredType() {
    return requiredType;
  }

  @Override
  public boolean isMultiple() {
    return multiple;
  }

  @Override
  public boolean isAutoCreated() {
    return autoCreated;
  }

  @Override
  public boolean isMandatory() {
    return mandatory;
  }

  @Override
  public boolean isProtected() {
    return isProtected;
  }

  @Override
  public int getOnParentVersion() {
    return onParentVersion;
  }

  /**
   * JCR returns the value constraints and the default values, while this stub throws
   * UnsupportedOperationException for both.
   */
  @Override
  public String[] getValueConstraints() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Value[] getDefaultValues() {
    throw new UnsupportedOperationException();
  }
}
