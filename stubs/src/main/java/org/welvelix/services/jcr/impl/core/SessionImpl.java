/*
 * Stand-in for the portal host: a session on one workspace, as one user. Its changes stay its own
 * (copies of the nodes it changed) until save(); refresh(false) drops them. It refuses what the
 * user's access lists don't allow; the system user "__system" and a node's owner may do all.
 */
package org.welvelix.services.jcr.impl.core;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.AccessDeniedException;
import javax.jcr.Credentials;
import javax.jcr.InvalidItemStateException;
import javax.jcr.Item;
import javax.jcr.ItemExistsException;
import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.PropertyType;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.ValueFactory;
import javax.jcr.Workspace;
import javax.jcr.nodetype.ConstraintViolationException;
import javax.jcr.nodetype.NoSuchNodeTypeException;
import javax.jcr.nodetype.NodeType;
import javax.jcr.nodetype.PropertyDefinition;
import javax.jcr.version.VersionException;

import org.apache.jackrabbit.spi.commons.query.QueryRootNode;
import org.welvelix.services.jcr.access.AccessControlEntry;
import org.welvelix.services.jcr.access.AccessControlList;
import org.welvelix.services.jcr.access.PermissionType;
import org.welvelix.services.jcr.core.ExtendedSession;
import org.welvelix.services.jcr.ext.common.SessionProvider;
import org.welvelix.services.jcr.impl.core.NodeData.PropertyData;
import org.welvelix.services.jcr.impl.ext.action.SessionActionInterceptor;
import org.welvelix.services.security.Identity;
import org.welvelix.services.security.IdentityConstants;
import org.welvelix.services.security.MembershipEntry;
import org.xml.sax.ContentHandler;

/**
 * Layers this session's pending state over the shared workspace data. Reads check the removed set
 * first, then the session's own copies, then the workspace, and the first write to a node copies
 * it into changed. save() hands changed, added and removed to the workspace and clears them.
 * Access checks look upward through the ancestors for the owner and the entries, so the owner and
 * the group memberships of the Identity decide what READ, ADD_NODE, SET_PROPERTY and REMOVE allow.
 */
public class SessionImpl implements ExtendedSession {

  private static final String            PRIVILEGEABLE = "exo:privilegeable";

  private static final String            PERMISSIONS   = "exo:permissions";

  private static final Pattern           SEGMENT       = Pattern.compile("(.+?)(?:\\[(\\d+)\\])?");

  private final RepositoryImpl           repository;

  private final WorkspaceData            data;

  private final Identity                 identity;

  private final WorkspaceImpl            workspace;

  private final SessionActionInterceptor actionHandler = new SessionActionInterceptor();

  private final Map<String, NodeData>    changed       = new LinkedHashMap<>();

  private final Set<String>              added         = new HashSet<>();

  private final Set<String>              removed       = new HashSet<>();

  private boolean                        live          = true;

  SessionImpl(RepositoryImpl repository, WorkspaceData data, Identity identity) {
    this.repository = repository;
    this.data = data;
    this.identity = identity;
    this.workspace = new WorkspaceImpl(this, data.name);
  }

  public SessionActionInterceptor getActionHandler() {
    return actionHandler;
  }

  @Override
  public Repository getRepository() {
    return repository;
  }

  RepositoryImpl repository() {
    return repository;
  }

  @Override
  public String getUserID() {
    return identity.getUserId();
  }

  /** The user of this session, with its group memberships. */
  public Identity getIdentity() {
    return identity;
  }

  @Override
  public Workspace getWorkspace() {
    return workspace;
  }

  @Override
  public Node getRootNode() throws RepositoryException {
    return node(data.rootId);
  }

  @Override
  public Node getNodeByIdentifier(String identifier) throws RepositoryException {
    if (identifier == null || data(identifier) == null) {
      throw new ItemNotFoundException("No node " + identifier);
    }
    // A node that exists but that the user may not read makes node() throw AccessDeniedException,
    // where JCR throws ItemNotFoundException.
    return node(identifier);
  }

