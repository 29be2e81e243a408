/*
 * Stand-in for the portal host: turns the <nodeType> elements of a node-type XML file into
 * node-type data, resolving their prefixed names. The layout it reads:
 *
 *   <nodeTypes>
 *     <nodeType name="prefix:name" mixin="true|false" supertypes="prefix:a prefix:b">
 *       <property name="prefix:p" type="String|Binary|Long|Double|Date|Boolean|Name|Path|Reference|undefined"
 *                 multiple="false" mandatory="false" autoCreated="false" protected="false"
 *                 onParentVersion="COPY|VERSION|INITIALIZE|COMPUTE|IGNORE|ABORT"/>
 *       <child name="prefix:c" type="prefix:requiredPrimaryType"/>
 *     </nodeType>
 *   </nodeTypes>
 *
 * Boolean attributes default to false, supertypes to none and onParentVersion to COPY.
 */
package org.welvelix.services.jcr.impl.core.nodetype.registration;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.version.OnParentVersionAction;

import org.apache.jackrabbit.spi.Name;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.welvelix.services.jcr.core.nodetype.ChildDefinitionData;
import org.welvelix.services.jcr.core.nodetype.NodeTypeData;
import org.welvelix.services.jcr.core.nodetype.PropertyDefinitionData;
import org.welvelix.services.jcr.impl.core.LocationFactory;

public class NodeTypeConverter {

  private final LocationFactory locationFactory;

  /**
   * @param defaultVersionable the host's versioning option; the stand-in keeps no version
   *          history, so it isn't used
   */
  public NodeTypeConverter(LocationFactory locationFactory, String defaultVersionable) {
    this.locationFactory = locationFactory;
  }

  public NodeTypeData toNodeTypeData(Element nodeType) throws RepositoryException {
    List<PropertyDefinitionData> properties = new ArrayList<>();
    for (Element property : children(nodeType, "property")) {
      String onParentVersion = property.getAttribute("onParentVersion");
      properties.add(new PropertyDefinitionData(name(property.getAttribute("name")),
                                                PropertyType.valueFromName(property.getAttribute("type")),
                                                flag(property, "multiple"),
                                                flag(property, "mandatory"),
                                                flag(property, "autoCreated"),
                                                flag(property, "protected"),
                                                onParentVersion.isEmpty() ? OnParentVersionAction.COPY
                                                                          : OnParentVersionAction.valueFromName(onParentVersion)));
    }
    List<ChildDefinitionData> childNodes = new ArrayList<>();
    for (Element child : children(nodeType, "child")) {
      childNodes.add(new ChildDefinitionData(name(child.getAttribute("name")), name(child.getAttribute("type"))));
    }
    String supertypes = nodeType.getAttribute("supertypes").trim();
    List<Name> supertypeNames = new ArrayList<>();
    for (String supertype : supertypes.isEmpty() ? new String[0] : supertypes.split("\\s+")) {
      supertypeNames.add(name(supertype));
    }
    return new NodeTypeData(name(nodeType.getAttribute("name")),
                            flag(nodeType, "mixin"),
                            supertypeNames.toArray(Name[]::new),
                            properties.toArray(PropertyDefinitionData[]::new),
                            childNodes.toArray(ChildDefinitionData[]::new));
  }

  private Name name(String name) throws RepositoryException {
    return locationFactory.parseJCRName(name);
  }

  private static boolean flag(Element element, String attribute) {
    return Boolean.parseBoolean(element.getAttribute(attribute));
  }

  static List<Element> children(Element parent, String tag) {
    NodeList nodes = parent.getElementsByTagName(tag);
    List<Element> children = new ArrayList<>();
    for (int i = 0; i < nodes.getLength(); i++) {
      if (nodes.item(i).getParentNode() == parent) {
        children.add((Element) nodes.item(i));
      }
    }
    return children;
  }
}
