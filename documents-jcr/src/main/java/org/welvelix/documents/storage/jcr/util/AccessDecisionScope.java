package org.welvelix.documents.storage.jcr.util;

/**
 * Scope of the decisions about the access to a document, to be used as a resource within try-with-resources.
 * <p>
 * The {@link #close()} method does not throw any checked exception, so that it can be used in try-with-resources without
 * having to catch extra exceptions.
 */
@FunctionalInterface
public interface AccessDecisionScope extends AutoCloseable {

  // Overridden without any checked exception
  @Override
  void close();

}
