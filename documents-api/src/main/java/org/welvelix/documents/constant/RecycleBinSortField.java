package org.welvelix.documents.constant;

/**
 * Fields by which the items of a recycle bin can be sorted.
 */
public enum RecycleBinSortField {
  NAME, ORIGINAL_LOCATION, DELETED_DATE, DELETED_BY, SIZE
}
