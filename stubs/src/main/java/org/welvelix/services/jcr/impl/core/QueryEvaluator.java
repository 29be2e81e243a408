/*
 * Stand-in for the portal host: evaluates a JCR-SQL query, as parsed by the Jackrabbit parser,
 * over the nodes a session sees: the jcr:path steps, the FROM type (supertypes and mixins
 * included), AND/OR/NOT, =, <>, <, >, <=, >=, LIKE (with \ as escape), IS [NOT] NULL, typed
 * literals (TIMESTAMP, numbers) and ORDER BY.
 */
package org.welvelix.services.jcr.impl.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.ValueFormatException;
import javax.jcr.query.InvalidQueryException;

import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.Path;
import org.apache.jackrabbit.spi.commons.query.AndQueryNode;
import org.apache.jackrabbit.spi.commons.query.LocationStepQueryNode;
import org.apache.jackrabbit.spi.commons.query.NodeTypeQueryNode;
import org.apache.jackrabbit.spi.commons.query.NotQueryNode;
import org.apache.jackrabbit.spi.commons.query.OrQueryNode;
import org.apache.jackrabbit.spi.commons.query.OrderQueryNode;
import org.apache.jackrabbit.spi.commons.query.QueryConstants;
import org.apache.jackrabbit.spi.commons.query.QueryNode;
import org.apache.jackrabbit.spi.commons.query.QueryRootNode;
import org.apache.jackrabbit.spi.commons.query.RelationQueryNode;

/**
 * Walks every node depth-first from the root, tracking each node's path as pairs of name and
 * same-name index. It keeps a node when that path fits the location steps and the last step's
 * predicates hold. It then sorts the hits on the ORDER BY properties, with a missing value sorting
 * first.
 */
class QueryEvaluator {

  private final SessionImpl             session;

  private final QueryRootNode           query;

  private final LocationFactory         names;

  private final LocationStepQueryNode[] steps;

  QueryEvaluator(SessionImpl session, QueryRootNode query) {
    this.session = session;
    this.query = query;
    this.names = session.repository().getLocationFactory();
    LocationStepQueryNode[] all = query.getLocationNode().getPathSteps();
    // A first step with an empty name is the root: the steps after it start from there.
    boolean rooted = all.length > 0 && LocationStepQueryNode.EMPTY_NAME.equals(all[0].getNameTest())
        && !all[0].getIncludeDescendants();
    this.steps = rooted ? Arrays.copyOfRange(all, 1, all.length) : all;
  }

  /** The identifiers of the matching nodes, ordered as the query says. */
  List<String> evaluate() throws RepositoryException {
    List<String> found = new ArrayList<>();
    walk(session.rootId(), new ArrayList<>(), found);
    OrderQueryNode order = query.getOrderNode();
    if (order != null && order.getOrderSpecs().length > 0) {
      Map<String, List<ValueImpl>> keys = new HashMap<>();
      for (String id : found) {
        List<ValueImpl> key = new ArrayList<>();
        for (OrderQueryNode.OrderSpec spec : order.getOrderSpecs()) {
          key.add(sortValue(id, names.getJCRName(spec.getProperty())));
        }
        keys.put(id, key);
      }
      Comparator<String> comparator = (a, b) -> 0;
      for (int i = 0; i < order.getOrderSpecs().length; i++) {
        int index = i;
        Comparator<String> byKey = (a, b) -> compare(keys.get(a).get(index), keys.get(b).get(index));
        comparator = comparator.thenComparing(order.getOrderSpecs()[i].isAscending() ? byKey : byKey.reversed());
      }
      found.sort(comparator);
    }
    return found;
  }

  /** Visits a node, whose path is given as [name, index] segments, and its subtree. */
  private void walk(String id, List<String[]> path, List<String> found) throws RepositoryException {
    if (matches(0, path, 0) && holds(id)) {
      found.add(id);
    }
    Map<String, Integer> indexes = new HashMap<>();
    for (String child : session.data(id).children) {
      String name = session.data(child).name;
      path.add(new String[] { name, String.valueOf(indexes.merge(name, 1, Integer::sum)) });
      walk(child, path, found);
      path.remove(path.size() - 1);
    }
  }

  /** Whether the path from a segment on matches the steps from a step on. */
  private boolean matches(int step, List<String[]> path, int segment) throws RepositoryException {
    if (step == steps.length) {
      return segment == path.size();
    }
    if (steps[step].getIncludeDescendants()) {
      for (int next = segment; next < path.size(); next++) {
        if (matches(steps[step], path.get(next)) && matches(step + 1, path, next + 1)) {
          return true;
        }
      }
      return false;
    }
    return segment < path.size() && matches(steps[step], path.get(segment)) && matches(step + 1, path, segment + 1);
  }

  private boolean matches(LocationStepQueryNode step, String[] segment) throws RepositoryException {
    Name name = step.getNameTest();
    int index = step.getIndex();
    return (name == null || names.getJCRName(name).equals(segment[0]))
        && (index == LocationStepQueryNode.NONE || index == LocationStepQueryNode.LAST
            || index == Integer.parseInt(segment[1]));
  }

  /** Whether a node meets the conditions of the last step. */
  private boolean holds(String id) throws RepositoryException {
    if (steps.length == 0) {
      return false;
    }
    for (QueryNode predicate : steps[steps.length - 1].getPredicates()) {
      if (!holds(predicate, id)) {
        return false;
      }
    }
    return true;
  }

