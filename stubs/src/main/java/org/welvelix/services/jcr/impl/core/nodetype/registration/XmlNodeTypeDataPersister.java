/* Stand-in for the portal host: reads the node types of a node-type XML file (layout in NodeTypeConverter). */
package org.welvelix.services.jcr.impl.core.nodetype.registration;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.welvelix.services.jcr.core.nodetype.NodeTypeData;

public class XmlNodeTypeDataPersister {

  private final NodeTypeConverter converter;

  private final InputStream       xml;

  public XmlNodeTypeDataPersister(NodeTypeConverter converter, InputStream xml) {
    this.converter = converter;
    this.xml = xml;
  }

  public List<NodeTypeData> getAllNodeTypes() throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    Element root = factory.newDocumentBuilder().parse(xml).getDocumentElement();
    List<NodeTypeData> nodeTypes = new ArrayList<>();
    for (Element nodeType : NodeTypeConverter.children(root, "nodeType")) {
      nodeTypes.add(converter.toNodeTypeData(nodeType));
    }
    return nodeTypes;
  }
}
