package org.welvelix.documents.model;

import java.util.List;

/**
 * Audience of a document or other anchored object.
 *
 * @param owner        the owner's user id
 * @param users        the audience user ids
 * @param spaceGroupId the space membership group id
 */
public record DocumentAudience(String owner, List<String> users, String spaceGroupId) {
}
