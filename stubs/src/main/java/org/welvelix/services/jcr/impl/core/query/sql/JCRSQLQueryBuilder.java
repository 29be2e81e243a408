/* Stand-in for the portal host: parses a JCR-SQL statement with the Jackrabbit JCR-SQL parser. */
package org.welvelix.services.jcr.impl.core.query.sql;

import javax.jcr.query.InvalidQueryException;

import org.apache.jackrabbit.spi.commons.query.QueryRootNode;
import org.welvelix.services.jcr.impl.core.LocationFactory;
import org.welvelix.services.jcr.impl.core.query.DefaultQueryNodeFactory;

public class JCRSQLQueryBuilder {

  private JCRSQLQueryBuilder() {
  }

  public static QueryRootNode createQuery(String statement,
                                          LocationFactory resolver,
                                          DefaultQueryNodeFactory factory) throws InvalidQueryException {
    return org.apache.jackrabbit.spi.commons.query.sql.JCRSQLQueryBuilder.createQuery(statement, resolver, factory);
  }
}
