/* Stand-in for the portal host: the named parameters given to a component. */
package org.welvelix.container.xml;

import java.util.LinkedHashMap;
import java.util.Map;

public class InitParams {

  private final Map<String, ValueParam> valueParams = new LinkedHashMap<>();

  public void addParameter(ValueParam param) {
    valueParams.put(param.getName(), param);
  }

  public ValueParam getValueParam(String name) {
    return valueParams.get(name);
  }
}
