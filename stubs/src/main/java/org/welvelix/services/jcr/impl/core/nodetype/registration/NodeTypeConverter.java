/* Stand-in for the portal host: turns the node types read from XML into node-type data, resolving their names. */
package org.welvelix.services.jcr.impl.core.nodetype.registration;

import org.welvelix.services.jcr.impl.core.LocationFactory;

public class NodeTypeConverter {

  private final LocationFactory locationFactory;

  public NodeTypeConverter(LocationFactory locationFactory, String defaultVersionable) {
    this.locationFactory = locationFactory;
  }
}
