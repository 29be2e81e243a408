package org.welvelix.documents.constant;

/**
 * Whose recycle bin a request is about: the caller's own, a space's or a drive's.
 */
public enum RecycleBinScopeType {
  USER, SPACE, DRIVE
}
