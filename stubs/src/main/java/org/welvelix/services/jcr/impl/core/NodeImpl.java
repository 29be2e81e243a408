/* Stand-in for the portal host: a node seen through a session; every call reads the session's view of it. */
package org.welvelix.services.jcr.impl.core;

import java.io.InputStream;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.jcr.Item;
import javax.jcr.ItemNotFoundException;
import javax.jcr.ItemVisitor;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.UnsupportedRepositoryOperationException;
import javax.jcr.Value;
import javax.jcr.lock.Lock;
import javax.jcr.nodetype.NodeDefinition;
import javax.jcr.nodetype.NodeType;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;

import org.apache.jackrabbit.commons.iterator.NodeIteratorAdapter;
import org.apache.jackrabbit.commons.iterator.PropertyIteratorAdapter;
import org.welvelix.services.jcr.access.AccessControlEntry;
import org.welvelix.services.jcr.access.AccessControlList;
import org.welvelix.services.jcr.access.PermissionType;
import org.welvelix.services.jcr.core.ExtendedNode;
import org.welvelix.services.jcr.impl.core.NodeData.PropertyData;

/**
 * Holds only a session and an identifier and forwards each read and write to the session, so two
 * instances for the same node see the same state. Unlike javax.jcr.Node, several methods here
 * throw UnsupportedOperationException instead of answering.
 */
public class NodeImpl extends ItemImpl implements ExtendedNode {

  private static final ValueFactoryImpl VALUES = new ValueFactoryImpl();

  public NodeImpl(SessionImpl session, String id) {
    super(session, id);
  }

  @Override
  public String getIdentifier() throws RepositoryException {
    nodeData();
    return nodeId;
  }

  @Override
  public String getUUID() throws RepositoryException {
    // Gives the identifier of any node, where javax.jcr.Node throws
    // UnsupportedRepositoryOperationException when the node is not mix:referenceable.
    return getIdentifier();
  }

  @Override
  public String getPath() throws RepositoryException {
    nodeData();
    return session.path(nodeId);
  }

  @Override
  public String getName() throws RepositoryException {
    return nodeData().name;
  }

  @Override
  public int getIndex() throws RepositoryException {
    return session.index(nodeData());
  }

  @Override
  public Node getParent() throws RepositoryException {
    String parentId = nodeData().parentId;
    if (parentId == null) {
      throw new ItemNotFoundException("The root has no parent");
    }
    return session.node(parentId);
  }

  @Override
  public boolean isNode() {
    return true;
  }

  @Override
  public boolean isNew() {
    return session.isNew(nodeId);
  }

  @Override
  public boolean isModified() {
    return session.isModified(nodeId);
  }

  @Override
  public void accept(ItemVisitor visitor) throws RepositoryException {
    visitor.visit(this);
  }

  @Override
  public void remove() throws RepositoryException {
    session.remove(nodeId);
  }

  // Children.

  @Override
  public Node addNode(String relPath) throws RepositoryException {
    // Always creates nt:unstructured, where javax.jcr.Node takes the type from the parent's child
    // node definitions.
    return addNode(relPath, "nt:unstructured");
  }

  @Override
  public Node addNode(String relPath, String primaryNodeTypeName) throws RepositoryException {
    return addNode(relPath, primaryNodeTypeName, null);
  }

  /** Adds a node with a given identifier, as initial content and clones keep theirs; null gives a new one. */
  public NodeImpl addNode(String relPath, String primaryNodeTypeName, String identifier) throws RepositoryException {
    int slash = relPath.lastIndexOf('/');
    String parentId = slash < 0 ? nodeId : session.relativeId(nodeId, relPath.substring(0, slash));
    if (parentId == null) {
      throw new PathNotFoundException(relPath);
    }
    return new NodeImpl(session, session.addNode(parentId, relPath.substring(slash + 1), primaryNodeTypeName, identifier));
  }

  @Override
  public Node getNode(String relPath) throws RepositoryException {
    nodeData();
    String id = session.relativeId(nodeId, relPath);
    if (id == null) {
      throw new PathNotFoundException(relPath);
    }
    return session.node(id);
  }

  @Override
  public boolean hasNode(String relPath) throws RepositoryException {
    nodeData();
    String id = session.relativeId(nodeId, relPath);
    return id != null && session.may(id, PermissionType.READ);
  }

  @Override
  public NodeIterator getNodes() throws RepositoryException {
    return getNodes("*");
  }

  @Override
  public NodeIterator getNodes(String namePattern) throws RepositoryException {
    List<NodeImpl> nodes = new ArrayList<>();
    for (String child : nodeData().children) {
      if (matches(session.data(child).name, namePattern) && session.may(child, PermissionType.READ)) {
        nodes.add(new NodeImpl(session, child));
      }
    }
    return new NodeIteratorAdapter(nodes);
  }

  @Override
  public boolean hasNodes() throws RepositoryException {
    return getNodes().hasNext();
  }

  // Properties.

