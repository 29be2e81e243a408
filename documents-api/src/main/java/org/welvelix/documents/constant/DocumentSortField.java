package org.welvelix.documents.constant;

/**
 * Fields by which documents can be sorted.
 */
public enum DocumentSortField {
  NAME, MODIFIED_DATE
}
