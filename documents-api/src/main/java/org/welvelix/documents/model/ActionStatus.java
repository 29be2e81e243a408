package org.welvelix.documents.model;

/**
 * The states of a bulk action on documents, stored by name in {@link ActionData}.
 */
public enum ActionStatus {
  STARTED, IN_PROGRESS, DONE_SUCCESSFULLY, DONE_WITH_ERRORS, CANCELED, FAILED
}
