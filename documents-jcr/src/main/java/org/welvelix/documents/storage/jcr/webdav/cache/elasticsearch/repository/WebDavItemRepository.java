/*
 * Spring Data Elasticsearch repository for WebDAV item entities with String ids; Spring builds
 * each query from its method name.
 */
package org.welvelix.documents.storage.jcr.webdav.cache.elasticsearch.repository;

import java.util.List;

import org.welvelix.documents.storage.jcr.webdav.cache.elasticsearch.entity.WebDavItemEntity;
import org.springframework.data.elasticsearch.repository.ElasticsearchRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface WebDavItemRepository extends ElasticsearchRepository<WebDavItemEntity, String> {

  /**
   * Lists the direct children stored under a parent WebDAV path.
   */
  public List<WebDavItemEntity> findByParentWebDavPath(String parentWebDavPath);

  /**
   * Expects at most one match: Spring Data returns null when none match.
   */
  public WebDavItemEntity findByJcrPath(String jcrPath);

}
