/*
 * Unchecked exception for an unreachable recycle bin data store, keeping both the message and the
 * underlying cause.
 */
package org.welvelix.documents.service;

/**
 * Signals that the recycle bin data store could not be reached.
 */
public class RecycleBinUnavailableException extends RuntimeException {

  private static final long serialVersionUID = 4119237905618311244L;

  public RecycleBinUnavailableException(String message, Throwable cause) {
    super(message, cause);
  }
}
