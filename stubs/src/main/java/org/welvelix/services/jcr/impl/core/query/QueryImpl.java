/* Stand-in for the portal host: a JCR-SQL query, paged by an offset and a limit. */
package org.welvelix.services.jcr.impl.core.query;

import javax.jcr.query.Query;

public abstract class QueryImpl implements Query {

  protected long offset;

  protected long limit = -1;

  public void setOffset(long offset) {
    this.offset = offset;
  }

  public void setLimit(long limit) {
    this.limit = limit;
  }
}
