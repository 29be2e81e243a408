/* Stand-in for the portal host: creates JCR-SQL queries, parsed by the Jackrabbit JCR-SQL parser. */
package org.welvelix.services.jcr.impl.core.query;

import javax.jcr.Node;
import javax.jcr.query.InvalidQueryException;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;

import org.welvelix.services.jcr.impl.core.RepositoryImpl;
import org.welvelix.services.jcr.impl.core.SessionImpl;
import org.welvelix.services.jcr.impl.core.query.sql.JCRSQLQueryBuilder;

public class QueryManagerImpl implements QueryManager {

  private final SessionImpl session;

  public QueryManagerImpl(SessionImpl session) {
    this.session = session;
  }

  @Override
  public Query createQuery(String statement, String language) throws InvalidQueryException {
    if (!Query.SQL.equals(language)) {
      throw new InvalidQueryException("Only JCR-SQL is supported, not " + language);
    }
    return new QueryImpl(session,
                         statement,
                         JCRSQLQueryBuilder.createQuery(statement,
                                                        ((RepositoryImpl) session.getRepository()).getLocationFactory(),
                                                        new DefaultQueryNodeFactory()));
  }

  @Override
  public String[] getSupportedQueryLanguages() {
    // Throws here; the JCR QueryManager contract returns the supported language names.
    throw new UnsupportedOperationException();
  }

  @Override
  public Query getQuery(Node node) {
    // Throws here; JCR returns the Query stored at the given node.
    throw new UnsupportedOperationException();
  }
}
