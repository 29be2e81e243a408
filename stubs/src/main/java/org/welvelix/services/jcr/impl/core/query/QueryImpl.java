/* Stand-in for the portal host: a JCR-SQL query over a session's nodes, paged by an offset and a limit. */
package org.welvelix.services.jcr.impl.core.query;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.query.Query;
import javax.jcr.query.QueryResult;
import javax.jcr.query.Row;
import javax.jcr.query.RowIterator;

import org.apache.jackrabbit.commons.iterator.NodeIteratorAdapter;
import org.apache.jackrabbit.commons.iterator.RowIteratorAdapter;
import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.commons.query.QueryRootNode;
import org.welvelix.services.jcr.impl.core.NodeImpl;
import org.welvelix.services.jcr.impl.core.RepositoryImpl;
import org.welvelix.services.jcr.impl.core.SessionImpl;
import org.welvelix.services.jcr.impl.core.ValueImpl;

public class QueryImpl implements Query {

  private final SessionImpl   session;

  private final String        statement;

  private final QueryRootNode root;

  private long                offset;

  private long                limit = -1;

  public QueryImpl(SessionImpl session, String statement, QueryRootNode root) {
    this.session = session;
    this.statement = statement;
    this.root = root;
  }

  public void setOffset(long offset) {
    this.offset = offset;
  }

  /** The most nodes to return; a negative limit means no limit. */
  public void setLimit(long limit) {
    this.limit = limit;
  }

  @Override
  public QueryResult execute() throws RepositoryException {
    List<NodeImpl> all = session.query(root);
    int from = (int) Math.min(offset, all.size());
    int to = limit < 0 ? all.size() : (int) Math.min(from + limit, all.size());
    List<NodeImpl> nodes = all.subList(from, to);
    List<String> columns = new ArrayList<>();
    for (Name column : root.getSelectProperties()) {
      columns.add(((RepositoryImpl) session.getRepository()).getLocationFactory().getJCRName(column));
    }
    if (columns.isEmpty()) {
      columns.add("jcr:path");
    }
    return new QueryResult() {
      @Override
      public String[] getColumnNames() {
        return columns.toArray(String[]::new);
      }

      @Override
      public NodeIterator getNodes() {
        return new NodeIteratorAdapter(nodes);
      }

      @Override
      public RowIterator getRows() {
        return new RowIteratorAdapter(nodes.stream().map(node -> row(node, columns)).toList());
      }
    };
  }

  /** A row: the node's path as jcr:path, and its single-valued properties (null for others). */
  private static Row row(Node node, List<String> columns) {
    return new Row() {
      @Override
      public Value getValue(String column) throws RepositoryException {
        if ("jcr:path".equals(column)) {
          return new ValueImpl(PropertyType.PATH, node.getPath());
        }
        boolean single = node.hasProperty(column) && !node.getProperty(column).getDefinition().isMultiple();
        return single ? node.getProperty(column).getValue() : null;
      }

      @Override
      public Value[] getValues() throws RepositoryException {
        List<Value> values = new ArrayList<>();
        for (String column : columns) {
          values.add(getValue(column));
        }
        return values.toArray(Value[]::new);
      }
    };
  }

  /**
   * JCR returns the statement and the language the query was made with, while this stub throws
   * UnsupportedOperationException for both, though it keeps statement.
   */
  @Override
  public String getStatement() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getLanguage() {
    throw new UnsupportedOperationException();
  }

  /**
   * JCR throws ItemNotFoundException here for a query that was never stored, and storeAsNode below
   * saves the query as a node, while this stub throws UnsupportedOperationException from both.
   */
  @Override
  public String getStoredQueryPath() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Node storeAsNode(String absPath) {
    throw new UnsupportedOperationException();
  }
}
