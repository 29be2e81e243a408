package org.welvelix.documents.model;

/**
 * Space-scoped Documents permission for a given user: whether they may manage
 * the document's shares at all and whether those shares must stay confined to
 * the space.
 */
public record DocumentSpaceAccess(boolean canManageAccess, boolean keptInsideSpace) {

}
