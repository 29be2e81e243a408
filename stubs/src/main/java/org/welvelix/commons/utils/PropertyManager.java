/* Stand-in for the portal host: reads the platform's properties, here the JVM's system properties. */
package org.welvelix.commons.utils;

public class PropertyManager {

  private PropertyManager() {
  }

  public static String getProperty(String name) {
    return System.getProperty(name);
  }
}
