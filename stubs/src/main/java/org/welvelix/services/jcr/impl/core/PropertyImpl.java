/* Stand-in for the portal host: a property seen through a session; every call reads the session's view of it. */
package org.welvelix.services.jcr.impl.core;

import java.io.InputStream;
import java.util.Calendar;

import javax.jcr.ItemVisitor;
import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.ValueFormatException;
import javax.jcr.nodetype.PropertyDefinition;

import org.welvelix.services.jcr.impl.core.NodeData.PropertyData;
import org.welvelix.services.jcr.impl.core.nodetype.PropertyDefinitionImpl;

/**
 * Keeps its parent node and name and reads the property's state from the session each time a
 * value, type or definition is asked for, so a property removed in the meantime gives
 * PathNotFoundException; changes go through the parent's setProperty.
 */
public class PropertyImpl extends ItemImpl implements Property {

  private final NodeImpl parent;

  private final String   name;

  PropertyImpl(NodeImpl parent, String name) {
    super(parent.session, parent.nodeId);
    this.parent = parent;
    this.name = name;
  }

  private PropertyData propertyData() throws RepositoryException {
    PropertyData data = nodeData().properties.get(name);
    if (data == null) {
      throw new PathNotFoundException("No property " + name + " on " + parent.getPath());
    }
    return data;
  }

  @Override
  public String getPath() throws RepositoryException {
    String parentPath = parent.getPath();
    return (parentPath.equals("/") ? "" : parentPath) + "/" + name;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public Node getParent() {
    return parent;
  }

  @Override
  public boolean isNode() {
    return false;
  }

  @Override
  public boolean isNew() {
    return parent.isNew();
  }

  @Override
  public boolean isModified() {
    return parent.isModified();
  }

  @Override
  public void accept(ItemVisitor visitor) throws RepositoryException {
    visitor.visit(this);
  }

  @Override
  public void remove() throws RepositoryException {
    propertyData();
    parent.setProperty(name, (Value) null);
  }

  @Override
  public int getType() throws RepositoryException {
    return propertyData().type();
  }

  @Override
  public PropertyDefinition getDefinition() throws RepositoryException {
    PropertyData data = propertyData();
    PropertyDefinition declared = session.definition(nodeData(), name);
    return declared != null && declared.isMultiple() == data.multiple() ? declared
                                                                        : new PropertyDefinitionImpl(name, data.type(), data.multiple());
  }

  @Override
  public Value getValue() throws RepositoryException {
    PropertyData data = propertyData();
    if (data.multiple()) {
      throw new ValueFormatException(name + " is multi-valued");
    }
    return data.values().get(0);
  }

  @Override
  public Value[] getValues() throws RepositoryException {
    PropertyData data = propertyData();
    if (!data.multiple()) {
      throw new ValueFormatException(name + " is single-valued");
    }
    return data.values().toArray(Value[]::new);
  }

  @Override
  public String getString() throws RepositoryException {
    return getValue().getString();
  }

  @Override
  public InputStream getStream() throws RepositoryException {
    return getValue().getStream();
  }

  @Override
  public long getLong() throws RepositoryException {
    return getValue().getLong();
  }

  @Override
  public double getDouble() throws RepositoryException {
    return getValue().getDouble();
  }

  @Override
  public Calendar getDate() throws RepositoryException {
    return getValue().getDate();
  }

  @Override
  public boolean getBoolean() throws RepositoryException {
    return getValue().getBoolean();
  }

  @Override
  public Node getNode() throws RepositoryException {
    if (getType() != PropertyType.REFERENCE) {
      throw new ValueFormatException(name + " is not a reference");
    }
    return session.getNodeByIdentifier(getString());
  }

  @Override
  public long getLength() throws RepositoryException {
    return ((ValueImpl) getValue()).getLength();
  }

  @Override
  public long[] getLengths() {
    // Throws, where javax.jcr.Property returns the length of each value of a multi-valued
    // property.
    throw new UnsupportedOperationException();
  }

  @Override
  public void setValue(Value value) {
    // Every setValue overload throws UnsupportedOperationException, where javax.jcr.Property
    // replaces the value; NodeImpl.setProperty is the way to change a property here.
    throw new UnsupportedOperationException();
  }

  @Override
  public void setValue(Value[] values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setValue(String value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setValue(String[] values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setValue(InputStream value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setValue(long value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setValue(double value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setValue(Calendar value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setValue(boolean value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setValue(Node value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String toString() {
    return "property " + name + " of " + parent;
  }
}
