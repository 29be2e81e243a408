package org.welvelix.documents.model;

import java.util.List;

import org.welvelix.documents.constant.DocumentNodeType;

/**
 * Where a document node sits and what it leads to.
 *
 * @param id the node's identifier
 * @param type the node's type
 * @param targetId the identifier of the end of a symlink's chain, else the node's own, or
 *          {@code null} when the chain ends nowhere
 * @param targetType the type of that end, or {@code null}
 * @param spaceId the id of the space whose library holds the node, or 0 when outside any space
 * @param ancestorFolderIds the folders between the node and its space's library, nearest first
 * @param libraryRoot whether the node is the library folder of its space
 */
public record DocumentNodeInfo(String id, DocumentNodeType type, String targetId, DocumentNodeType targetType,
                               long spaceId, List<String> ancestorFolderIds, boolean libraryRoot) {
}
