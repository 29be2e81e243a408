/* Stand-in for the portal host: a property definition of a node type. */
package org.welvelix.services.jcr.core.nodetype;

import org.apache.jackrabbit.spi.Name;

import lombok.Getter;

@Getter
public class PropertyDefinitionData {

  private final Name    name;

  /** A javax.jcr.PropertyType constant. */
  private final int     requiredType;

  private final boolean multiple;

  private final boolean mandatory;

  private final boolean autoCreated;

  private final boolean isProtected;

  /** A javax.jcr.version.OnParentVersionAction constant. */
  private final int     onParentVersion;

  public PropertyDefinitionData(Name name,
                                int requiredType,
                                boolean multiple,
                                boolean mandatory,
                                boolean autoCreated,
                                boolean isProtected,
                                int onParentVersion) {
    this.name = name;
    this.requiredType = requiredType;
    this.multiple = multiple;
    this.mandatory = mandatory;
    this.autoCreated = autoCreated;
    this.isProtected = isProtected;
    this.onParentVersion = onParentVersion;
  }
}
