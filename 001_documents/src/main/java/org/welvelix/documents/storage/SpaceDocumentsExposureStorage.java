package org.welvelix.documents.storage;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.welvelix.documents.model.ExposedDocument;
import org.welvelix.social.core.space.model.Space;

/**
 * Storage queries behind a space's documents exposure. Identities are permission entry strings.
 * The driveRootIdentities entries are ignored, so drive root permissions do not count as sharing
 * outside. prepareLinkRemoval returns null when no removal is needed, so callers must check it
 * before acting.
 */
public interface SpaceDocumentsExposureStorage {

  /**
   * Retrieves the documents of the space where one of the given identities has
   * a permission entry.
   * 
   * @param space the space
   * @param memberIdentities identities of the space members
   * @return the matching documents
   */
  List<ExposedDocument> getSpaceDocuments(Space space, Collection<String> memberIdentities);

  /**
   * Retrieves the documents of the space where an identity outside the space
   * has a permission entry.
   * 
   * @param space the space
   * @param isSpaceMember the membership predicate of the space
   * @param driveRootIdentities identities of the drive root entries to ignore
   * @return the matching documents
   */
  List<ExposedDocument> getSharedOutsideDocuments(Space space, Predicate<String> isSpaceMember, Set<String> driveRootIdentities);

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
