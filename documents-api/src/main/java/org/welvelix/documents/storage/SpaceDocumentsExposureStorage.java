package org.welvelix.documents.storage;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.welvelix.documents.model.ExposedDocument;
import org.welvelix.social.core.space.model.Space;

/**
 * Storage queries behind a space's documents exposure. Identities are permission entry strings.
 * The drive root's own entries never count as sharing outside, nor does the "any" entry of the
 * documents in everyoneIgnored. prepareLinkRemoval returns null when no removal is needed, so callers must check it
 * before acting.
 */
public interface SpaceDocumentsExposureStorage {

  /**
   * Retrieves, among the given documents, the ones that belong to the space, in
   * the given order.
   * 
   * @param space the space
   * @param documentIds ids of the documents to look up
   * @return the matching documents
   */
  List<ExposedDocument> getSpaceDocuments(Space space, Collection<String> documentIds);

  /**
   * Retrieves the documents of the space where an identity outside the space
   * has a permission entry.
   * 
   * @param space the space
   * @param isSpaceMember the membership predicate of the space
   * @param everyoneIgnored ids of the documents whose "any" entry is not counted
   * @return the matching documents
   */
  List<ExposedDocument> getSharedOutsideDocuments(Space space, Predicate<String> isSpaceMember, Set<String> everyoneIgnored);

  /**
   * Prepares the removal of the public link of a document.
   * 
   * @param space the space
   * @param nodeId the target node id
   * @param keptInsideSpace whether the document is kept inside the space
   * @return the document whose link is removed, or {@code null} when nothing
   *         must be done
   */
  ExposedDocument prepareLinkRemoval(Space space, String nodeId, boolean keptInsideSpace);
}