  @Override
  public Node getNodeByUUID(String uuid) throws RepositoryException {
    return getNodeByIdentifier(uuid);
  }

  @Override
  public Item getItem(String absPath) throws RepositoryException {
    String id = nodeId(absPath);
    if (id != null) {
      // An unreadable node throws AccessDeniedException here, where JCR gives
      // PathNotFoundException; itemExists catches both and returns false.
      return node(id);
    }
    int slash = absPath.lastIndexOf('/');
    String parentId = slash < 0 ? null : nodeId(slash == 0 ? "/" : absPath.substring(0, slash));
    if (parentId != null && data(parentId).properties.containsKey(absPath.substring(slash + 1))) {
      return node(parentId).getProperty(absPath.substring(slash + 1));
    }
    throw new PathNotFoundException(absPath);
  }

  @Override
  public boolean itemExists(String absPath) throws RepositoryException {
    try {
      getItem(absPath);
      return true;
    } catch (PathNotFoundException | AccessDeniedException e) {
      return false;
    }
  }

  @Override
  public void move(String srcAbsPath, String destAbsPath) throws RepositoryException {
    String id = nodeId(srcAbsPath);
    int slash = destAbsPath.lastIndexOf('/');
    String parentId = slash < 0 ? null : nodeId(slash == 0 ? "/" : destAbsPath.substring(0, slash));
    if (id == null || parentId == null) {
      throw new PathNotFoundException(id == null ? srcAbsPath : destAbsPath);
    }
    for (String ancestor = parentId; ancestor != null; ancestor = data(ancestor).parentId) {
      if (ancestor.equals(id)) {
        throw new RepositoryException("Can't move " + srcAbsPath + " below itself");
      }
    }
    NodeData node = existing(id);
    check(id, PermissionType.REMOVE);
    check(parentId, PermissionType.ADD_NODE);
    checkCheckedOut(node.parentId);
    checkCheckedOut(parentId);
    edit(node.parentId).children.remove(id);
    edit(parentId).children.add(id);
    NodeData moved = edit(id);
    moved.parentId = parentId;
    // A trailing index on the destination is dropped here, where JCR refuses such a destination
    // with a RepositoryException.
    moved.name = destAbsPath.substring(slash + 1).replaceAll("\\[\\d+\\]$", "");
  }

  @Override
  public void save() throws RepositoryException {
    data.save(changed, added, removed);
    refresh(false);
  }

  @Override
  public void refresh(boolean keepChanges) {
    if (!keepChanges) {
      changed.clear();
      added.clear();
      removed.clear();
    }
  }

  @Override
  public boolean hasPendingChanges() {
    // Throws, where JCR returns whether the session holds unsaved changes.
    throw new UnsupportedOperationException();
  }

  @Override
  public ValueFactory getValueFactory() {
    return new ValueFactoryImpl();
  }

  @Override
  public void checkPermission(String absPath, String actions) throws RepositoryException {
    // A path that doesn't exist yet is checked on its closest existing ancestor.
    String path = absPath;
    String id = nodeId(path);
    while (id == null && path.lastIndexOf('/') > 0) {
      path = path.substring(0, path.lastIndexOf('/'));
      id = nodeId(path);
    }
    checkPermission(id == null ? data.rootId : id, actions.split(","));
  }

  @Override
  public String[] getNamespacePrefixes() {
    // Throws, as do the next two methods, where JCR maps prefixes and URIs through the namespace
    // registry.
    throw new UnsupportedOperationException();
  }

  @Override
  public String getNamespaceURI(String prefix) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getNamespacePrefix(String uri) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void logout() {
    refresh(false);
    live = false;
  }

  @Override
  public boolean isLive() {
    return live;
  }

  /** The nodes a parsed JCR-SQL query selects that this user may read, in the query's order. */
  public List<NodeImpl> query(QueryRootNode query) throws RepositoryException {
    List<NodeImpl> nodes = new ArrayList<>();
    for (String id : new QueryEvaluator(this, query).evaluate()) {
      if (may(id, PermissionType.READ)) {
        nodes.add(new NodeImpl(this, id));
      }
    }
    return nodes;
  }

