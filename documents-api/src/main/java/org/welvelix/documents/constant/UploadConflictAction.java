package org.welvelix.documents.constant;

/**
 * How an upload resolves a filename clash in the target folder.
 */
public enum UploadConflictAction {
  /**
   * Only these two resolutions exist, so every filename clash must map to one of them.
   */
  KEEP_BOTH, NEW_VERSION
}
