package org.welvelix.documents.storage.jcr.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Lazily produces a node's binary content, opened only when it is needed.
 */
@FunctionalInterface
public interface ContentSource {

  /**
   * Opens a fresh stream over the content.
   *
   * @return the content, which the caller is responsible for closing
   * @throws IOException if the content cannot be read
   */
  InputStream open() throws IOException;
}