  @Override
  public Property getProperty(String relPath) throws RepositoryException {
    int slash = relPath.lastIndexOf('/');
    String id = slash < 0 ? nodeId : session.relativeId(nodeId, relPath.substring(0, slash));
    String name = relPath.substring(slash + 1);
    if (id == null || !session.existing(id).properties.containsKey(name)) {
      throw new PathNotFoundException(relPath);
    }
    return new PropertyImpl(id.equals(nodeId) ? this : session.node(id), name);
  }

  @Override
  public boolean hasProperty(String relPath) throws RepositoryException {
    try {
      getProperty(relPath);
      return true;
    } catch (PathNotFoundException e) {
      return false;
    }
  }

  @Override
  public PropertyIterator getProperties() throws RepositoryException {
    return getProperties("*");
  }

  @Override
  public PropertyIterator getProperties(String namePattern) throws RepositoryException {
    List<Property> properties = new ArrayList<>();
    for (String name : nodeData().properties.keySet()) {
      if (matches(name, namePattern)) {
        properties.add(new PropertyImpl(this, name));
      }
    }
    return new PropertyIteratorAdapter(properties);
  }

  @Override
  public boolean hasProperties() {
    // Throws instead of reporting whether the node has properties, as javax.jcr.Node would;
    // getProperties().hasNext() answers the same question here.
    throw new UnsupportedOperationException();
  }

  @Override
  public Property setProperty(String name, Value value) throws RepositoryException {
    return set(name, value == null ? null : List.of(value), value == null ? PropertyType.UNDEFINED : value.getType(), false);
  }

  @Override
  public Property setProperty(String name, Value value, int type) throws RepositoryException {
    return set(name, value == null ? null : List.of(value), type, false);
  }

  @Override
  public Property setProperty(String name, Value[] values) throws RepositoryException {
    int type = values == null || values.length == 0 || values[0] == null ? PropertyType.STRING : values[0].getType();
    return setProperty(name, values, type);
  }

  @Override
  public Property setProperty(String name, Value[] values, int type) throws RepositoryException {
    // Null values in the array are dropped.
    return set(name, values == null ? null : Arrays.stream(values).filter(value -> value != null).toList(), type, true);
  }

  @Override
  public Property setProperty(String name, String[] values) throws RepositoryException {
    return setProperty(name, values, PropertyType.STRING);
  }

  @Override
  public Property setProperty(String name, String[] values, int type) throws RepositoryException {
    return set(name, values == null ? null : Arrays.stream(values).filter(value -> value != null).map(this::string).toList(), type, true);
  }

  @Override
  public Property setProperty(String name, String value) throws RepositoryException {
    return setProperty(name, value, PropertyType.STRING);
  }

  @Override
  public Property setProperty(String name, String value, int type) throws RepositoryException {
    return set(name, value == null ? null : List.of(string(value)), type, false);
  }

  @Override
  public Property setProperty(String name, InputStream value) throws RepositoryException {
    return set(name, value == null ? null : List.of(VALUES.createValue(value)), PropertyType.BINARY, false);
  }

  @Override
  public Property setProperty(String name, boolean value) throws RepositoryException {
    return set(name, List.of(VALUES.createValue(value)), PropertyType.BOOLEAN, false);
  }

  @Override
  public Property setProperty(String name, double value) throws RepositoryException {
    return set(name, List.of(VALUES.createValue(value)), PropertyType.DOUBLE, false);
  }

  @Override
  public Property setProperty(String name, long value) throws RepositoryException {
    return set(name, List.of(VALUES.createValue(value)), PropertyType.LONG, false);
  }

  @Override
  public Property setProperty(String name, Calendar value) throws RepositoryException {
    return set(name, value == null ? null : List.of(VALUES.createValue(value)), PropertyType.DATE, false);
  }

  @Override
  public Property setProperty(String name, Node value) throws RepositoryException {
    return set(name, value == null ? null : List.of(VALUES.createValue(value)), PropertyType.REFERENCE, false);
  }

  private ValueImpl string(String value) {
    return new ValueImpl(PropertyType.STRING, value);
  }

  /** Sets typed values, or removes the property when they are null. */
  private Property set(String name, List<? extends Value> values, int type, boolean multiple) throws RepositoryException {
    if (values == null) {
      session.setProperty(nodeId, name, null);
      return null;
    }
    List<ValueImpl> converted = new ArrayList<>();
    for (Value value : values) {
      converted.add(value instanceof ValueImpl own ? own.convert(type) : copy(value).convert(type));
    }
    session.setProperty(nodeId, name, new PropertyData(type == PropertyType.UNDEFINED ? PropertyType.STRING : type, multiple, converted));
    return new PropertyImpl(this, name);
  }

  /** A value of another implementation, read into one of these. */
  private ValueImpl copy(Value value) throws RepositoryException {
    return switch (value.getType()) {
    case PropertyType.BINARY -> VALUES.createValue(value.getStream());
    case PropertyType.LONG -> new ValueImpl(PropertyType.LONG, value.getLong());
    case PropertyType.DOUBLE -> new ValueImpl(PropertyType.DOUBLE, value.getDouble());
    case PropertyType.DATE -> new ValueImpl(PropertyType.DATE, value.getDate());
    case PropertyType.BOOLEAN -> new ValueImpl(PropertyType.BOOLEAN, value.getBoolean());
    default -> new ValueImpl(value.getType(), value.getString());
    };
  }

