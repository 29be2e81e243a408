package org.welvelix.documents.dao;

import java.util.List;

import org.welvelix.documents.entity.PublicDocumentAccessEntity;
import org.welvelix.documents.model.PublicDocumentLink;
import org.springframework.data.domain.Limit;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.Repository;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring Data repository over {@code PublicDocumentAccess}. Reads and deletes
 * {@code id}, {@code nodeId} pairs only.
 */
public interface PublicDocumentLinkDAO extends Repository<PublicDocumentAccessEntity, Long> {

  /**
   * @param lastId seek offset (exclusive)
   * @param limit  page size
   * @return up to {@code limit} links with id greater than {@code lastId}, in
   *         ascending id order
   */
  @Query("SELECT new org.welvelix.documents.model.PublicDocumentLink(p.id, p.nodeId) "
      + "FROM PublicDocumentAccess p WHERE p.id > :lastId ORDER BY p.id ASC")
  List<PublicDocumentLink> findLinksAfter(@Param("lastId") long lastId, Limit limit);

  /**
   * @return true when the link still exists
   */
  boolean existsById(Long id);

  /**
   * @param id the link technical id
   * @return the number of deleted rows (0 or 1)
   */
  @Transactional
  @Modifying
  @Query("DELETE FROM PublicDocumentAccess p WHERE p.id = :id")
  int deleteLink(@Param("id") long id);
}
