package org.welvelix.documents.constant;

/**
 * Outcome of checking access to a document through a public link.
 */
public enum PublicLinkAccess {
  NONE,             // no public shared access
  EXPIRED,          // shared access but expired
  INVALID_PASSWORD, // valid password is required
  GRANTED           // shared access granted
}
