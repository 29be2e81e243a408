/* Stand-in for the portal host: thrown when no document reader handles a format. */
package org.welvelix.services.document;

public class HandlerNotFoundException extends Exception {

  private static final long serialVersionUID = 1L;

  public HandlerNotFoundException(String message) {
    super(message);
  }
}
