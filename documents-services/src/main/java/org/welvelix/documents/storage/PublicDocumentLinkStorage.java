package org.welvelix.documents.storage;

import java.util.List;

import org.welvelix.documents.dao.PublicDocumentLinkDAO;
import org.welvelix.documents.model.PublicDocumentLink;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Limit;
import org.springframework.stereotype.Component;

/**
 * Reads and deletes the public links of documents.
 */
@Component
public class PublicDocumentLinkStorage {

  @Autowired
  private PublicDocumentLinkDAO publicDocumentLinkDAO;

  /**
   * @return up to {@code limit} links with an id greater than {@code lastId}, in ascending id order
   */
  public List<PublicDocumentLink> getLinksAfter(long lastId, int limit) {
    return publicDocumentLinkDAO.findLinksAfter(lastId, Limit.of(limit));
  }

  public boolean linkExists(long id) {
    return publicDocumentLinkDAO.existsById(id);
  }

  /**
   * @return false when the link was already gone
   */
  public boolean deleteLink(long id) {
    return publicDocumentLinkDAO.deleteLink(id) > 0;
  }

}
