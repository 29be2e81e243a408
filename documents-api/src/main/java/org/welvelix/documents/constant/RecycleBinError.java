/*
 * Collects the string codes sent to the client when a recycle bin request fails, grouped into item
 * and access, validation and a generic fallback. The class holds only constants and cannot be
 * instantiated.
 */
package org.welvelix.documents.constant;

/**
 * Error codes returned to the client for the recycle bin feature.
 */
public final class RecycleBinError {

  /**
   * Every code below starts with this prefix, yet each is written out in full, so changing the
   * prefix means editing every literal too.
   */
  public static final String CODE_PREFIX = "recycleBin.";

  // Item / access
  public static final String ITEM_NOT_FOUND               = "recycleBin.item.notFound";
  /**
   * Restore codes share the recycleBin.restore. stem, so a client can group them by that stem.
   */
  public static final String RESTORE_TARGET_FORBIDDEN     = "recycleBin.restore.targetForbidden";
  public static final String RESTORE_LOCATION_MISSING     = "recycleBin.restore.locationMissing";
  public static final String RESTORE_FOLDER_MISSING       = "recycleBin.restore.folderMissing";
  public static final String RESTORE_LOCATION_UNKNOWN     = "recycleBin.restore.locationUnknown";
  public static final String RESTORE_ALREADY_RESTORED     = "recycleBin.restore.alreadyRestored";
  public static final String RESTORE_SHORTCUT_TARGET_IN_BIN  = "recycleBin.restore.shortcutTargetInBin";
  public static final String RESTORE_SHORTCUT_TARGET_GONE    = "recycleBin.restore.shortcutTargetGone";

  // Validation
  public static final String RETENTION_INVALID            = "recycleBin.retention.invalid";
  public static final String SCOPE_INVALID                = "recycleBin.scope.invalid";
  public static final String PAGE_INVALID                 = "recycleBin.page.invalid";
  public static final String ITEMS_MANDATORY              = "recycleBin.items.mandatory";
  public static final String ACTION_ID_MANDATORY          = "recycleBin.actionId.mandatory";
  public static final String ACTION_ID_INVALID            = "recycleBin.actionId.invalid";

  // Generic fallback
  public static final String UNEXPECTED                   = "recycleBin.error.unexpected";

  /**
   * Private, so no instance can be created and callers use the constants statically.
   */
  private RecycleBinError() {
  }
}
