/*
 * Reports and removes public links on a space's documents. Every public link is read in keyset
 * pages ordered by id, and each page's node ids are resolved against the space in one storage
 * call. getExposure and the paged listing first require a space manager, then count or slice the
 * distinct matching documents, sorted by name then id. removePublicLinks checks no permission
 * itself. It walks the same pages, rechecks each matching link, lets storage prepare the removal,
 * deletes the link, and audits only a real deletion.
 */
package org.welvelix.documents.service;

import io.meeds.social.space.security.SpaceSecurityAudit;
import io.meeds.social.space.security.service.SpaceSecurityService;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.documents.model.ExposedDocument;
import org.welvelix.documents.model.ExposedDocumentPage;
import org.welvelix.documents.model.PublicDocumentLink;
import org.welvelix.documents.model.SpaceDocumentsExposure;
import org.welvelix.documents.storage.PublicDocumentLinkStorage;
import org.welvelix.documents.storage.SpaceDocumentsExposureStorage;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Lists the space documents exposed through public links by paging over all
 * public links and keeping those on documents of the space.
 */
@Service
public class SpaceDocumentsExposureServiceImpl implements SpaceDocumentsExposureService {

  /**
   * Default number of links read per keyset page.
   */
  public static final int             LINKS_PAGE_SIZE        = 100;

  public static final String          NOT_ALLOWED_MESSAGE    = "documents.space.exposure.notAllowed";

  public static final String          INVALID_PAGE_MESSAGE   = "documents.space.exposure.invalidPage";

