/* Stand-in for the portal host: thrown when an object looked for does not exist. */
package org.welvelix.commons.exception;

public class ObjectNotFoundException extends Exception {

  private static final long serialVersionUID = 1L;

  public ObjectNotFoundException(String message) {
    super(message);
  }
}
