/* Stand-in for the portal host: a name written with its namespace prefix, as "exo:owner". */
package org.welvelix.services.jcr.impl.core;

public class PrefixedName {

  private final String prefix;

  private final String localName;

  public PrefixedName(String prefix, String localName) {
    this.prefix = prefix;
    this.localName = localName;
  }

  public String getAsString() {
    return prefix.isEmpty() ? localName : prefix + ":" + localName;
  }

  @Override
  public String toString() {
    return getAsString();
  }
}