  /**
   * Orders names case-insensitively with null names last, and breaks ties by id so offset paging
   * stays stable; for example "b", null, "A" sorts to "A", "b", null.
   */
  private static final Comparator<ExposedDocument> NAME_THEN_ID =
                                                                Comparator.comparing(ExposedDocument::name,
                                                                                     Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER))
                                                                          .thenComparing(ExposedDocument::id);

  @Autowired
  private SpaceService                spaceService;

  @Autowired
  private SpaceSecurityService        spaceSecurityService;

  @Autowired
  private SpaceDocumentsExposureStorage exposureStorage;

  @Autowired
  private PublicDocumentLinkStorage   publicDocumentLinkStorage;

  /**
   * Both paging loops compare a returned page's size with this value to tell whether another page
   * may follow.
   */
  private int                         linksPageSize          = LINKS_PAGE_SIZE;

  /**
   * {@inheritDoc}
   */
  @Override
  public SpaceDocumentsExposure getExposure(long spaceId, String username) throws ObjectNotFoundException,
                                                                            IllegalAccessException {
    // The access check runs before any link is read, so an unknown space or a non-manager fails
    // early.
    Space space = getManagedSpace(spaceId, username);

    List<ExposedDocument> publicLinkDocuments = getPublicLinkDocuments(space);
    // Ids of the documents found through public links, passed with the member predicate to the
    // shared-outside lookup; only the size of that result is used.
    Set<String> everyoneTakenOff = publicLinkDocuments.stream().map(ExposedDocument::id).collect(Collectors.toSet());

    // The first counter is the number of distinct space documents with a public link, not the
    // number of links.
    return new SpaceDocumentsExposure(publicLinkDocuments.size(),
                                      exposureStorage.getSharedOutsideDocuments(space,
                                                                                getListingMembership(space),
                                                                                everyoneTakenOff)
                                                     .size());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ExposedDocumentPage getPublicLinkDocuments(long spaceId, int offset, int limit, String username) throws ObjectNotFoundException, // NOSONAR
                                                                                                          IllegalAccessException {
    Space space = getManagedSpace(spaceId, username);
    // Validation comes after the access check, so an unauthorized caller gets
    // IllegalAccessException even with bad paging values.
    if (offset < 0 || limit <= 0) {
      throw new IllegalArgumentException(INVALID_PAGE_MESSAGE);
    }
    List<ExposedDocument> documents = getPublicLinkDocuments(space);
    // Clamping turns an offset past the end into an empty page, and long arithmetic avoids int
    // overflow for a huge limit; with 5 documents, offset 3 and limit 10 give indexes 3 to 5,
    // while offset 9 gives 5 to 5.
    int from = Math.min(offset, documents.size());
    int to = (int) Math.min((long) from + limit, documents.size());
    return new ExposedDocumentPage(documents.subList(from, to), documents.size());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void removePublicLinks(Space space, boolean documentsKeptInside, String username) {
    // The space id must parse as a long, or NumberFormatException is thrown before any link is
    // read.
    long spaceId = Long.parseLong(space.getId());
    long lastId = 0;
    List<PublicDocumentLink> links;
    do {
      links = publicDocumentLinkStorage.getLinksAfter(lastId, linksPageSize);
      if (links.isEmpty()) {
        return;
      }
      // The next page starts after the highest id seen, which relies on the ascending id order of
      // the query; deletions later in this page do not shift it.
      lastId = links.get(links.size() - 1).id();

      // Resolves which links of the page target documents of this space in one call
      Set<String> spaceDocumentIds = exposureStorage.getSpaceDocuments(space,
                                                                       links.stream().map(PublicDocumentLink::nodeId).toList())
                                                    .stream()
                                                    .map(ExposedDocument::id)
                                                    .collect(Collectors.toSet());
      for (PublicDocumentLink link : links) {
        if (spaceDocumentIds.contains(link.nodeId())) {
          removePublicLink(spaceId, space, link, documentsKeptInside, username);
        }
      }
    } while (links.size() == linksPageSize);
  }

  /**
   * Overrides the page size
   *
   * @param linksPageSize the page size
   */
  void setLinksPageSize(int linksPageSize) {
    this.linksPageSize = linksPageSize;
  }

  private void removePublicLink(long spaceId, // NOSONAR
                                Space space,
                                PublicDocumentLink link,
                                boolean documentsKeptInside,
                                String username) { // NOSONAR
    // The link may have disappeared since its page was read, so it is skipped.
    if (!publicDocumentLinkStorage.linkExists(link.id())) {
      return;
    }
    ExposedDocument document = exposureStorage.prepareLinkRemoval(space, link.nodeId(), documentsKeptInside);
    // A null result from the storage leaves the link in place.
    if (document == null) {
      return;
    }
    // Only a reported deletion is audited, so a link removed elsewhere between the check and the
    // delete produces no audit entry.
    if (publicDocumentLinkStorage.deleteLink(link.id())) {
      SpaceSecurityAudit.publicLinkRemoved(spaceId, link.nodeId(), document.owner(), username);
    }
  }

  private List<ExposedDocument> getPublicLinkDocuments(Space space) {
    // Keyed by document id and kept in insertion order; putIfAbsent keeps the first document
    // found, so several links on one document give one entry.
    Map<String, ExposedDocument> documents = new LinkedHashMap<>();
    long lastId = 0;
    while (true) {
      List<PublicDocumentLink> links = publicDocumentLinkStorage.getLinksAfter(lastId, linksPageSize);
      if (links.isEmpty()) {
        break;
      }
      lastId = links.get(links.size() - 1).id();
      exposureStorage.getSpaceDocuments(space, links.stream().map(PublicDocumentLink::nodeId).toList())
                     .forEach(document -> documents.putIfAbsent(document.id(), document));
      // A short page is the last one, which saves a final empty read.
      if (links.size() < linksPageSize) {
        break;
      }
    }
    // Sorting happens only after every page has been gathered, so listing order does not depend on
    // link ids.
    return documents.values().stream().sorted(NAME_THEN_ID).toList();
  }

  /**
   * Union of member and manager ids, with a null array counted as empty.
   */
  private Predicate<String> getListingMembership(Space space) {
    Set<String> members = new HashSet<>();
    if (space.getMembers() != null) {
      members.addAll(Arrays.asList(space.getMembers()));
    }
    if (space.getManagers() != null) {
      members.addAll(Arrays.asList(space.getManagers()));
    }
    return members::contains;
  }

  private Space getManagedSpace(long spaceId, String username) throws ObjectNotFoundException, IllegalAccessException { // NOSONAR
    Space space = spaceService.getSpaceById(spaceId);
    if (space == null) {
      throw new ObjectNotFoundException("Space with id " + spaceId + " doesn't exist");
    }
    // A blank username is rejected without asking the security service.
    if (StringUtils.isBlank(username) || !spaceSecurityService.canManageSpace(space, username)) {
      throw new IllegalAccessException(NOT_ALLOWED_MESSAGE);
    }
    return space;
  }

}