  // The state of the workspace as this session sees it.

  /** The node as this session sees it, or null when it doesn't exist. */
  NodeData data(String id) {
    if (removed.contains(id)) {
      return null;
    }
    NodeData own = changed.get(id);
    return own != null ? own : data.get(id);
  }

  NodeData existing(String id) throws InvalidItemStateException {
    NodeData node = data(id);
    if (node == null) {
      throw new InvalidItemStateException("Node " + id + " no longer exists");
    }
    return node;
  }

  /** This session's own copy of a node, to change. */
  NodeData edit(String id) throws InvalidItemStateException {
    NodeData own = changed.get(id);
    if (own == null) {
      own = existing(id).copy();
      changed.put(id, own);
    }
    return own;
  }

  String rootId() {
    return data.rootId;
  }

  boolean isNew(String id) {
    return added.contains(id);
  }

  boolean isModified(String id) {
    return changed.containsKey(id) && !added.contains(id);
  }

  /** A node to hand out, if this user may read it. */
  NodeImpl node(String id) throws RepositoryException {
    if (!may(id, PermissionType.READ)) {
      throw new AccessDeniedException("Access denied to " + path(id) + " for " + getUserID());
    }
    return new NodeImpl(this, id);
  }

  String path(String id) {
    NodeData node = data(id);
    if (node.parentId == null) {
      return "/";
    }
    String parentPath = path(node.parentId);
    int index = index(node);
    return (parentPath.equals("/") ? "" : parentPath) + "/" + node.name + (index > 1 ? "[" + index + "]" : "");
  }

  /** The position of a node among its same-name siblings, from 1. */
  int index(NodeData node) {
    if (node.parentId == null) {
      return 1;
    }
    int index = 0;
    for (String sibling : data(node.parentId).children) {
      if (data(sibling).name.equals(node.name)) {
        index++;
      }
      if (sibling.equals(node.id)) {
        break;
      }
    }
    return index;
  }

  /** The node at an absolute path, or null. */
  String nodeId(String absPath) {
    if (absPath == null || !absPath.startsWith("/")) {
      return null;
    }
    return relativeId(data.rootId, absPath.substring(1));
  }

  /** The node at a path relative to another ("a/b[2]", "..", "."), or null. */
  String relativeId(String fromId, String relPath) {
    String id = fromId;
    for (String segment : relPath.split("/")) {
      if (id == null) {
        return null;
      }
      if (segment.equals("..")) {
        id = data(id).parentId;
      } else if (!segment.isEmpty() && !segment.equals(".")) {
        id = childId(id, segment);
      }
    }
    return id;
  }

  private String childId(String parentId, String segment) {
    Matcher matcher = SEGMENT.matcher(segment);
    if (!matcher.matches()) {
      return null;
    }
    int index = matcher.group(2) == null ? 1 : Integer.parseInt(matcher.group(2));
    for (String child : data(parentId).children) {
      if (data(child).name.equals(matcher.group(1)) && --index == 0) {
        return child;
      }
    }
    return null;
  }

  // Node types.

  boolean isNodeType(NodeData node, String nodeTypeName) {
    return repository.getNodeTypeManager().isNodeType(node.primaryType(), node.mixins(), nodeTypeName);
  }

  PropertyDefinition definition(NodeData node, String propertyName) {
    return repository.getNodeTypeManager().findDefinition(node.primaryType(), node.mixins(), propertyName);
  }

