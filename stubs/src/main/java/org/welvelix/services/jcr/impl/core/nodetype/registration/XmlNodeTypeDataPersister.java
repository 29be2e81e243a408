/* Stand-in for the portal host: reads node types from a node-type XML file. */
package org.welvelix.services.jcr.impl.core.nodetype.registration;

import java.io.InputStream;
import java.util.List;

import org.welvelix.services.jcr.core.nodetype.NodeTypeData;

public class XmlNodeTypeDataPersister {

  private final NodeTypeConverter converter;

  private final InputStream       xml;

  public XmlNodeTypeDataPersister(NodeTypeConverter converter, InputStream xml) {
    this.converter = converter;
    this.xml = xml;
  }

  public List<NodeTypeData> getAllNodeTypes() throws Exception {
    throw new UnsupportedOperationException();
  }
}
