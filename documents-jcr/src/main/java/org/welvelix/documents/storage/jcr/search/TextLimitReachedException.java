package org.welvelix.documents.storage.jcr.search;

import java.io.IOException;

/**
 * Thrown when the most characters read from one document are reached.
 */
class TextLimitReachedException extends IOException {

  private static final long serialVersionUID = 1L;

  /**
   * Being an IOException, it passes through every writer and parser throws clause without
   * wrapping.
   */
  TextLimitReachedException() {
    super("The most characters read from one document were reached");
  }
}
