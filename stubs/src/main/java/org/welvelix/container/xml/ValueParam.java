/* Stand-in for the portal host: a parameter of a component, a name and a text value. */
package org.welvelix.container.xml;

import lombok.Data;

@Data
public class ValueParam {

  private String name;

  private String value;
}
