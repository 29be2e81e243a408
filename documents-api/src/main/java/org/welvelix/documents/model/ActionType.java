package org.welvelix.documents.model;

/**
 * The kinds of bulk action on documents, stored by name in {@link ActionData}.
 */
public enum ActionType {
  DELETE, RESTORE, PERMANENTLY_DELETE
}