  // Node types.

  @Override
  public NodeType getPrimaryNodeType() throws RepositoryException {
    return session.repository().getNodeTypeManager().getNodeType(nodeData().primaryType());
  }

  @Override
  public NodeType[] getMixinNodeTypes() {
    // Throws, where javax.jcr.Node returns the node's mixin types.
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isNodeType(String nodeTypeName) throws RepositoryException {
    return session.isNodeType(nodeData(), nodeTypeName);
  }

  @Override
  public void addMixin(String mixinName) throws RepositoryException {
    session.addMixin(nodeId, mixinName);
  }

  @Override
  public void removeMixin(String mixinName) throws RepositoryException {
    session.removeMixin(nodeId, mixinName);
  }

  @Override
  public boolean canAddMixin(String mixinName) throws RepositoryException {
    return session.repository().getNodeTypeManager().getNodeType(mixinName).isMixin() && !isNodeType(mixinName)
        && isCheckedOut() && session.may(nodeId, PermissionType.SET_PROPERTY);
  }

  // Versions: no history is kept, only whether the node is checked out.

  @Override
  public Version checkin() {
    // Throws, where javax.jcr.Node creates a new version and checks the node in.
    throw new UnsupportedOperationException();
  }

  @Override
  public void checkout() throws RepositoryException {
    if (!isNodeType("mix:versionable")) {
      throw new UnsupportedRepositoryOperationException(getPath() + " is not mix:versionable");
    }
    session.setCheckedOut(nodeId, true);
  }

  @Override
  public boolean isCheckedOut() throws RepositoryException {
    nodeData();
    return session.isCheckedOut(nodeId);
  }

  @Override
  public boolean isLocked() {
    // Throws, where javax.jcr.Node reports whether the node is locked; holdsLock below, and lock,
    // getLock and unlock further down, also throw.
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean holdsLock() {
    throw new UnsupportedOperationException();
  }

  // Access control.

  @Override
  public AccessControlList getACL() throws RepositoryException {
    nodeData();
    return session.acl(nodeId);
  }

  @Override
  public void setPermissions(Map<String, String[]> permissions) throws RepositoryException {
    List<AccessControlEntry> entries = new ArrayList<>();
    permissions.forEach((identity, names) -> Arrays.stream(names).forEach(name -> entries.add(new AccessControlEntry(identity, name))));
    session.setPermissions(nodeId, entries);
  }

  @Override
  public void removePermission(String identity) throws RepositoryException {
    session.setPermissions(nodeId, ownEntriesBut(identity));
  }

  @Override
  public void clearACL() throws RepositoryException {
    session.setPermissions(nodeId, List.of());
  }

  @Override
  public void checkPermission(String actions) throws AccessControlException, RepositoryException {
    nodeData();
    session.checkPermission(nodeId, actions.split(","));
  }

  /** The node's own entries without those of an identity. */
  private List<AccessControlEntry> ownEntriesBut(String identity) throws RepositoryException {
    List<AccessControlEntry> entries = new ArrayList<>(session.ownEntries(nodeData()));
    entries.removeIf(entry -> entry.getIdentity().equals(identity));
    return entries;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof NodeImpl node && node.session == session && node.nodeId.equals(nodeId);
  }

  @Override
  public int hashCode() {
    return nodeId.hashCode();
  }

  @Override
  public String toString() {
    return "node " + nodeId + " of " + session;
  }

  // JCR 1.0 methods nothing calls.

  @Override
  public void orderBefore(String srcChildRelPath, String destChildRelPath) {
    // Like every method from here to the end, throws UnsupportedOperationException where
    // javax.jcr.Node would reorder children, return the primary item, references or the
    // definition, merge, update, restore, give version information or lock.
    throw new UnsupportedOperationException();
  }

  @Override
  public Item getPrimaryItem() {
    throw new UnsupportedOperationException();
  }

  @Override
  public PropertyIterator getReferences() {
    throw new UnsupportedOperationException();
  }

  @Override
  public NodeDefinition getDefinition() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void doneMerge(Version version) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void cancelMerge(Version version) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void update(String srcWorkspaceName) {
    throw new UnsupportedOperationException();
  }

  @Override
  public NodeIterator merge(String srcWorkspace, boolean bestEffort) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getCorrespondingNodePath(String workspaceName) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void restore(String versionName, boolean removeExisting) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void restore(Version version, boolean removeExisting) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void restore(Version version, String relPath, boolean removeExisting) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void restoreByLabel(String versionLabel, boolean removeExisting) {
    throw new UnsupportedOperationException();
  }

  @Override
  public VersionHistory getVersionHistory() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Version getBaseVersion() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Lock lock(boolean isDeep, boolean isSessionScoped) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Lock getLock() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void unlock() {
    throw new UnsupportedOperationException();
  }
}