  /** Adds a node of a type, with the properties its type creates, and the id it's given or a new one. */
  String addNode(String parentId, String name, String primaryType, String id) throws RepositoryException {
    NodeType type = repository.getNodeTypeManager().getNodeType(primaryType);
    if (type.isMixin()) {
      throw new ConstraintViolationException(primaryType + " is a mixin");
    }
    if (name.isEmpty() || name.contains("/")) {
      throw new RepositoryException("Invalid node name " + name);
    }
    check(parentId, PermissionType.ADD_NODE);
    checkCheckedOut(parentId);
    String nodeId = id == null ? NodeData.newId() : id;
    if (data(nodeId) != null) {
      throw new ItemExistsException("A node " + nodeId + " exists already");
    }
    List<AccessControlEntry> inherited = acl(parentId).getPermissionEntries();
    NodeData node = new NodeData(nodeId, parentId, name);
    node.setStrings("jcr:primaryType", PropertyType.NAME, List.of(primaryType), false);
    changed.put(nodeId, node);
    added.add(nodeId);
    edit(parentId).children.add(nodeId);
    typeAdded(node, type, inherited);
    return nodeId;
  }

  void addMixin(String id, String mixinName) throws RepositoryException {
    NodeType mixin = repository.getNodeTypeManager().getNodeType(mixinName);
    if (!mixin.isMixin()) {
      throw new NoSuchNodeTypeException(mixinName + " is not a mixin");
    }
    checkWrite(id);
    if (!existing(id).mixins().contains(mixinName)) {
      List<AccessControlEntry> inherited = acl(id).getPermissionEntries();
      NodeData node = edit(id);
      List<String> mixins = new ArrayList<>(node.mixins());
      mixins.add(mixinName);
      node.setMixins(mixins);
      typeAdded(node, mixin, inherited);
    }
  }

  void removeMixin(String id, String mixinName) throws RepositoryException {
    checkWrite(id);
    NodeData node = edit(id);
    List<String> mixins = new ArrayList<>(node.mixins());
    if (!mixins.remove(mixinName)) {
      throw new NoSuchNodeTypeException(mixinName + " is not a mixin of " + path(id));
    }
    node.setMixins(mixins);
    // The properties that only the removed mixin defined go with it.
    for (PropertyDefinition property : repository.getNodeTypeManager().getNodeType(mixinName).getPropertyDefinitions()) {
      if (definition(node, property.getName()) == null) {
        node.properties.remove(property.getName());
      }
    }
  }

  /** Fills in the properties a type creates; a node becoming exo:privilegeable keeps the entries it inherited. */
  private void typeAdded(NodeData node, NodeType type, List<AccessControlEntry> inherited) {
    for (PropertyDefinition property : type.getPropertyDefinitions()) {
      String name = property.getName();
      if (property.isAutoCreated() && !node.properties.containsKey(name)) {
        Object value = switch (name) {
        case "jcr:primaryType", "jcr:mixinTypes" -> null;
        case "jcr:uuid" -> node.id;
        case "exo:owner" -> getUserID();
        case "jcr:isCheckedOut" -> true;
        default -> property.getRequiredType() == PropertyType.DATE ? Calendar.getInstance() : null;
        };
        if (value != null) {
          node.properties.put(name, new PropertyData(property.getRequiredType(), false,
                                                     List.of(new ValueImpl(property.getRequiredType(), value))));
        }
      }
    }
    if (type.isNodeType(PRIVILEGEABLE) && !node.properties.containsKey(PERMISSIONS)) {
      node.setStrings(PERMISSIONS, PropertyType.STRING, inherited.stream().map(AccessControlEntry::toString).toList(), true);
    }
  }

  // Properties and removal.

  /** Sets a property, or removes it when values is null. */
  void setProperty(String id, String name, PropertyData values) throws RepositoryException {
    checkWrite(id);
    NodeData node = existing(id);
    PropertyDefinition definition = definition(node, name);
    if (definition != null && definition.isProtected() && !isSystem()) {
      throw new ConstraintViolationException(name + " is protected");
    }
    if (values == null) {
      edit(id).properties.remove(name);
      return;
    }
    int type = definition == null || definition.getRequiredType() == PropertyType.UNDEFINED ? values.type()
                                                                                              : definition.getRequiredType();
    List<ValueImpl> converted = new ArrayList<>();
    for (ValueImpl value : values.values()) {
      converted.add(value.convert(type));
    }
    edit(id).properties.put(name, new PropertyData(type, values.multiple(), converted));
  }