  private boolean holds(QueryNode condition, String id) throws RepositoryException {
    if (condition instanceof AndQueryNode and) {
      for (QueryNode operand : and.getOperands()) {
        if (!holds(operand, id)) {
          return false;
        }
      }
      return true;
    }
    if (condition instanceof OrQueryNode or) {
      for (QueryNode operand : or.getOperands()) {
        if (holds(operand, id)) {
          return true;
        }
      }
      return false;
    }
    if (condition instanceof NotQueryNode not) {
      for (QueryNode operand : not.getOperands()) {
        if (!holds(operand, id)) {
          return true;
        }
      }
      return false;
    }
    if (condition instanceof NodeTypeQueryNode type) {
      return session.isNodeType(session.data(id), names.getJCRName(type.getValue()));
    }
    if (condition instanceof RelationQueryNode relation) {
      return holds(relation, id);
    }
    // Other conditions, such as the full-text test CONTAINS, throw InvalidQueryException here,
    // where a JCR-SQL repository evaluates them.
    throw new InvalidQueryException("Not supported by the stand-in repository: " + condition.getClass().getSimpleName());
  }

  private boolean holds(RelationQueryNode relation, String id) throws RepositoryException {
    List<ValueImpl> values = values(relation, id);
    int operation = relation.getOperation();
    if (operation == QueryConstants.OPERATION_NULL) {
      return values.isEmpty();
    }
    if (operation == QueryConstants.OPERATION_NOT_NULL) {
      return !values.isEmpty();
    }
    for (ValueImpl value : values) {
      if (holds(relation, operation, value)) {
        return true;
      }
    }
    return false;
  }

  private boolean holds(RelationQueryNode relation, int operation, ValueImpl value) throws RepositoryException {
    int comparison;
    try {
      comparison = switch (relation.getValueType()) {
      case QueryConstants.TYPE_LONG -> Long.compare(value.getLong(), relation.getLongValue());
      case QueryConstants.TYPE_DOUBLE -> Double.compare(value.getDouble(), relation.getDoubleValue());
      case QueryConstants.TYPE_DATE, QueryConstants.TYPE_TIMESTAMP -> Long.compare(value.getDate().getTimeInMillis(),
                                                                                    relation.getDateValue().getTime());
      case QueryConstants.TYPE_STRING -> operation == QueryConstants.OPERATION_LIKE ? 0
                                                                                     : value.getString().compareTo(relation.getStringValue());
      default -> throw new InvalidQueryException("Unsupported literal in " + relation);
      };
    } catch (ValueFormatException e) {
      // A value that can't be read as the literal's type doesn't match it.
      return false;
    }
    return switch (operation) {
    case QueryConstants.OPERATION_EQ_VALUE, QueryConstants.OPERATION_EQ_GENERAL -> comparison == 0;
    case QueryConstants.OPERATION_NE_VALUE, QueryConstants.OPERATION_NE_GENERAL -> comparison != 0;
    case QueryConstants.OPERATION_LT_VALUE, QueryConstants.OPERATION_LT_GENERAL -> comparison < 0;
    case QueryConstants.OPERATION_GT_VALUE, QueryConstants.OPERATION_GT_GENERAL -> comparison > 0;
    case QueryConstants.OPERATION_LE_VALUE, QueryConstants.OPERATION_LE_GENERAL -> comparison <= 0;
    case QueryConstants.OPERATION_GE_VALUE, QueryConstants.OPERATION_GE_GENERAL -> comparison >= 0;
    case QueryConstants.OPERATION_LIKE -> like(relation.getStringValue()).matcher(value.getString()).matches();
    default -> throw new InvalidQueryException("Unsupported operation in " + relation);
    };
  }

  /** The values of the relation's property, reached through child nodes when its path has several steps. */
  private List<ValueImpl> values(RelationQueryNode relation, String id) throws RepositoryException {
    Path path = relation.getRelativePath();
    Path.Element[] elements = path == null ? new Path.Element[0] : path.getElements();
    String nodeId = id;
    for (int i = 0; i < elements.length - 1 && nodeId != null; i++) {
      nodeId = session.relativeId(nodeId, names.getJCRName(elements[i].getName()));
    }
    Name property = elements.length > 0 ? elements[elements.length - 1].getName() : relation.getProperty();
    NodeData.PropertyData data = nodeId == null || property == null ? null
                                                                    : session.data(nodeId).properties.get(names.getJCRName(property));
    return data == null ? List.of() : data.values();
  }

  private ValueImpl sortValue(String id, String property) {
    if ("jcr:path".equals(property)) {
      return new ValueImpl(PropertyType.PATH, session.path(id));
    }
    NodeData.PropertyData data = session.data(id).properties.get(property);
    return data == null || data.values().isEmpty() ? null : data.values().get(0);
  }

  /** Missing values first, then numbers, dates and the rest by their natural order. */
  private static int compare(ValueImpl a, ValueImpl b) {
    if (a == null || b == null) {
      return a == null ? (b == null ? 0 : -1) : 1;
    }
    try {
      if (a.getType() == b.getType() && (a.getType() == PropertyType.LONG || a.getType() == PropertyType.DOUBLE
          || a.getType() == PropertyType.DATE)) {
        return Double.compare(a.getDouble(), b.getDouble());
      }
    } catch (ValueFormatException e) {
      // compared as strings below
    }
    return a.getString().compareTo(b.getString());
  }

  /** A LIKE pattern: % is any text, _ any character, \ escapes the next character. */
  private static Pattern like(String pattern) {
    StringBuilder regex = new StringBuilder();
    for (int i = 0; i < pattern.length(); i++) {
      char c = pattern.charAt(i);
      if (c == '\\' && i + 1 < pattern.length()) {
        regex.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
      } else if (c == '%') {
        regex.append(".*");
      } else if (c == '_') {
        regex.append('.');
      } else {
        regex.append(Pattern.quote(String.valueOf(c)));
      }
    }
    return Pattern.compile(regex.toString(), Pattern.DOTALL);
  }
}
