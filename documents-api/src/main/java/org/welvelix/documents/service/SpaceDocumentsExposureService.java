package org.welvelix.documents.service;

import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.documents.model.ExposedDocumentPage;
import org.welvelix.documents.model.SpaceDocumentsExposure;
import org.welvelix.social.core.space.model.Space;

/**
 * Reports a space's documents exposure, meaning public links and documents shared outside the
 * space, and removes public links. getExposure returns the counters, and getPublicLinkDocuments
 * pages the documents that have public links. Both take the requesting user and fail when the
 * space is missing or the user may not see its exposure. removePublicLinks takes an already
 * resolved space and the user making the change.
 */
public interface SpaceDocumentsExposureService {

  /**
   * @param  spaceId            the space identifier
   * @param  authenticatedUser  the authenticated user requesting the data
   * @return                    the space documents exposure data
   * @throws IllegalAccessException when the authenticated user isn't allowed to
   *                                  see documents exposure of the space
   * @throws ObjectNotFoundException when the space can't be found
   */
  SpaceDocumentsExposure getExposure(long spaceId, String authenticatedUser) throws ObjectNotFoundException,
                                                                             IllegalAccessException;

  /**
   * @param  spaceId            the space identifier
   * @param  offset             result offset
   * @param  limit              result limit
   * @param  authenticatedUser  the authenticated user requesting the data
   * @return the page of space documents exposure data
   * @throws IllegalAccessException when the authenticated user isn't allowed to
   *                                  see documents exposure of the space
   * @throws ObjectNotFoundException when the space can't be found
   */
  ExposedDocumentPage getPublicLinkDocuments(long spaceId,
                                             int offset,
                                             int limit,
                                             String authenticatedUser) throws ObjectNotFoundException,
                                                                       IllegalAccessException;

  /**
   * Removes the public links of the documents of a space.
   * 
   * @param space the space
   * @param keptInsideSpace whether the space documents are kept inside the
   *          space
   * @param username the user making the change, named in the audit of each removal
   */
  void removePublicLinks(Space space, boolean keptInsideSpace, String username);

}