  void remove(String id) throws RepositoryException {
    NodeData node = existing(id);
    if (node.parentId == null) {
      throw new RepositoryException("The root can't be removed");
    }
    check(id, PermissionType.REMOVE);
    checkCheckedOut(node.parentId);
    edit(node.parentId).children.remove(id);
    removeTree(id);
  }

  private void removeTree(String id) {
    for (String child : data(id).children) {
      removeTree(child);
    }
    changed.remove(id);
    added.remove(id);
    removed.add(id);
  }

  // Versions: whether a node is checked out, set at once in the workspace.

  boolean isCheckedOut(String id) {
    for (NodeData node = data(id); node != null; node = node.parentId == null ? null : data(node.parentId)) {
      if (node.properties.containsKey("jcr:isCheckedOut")) {
        return Boolean.parseBoolean(node.string("jcr:isCheckedOut"));
      }
    }
    return true;
  }

  void setCheckedOut(String id, boolean checkedOut) throws RepositoryException {
    check(id, PermissionType.SET_PROPERTY);
    PropertyData value = new PropertyData(PropertyType.BOOLEAN, false, List.of(new ValueImpl(PropertyType.BOOLEAN, checkedOut)));
    if (changed.containsKey(id)) {
      changed.get(id).properties.put("jcr:isCheckedOut", value);
    }
    if (!added.contains(id)) {
      data.setProperty(id, "jcr:isCheckedOut", value);
    }
  }

  private void checkCheckedOut(String id) throws VersionException {
    if (!isCheckedOut(id)) {
      throw new VersionException(path(id) + " is checked in");
    }
  }

  private void checkWrite(String id) throws RepositoryException {
    existing(id);
    check(id, PermissionType.SET_PROPERTY);
    checkCheckedOut(id);
  }

  // Access control.

  boolean isSystem() {
    return SessionProvider.SYSTEM_USER.equals(getUserID());
  }

  /**
   * The access list of a node: the entries of its closest exo:privilegeable ancestor-or-self, and
   * the exo:owner of its closest ancestor-or-self that has one ("__system" if none).
   */
  AccessControlList acl(String id) {
    String owner = null;
    List<AccessControlEntry> entries = null;
    for (NodeData node = data(id); node != null && (owner == null || entries == null);
         node = node.parentId == null ? null : data(node.parentId)) {
      if (owner == null) {
        owner = node.string("exo:owner");
      }
      if (entries == null && isNodeType(node, PRIVILEGEABLE)) {
        entries = ownEntries(node);
      }
    }
    return new AccessControlList(owner == null ? SessionProvider.SYSTEM_USER : owner, entries == null ? List.of() : entries);
  }

  List<AccessControlEntry> ownEntries(NodeData node) {
    PropertyData permissions = node.properties.get(PERMISSIONS);
    List<AccessControlEntry> entries = new ArrayList<>();
    for (ValueImpl entry : permissions == null ? List.<ValueImpl> of() : permissions.values()) {
      String text = entry.getString();
      entries.add(new AccessControlEntry(text.substring(0, text.lastIndexOf(' ')), text.substring(text.lastIndexOf(' ') + 1)));
    }
    return entries;
  }

  /** Replaces the own entries of an exo:privilegeable node. */
  void setPermissions(String id, List<AccessControlEntry> entries) throws RepositoryException {
    if (!isNodeType(existing(id), PRIVILEGEABLE)) {
      throw new AccessControlException(path(id) + " is not exo:privilegeable");
    }
    checkWrite(id);
    edit(id).setStrings(PERMISSIONS, PropertyType.STRING, entries.stream().map(AccessControlEntry::toString).toList(), true);
  }

  boolean may(String id, String permission) {
    if (isSystem()) {
      return true;
    }
    AccessControlList acl = acl(id);
    return getUserID().equals(acl.getOwner()) || acl.getPermissionEntries()
                                                    .stream()
                                                    .anyMatch(entry -> entry.getPermission().equals(permission)
                                                        && holds(entry.getIdentity()));
  }

