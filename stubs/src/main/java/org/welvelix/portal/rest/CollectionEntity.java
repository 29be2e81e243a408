/* Stand-in for the portal host: a page of a collection as REST answers it, its entities, offset, limit and size, with any other entries. */
package org.welvelix.portal.rest;

import java.io.Serial;
import java.util.LinkedHashMap;
import java.util.List;

public class CollectionEntity<T> extends LinkedHashMap<String, Object> {

  @Serial
  private static final long serialVersionUID = 1L;

  public CollectionEntity(List<T> entities, int offset, int limit, int size) {
    put("entities", entities);
    put("offset", offset);
    put("limit", limit);
    put("size", size);
  }
}
