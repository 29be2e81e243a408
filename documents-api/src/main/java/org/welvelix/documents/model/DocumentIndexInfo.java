package org.welvelix.documents.model;

import java.util.List;

/**
 * What a search index keeps of a file.
 *
 * @param id the file's identifier
 * @param title the file's title
 * @param owner the user named as the file's owner
 * @param aclOwner the owner of the file's access list
 * @param createdDate the creation time in milliseconds, 0 when unknown
 * @param modifiedDate the time of the last change in milliseconds
 * @param description the file's description, or {@code null}
 * @param text the file's extracted text, or {@code null} when not extracted
 * @param spaceId the id of the space whose library holds the file, or 0 when outside any space
 * @param ancestorFolderIds the folders between the file and its space's library, nearest first
 * @param readIdentities the identities that may read the file, its owner first
 */
public record DocumentIndexInfo(String id, String title, String owner, String aclOwner, long createdDate,
                                long modifiedDate, String description, String text, long spaceId,
                                List<String> ancestorFolderIds, List<String> readIdentities) {
}