  /** Whether the user is this identity: "any", its user id, "*:/group" or "type:/group". */
  private boolean holds(String entryIdentity) {
    if (entryIdentity.equals(IdentityConstants.ANY) || entryIdentity.equals(getUserID())) {
      return true;
    }
    int colon = entryIdentity.indexOf(":/");
    if (colon < 0) {
      return false;
    }
    String type = entryIdentity.substring(0, colon);
    String group = entryIdentity.substring(colon + 1);
    for (MembershipEntry membership : identity.getMemberships()) {
      if (membership.getGroup().equals(group)
          && (type.equals("*") || membership.getMembershipType().equals("*") || membership.getMembershipType().equals(type))) {
        return true;
      }
    }
    return false;
  }

  private void check(String id, String permission) throws AccessDeniedException {
    if (!may(id, permission)) {
      throw new AccessDeniedException(getUserID() + " may not " + permission + " on " + path(id));
    }
  }

  void checkPermission(String id, String[] permissions) {
    for (String permission : permissions) {
      if (!may(id, permission.trim())) {
        throw new AccessControlException(getUserID() + " may not " + permission.trim() + " on " + path(id));
      }
    }
  }

  // JCR 1.0 methods nothing calls.

  @Override
  public Object getAttribute(String name) {
    // Throws, as do the other methods down to removeLockToken, where JCR returns attributes,
    // impersonates, imports, exports and handles lock tokens.
    throw new UnsupportedOperationException();
  }

  @Override
  public String[] getAttributeNames() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Session impersonate(Credentials credentials) {
    throw new UnsupportedOperationException();
  }

  @Override
  public ContentHandler getImportContentHandler(String parentAbsPath, int uuidBehavior) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void importXML(String parentAbsPath, InputStream in, int uuidBehavior) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void exportSystemView(String absPath, ContentHandler contentHandler, boolean skipBinary, boolean noRecurse) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void exportSystemView(String absPath, OutputStream out, boolean skipBinary, boolean noRecurse) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void exportDocumentView(String absPath, ContentHandler contentHandler, boolean skipBinary, boolean noRecurse) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void exportDocumentView(String absPath, OutputStream out, boolean skipBinary, boolean noRecurse) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setNamespacePrefix(String prefix, String uri) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void addLockToken(String lockToken) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String[] getLockTokens() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void removeLockToken(String lockToken) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String toString() {
    return "session of " + getUserID() + " on " + data.name;
  }

  /**
   * Copies a node of another workspace here, with its subtree and identifiers, under a parent of
   * this session; nodes here with the same identifiers are removed first, or make it fail.
   */
  void cloneFrom(SessionImpl source, String sourceId, String parentId, String name, boolean removeExisting)
                                                                                                            throws RepositoryException {
    // The copied nodes wait in this session until save(), whereas JCR's Workspace.clone writes to
    // the workspace at once.
    check(parentId, PermissionType.ADD_NODE);
    checkCheckedOut(parentId);
    List<String> ids = new ArrayList<>();
    source.collect(sourceId, ids);
    for (String id : ids) {
      if (data(id) != null && !removeExisting) {
        throw new ItemExistsException("A node " + id + " exists already in " + data.name);
      } else if (data(id) != null) {
        remove(id);
      }
    }
    for (String id : ids) {
      NodeData from = source.data(id);
      NodeData copy = new NodeData(id, id.equals(sourceId) ? parentId : from.parentId, id.equals(sourceId) ? name : from.name);
      copy.properties.putAll(from.properties);
      copy.children.addAll(from.children);
      removed.remove(id);
      changed.put(id, copy);
      added.add(id);
    }
    edit(parentId).children.add(sourceId);
  }

  private void collect(String id, List<String> ids) {
    ids.add(id);
    for (String child : data(id).children) {
      collect(child, ids);
    }
  }
}
