/* Stand-in for the portal host: the registered node types, read from node-type XML files. */
package org.welvelix.services.jcr.impl.core.nodetype;

import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.jcr.RepositoryException;
import javax.jcr.nodetype.NoSuchNodeTypeException;
import javax.jcr.nodetype.NodeTypeIterator;
import javax.jcr.nodetype.NodeTypeManager;
import javax.jcr.nodetype.PropertyDefinition;

import org.apache.jackrabbit.commons.iterator.NodeTypeIteratorAdapter;
import org.apache.jackrabbit.spi.Name;
import org.welvelix.services.jcr.core.nodetype.NodeTypeData;
import org.welvelix.services.jcr.core.nodetype.PropertyDefinitionData;
import org.welvelix.services.jcr.impl.core.LocationFactory;
import org.welvelix.services.jcr.impl.core.nodetype.registration.NodeTypeConverter;
import org.welvelix.services.jcr.impl.core.nodetype.registration.XmlNodeTypeDataPersister;

public class NodeTypeManagerImpl implements NodeTypeManager {

  private final LocationFactory           locationFactory;

  private final Map<String, NodeTypeImpl> types = new LinkedHashMap<>();

  public NodeTypeManagerImpl(LocationFactory locationFactory) {
    this.locationFactory = locationFactory;
  }

  /** Registers the node types of a node-type XML file; a type registered again is replaced. */
  public synchronized void registerNodeTypes(InputStream xml) throws Exception {
    NodeTypeConverter converter = new NodeTypeConverter(locationFactory, "optional");
    for (NodeTypeData data : new XmlNodeTypeDataPersister(converter, xml).getAllNodeTypes()) {
      List<String> supertypes = Arrays.stream(data.getDeclaredSupertypeNames()).map(this::jcrName).toList();
      NodeTypeImpl type = new NodeTypeImpl(this, jcrName(data.getName()), data.isMixin(), supertypes);
      for (PropertyDefinitionData property : data.getDeclaredPropertyDefinitions()) {
        type.declare(new PropertyDefinitionImpl(type,
                                                jcrName(property.getName()),
                                                property.getRequiredType(),
                                                property.isMultiple(),
                                                property.isAutoCreated(),
                                                property.isMandatory(),
                                                property.isProtected(),
                                                property.getOnParentVersion()));
      }
      types.put(type.getName(), type);
    }
  }

  /** The type of this name, or null. */
  synchronized NodeTypeImpl get(String name) {
    return types.get(name);
  }

  @Override
  public NodeTypeImpl getNodeType(String nodeTypeName) throws NoSuchNodeTypeException {
    NodeTypeImpl type = get(nodeTypeName);
    if (type == null) {
      throw new NoSuchNodeTypeException(nodeTypeName);
    }
    return type;
  }

  /** Whether a node of this primary type and these mixins is of the given type. */
  public boolean isNodeType(String primaryType, List<String> mixins, String nodeTypeName) {
    return isOfType(primaryType, nodeTypeName) || mixins.stream().anyMatch(mixin -> isOfType(mixin, nodeTypeName));
  }

  /** The definition of a property among those of a node's types, or null. */
  public PropertyDefinition findDefinition(String primaryType, List<String> mixins, String propertyName) {
    for (String typeName : concat(primaryType, mixins)) {
      NodeTypeImpl type = get(typeName);
      for (PropertyDefinition definition : type == null ? new PropertyDefinition[0] : type.getPropertyDefinitions()) {
        if (definition.getName().equals(propertyName)) {
          return definition;
        }
      }
    }
    return null;
  }

  @Override
  public synchronized NodeTypeIterator getAllNodeTypes() {
    return new NodeTypeIteratorAdapter(List.copyOf(types.values()));
  }

  /**
   * JCR lists the primary node types here and the mixin node types below, while this stub throws
   * UnsupportedOperationException for both.
   */
  @Override
  public synchronized NodeTypeIterator getPrimaryNodeTypes() {
    throw new UnsupportedOperationException();
  }

  @Override
  public synchronized NodeTypeIterator getMixinNodeTypes() {
    throw new UnsupportedOperationException();
  }

  private boolean isOfType(String typeName, String nodeTypeName) {
    NodeTypeImpl type = get(typeName);
    return type == null ? typeName.equals(nodeTypeName) : type.isNodeType(nodeTypeName);
  }

  private static List<String> concat(String primaryType, List<String> mixins) {
    return Stream.concat(Stream.of(primaryType), mixins.stream()).toList();
  }

  private String jcrName(Name name) {
    try {
      return locationFactory.createJCRName(name).getAsString();
    } catch (RepositoryException e) {
      throw new IllegalArgumentException("Unknown namespace of " + name, e);
    }
  }
}
