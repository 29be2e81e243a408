/* Stand-in for the portal host: thrown when a document's text cannot be read. */
package org.welvelix.services.document;

public class DocumentReadException extends Exception {

  private static final long serialVersionUID = 1L;

  public DocumentReadException(String message, Throwable cause) {
    super(message, cause);
  }
}
