/*
 * Keeps a tree of Items as a live workspace, plus a deep-copied snapshot as its saved state, and
 * serves both through Mockito mocks whose answers dispatch on the called method's name. A session
 * made by session(userId) answers through answerSession. Node mocks are created lazily, one per
 * session and item id, and answer through answerNode, which looks the item up again by id on every
 * call. That is why a node mock keeps working after refresh replaces the live tree, and why it
 * throws once its item is gone. Tests arm one-shot failures and actions, then read the recorded
 * statements, moves, change log, writers, permission checks and counters.
 */
package org.welvelix.documents.storage.jcr;

import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;

import java.io.ByteArrayInputStream;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.InvalidItemStateException;
import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.Workspace;
import javax.jcr.nodetype.NoSuchNodeTypeException;
import javax.jcr.nodetype.NodeType;
import javax.jcr.nodetype.NodeTypeManager;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;
import javax.jcr.version.VersionException;

import org.welvelix.services.jcr.access.AccessControlEntry;
import org.welvelix.services.jcr.access.AccessControlList;
import org.welvelix.services.jcr.impl.core.NodeImpl;
import org.welvelix.services.jcr.impl.core.SessionImpl;
import org.welvelix.services.jcr.impl.core.WorkspaceImpl;
import org.welvelix.services.jcr.impl.core.query.QueryImpl;
import org.welvelix.services.jcr.impl.ext.action.SessionActionInterceptor;
import org.mockito.invocation.InvocationOnMock;

/**
 * An in-memory model of a JCR repository, shaped after the JCR API: nodes,
 * sessions, properties, mixins and access control entries, exposed through
 * Mockito mocks of the session, workspace and node surfaces.
 *
 * {@link #commit()} records the current state as the saved one, as a session
 * {@code save()} does; a {@code refresh(false)} discards every change made
 * since then. Fixtures built through {@link #add} and {@link #addFile} commit
 * themselves.
 */
public class FakeJcr {

  /**
   * Prefixes every generated id, is returned by the workspace mock's getName, and is the key under
   * which linkWorkspace registers this model as a clone source.
   */
  private final String workspaceName;

  /** A single node of the model. */
  public static class Item {
    /**
     * The UUID and identifier of the node; copies keep it, so the same id resolves in the live
     * tree, the saved tree and cloned subtrees.
     */
    String id;

    String      name;

    String      primaryType;

    /**
     * Insertion-ordered; adding an existing mixin leaves the set unchanged.
     */
    Set<String> mixins      = new LinkedHashSet<>();

    Map<String, Object> properties = new LinkedHashMap<>();

    /**
     * Each entry is a two-element array, identity then permission; duplicates are kept and order
     * is preserved.
     */
    List<String[]>      permissions = new ArrayList<>();

    /**
     * Reported as the owner in getACL, whichever holder supplied the entries.
     */
    String              owner       = "__system";

    /**
     * Order matters: it decides same-name sibling indexes in pathOf and child, and the order of
     * getNodes and query traversal.
     */
    List<Item>          children    = new ArrayList<>();

    /**
     * Null only on a root, which is how pathOf, getPath and isRoot recognise it.
     */
    Item parent;

    public String getId() {
      return id;
    }

    public Object get(String property) {
      return properties.get(property);
    }

    /**
     * Exact match against the primary type or a mixin; declared supertypes are not consulted.
     */
    public boolean has(String type) {
      return type.equals(primaryType) || mixins.contains(type);
    }

    public Item mixin(String... names) {
      for (String mixin : names) {
        mixins.add(mixin);
      }
      return this;
    }

    public Item set(String property, Object value) {
      properties.put(property, value);
      return this;
    }

    /**
     * Appends without replacing an existing entry for the same identity.
     */
    public Item permission(String identity, String permission) {
      permissions.add(new String[] { identity, permission });
      return this;
    }

    /**
     * Returns the live list, so changes through it act on the model directly and are kept across
     * refresh only after commit.
     */
    public List<Item> getChildren() {
      return children;
    }

    public Set<String> getMixins() {
      return mixins;
    }

    public Map<String, Object> getProperties() {
      return properties;
    }

    public List<String[]> getPermissions() {
      return permissions;
    }
  }

  /**
   * The live tree that every lookup reads; refresh(false) replaces it with a copy of savedRoot, so
   * Item references held by a test can become detached.
   */
  private Item root;

  /**
   * Snapshot written by commit, save, add, addFile and refresh actions; cloneFrom also writes into
   * it directly.
   */
  private Item savedRoot;

  /**
   * Post-incremented by newId, so the first generated id of a workspace named ws is ws-id1 and the
   * next ws-id2.
   */
  private int nextId = 1;

  public FakeJcr(String workspaceName) {
    this.workspaceName = workspaceName;
    root = new Item();
    root.id = "root";
    root.name = "";
    root.primaryType = "nt:unstructured";
    // Snapshots the bare root so that a refresh before any commit restores an empty workspace.
    savedRoot = copy(root, null);
  }

  /**
   * Adds a node at the given path, creating the missing intermediate
   * {@code nt:unstructured} nodes, and commits the model so that an
   * operation's {@code refresh()} does not undo the fixture.
   */
  public Item add(String path, String primaryType) {
    // The path must start with a slash; intermediate segments may carry a sibling index such as
    // b[2] and are resolved through child.
    Item parent = root;
    String[] segments = path.substring(1).split("/");
    for (int i = 0; i < segments.length; i++) {
      boolean last = i == segments.length - 1;
      // The last segment is always created anew, so adding /a/b twice yields /a/b and /a/b[2]
      // rather than reusing the first.
      Item child = last ? null : child(parent, segments[i]);
      if (child == null) {
        child = new Item();
        child.id = newId();
        child.name = segments[i];
        child.primaryType = last ? primaryType : "nt:unstructured";
        child.parent = parent;
        parent.children.add(child);
      }
      parent = child;
    }
    // Commits the whole live tree, including any uncommitted test edits made before this call.
    savedRoot = copy(root, null);
    return parent;
  }

  /**
   * Adds a file — the {@code nt:file} node and its {@code jcr:content}
   * {@code nt:resource} — whose {@code jcr:data} holds the given length, and
   * commits the model.
   */
  public Item addFile(String path, long length) {
    Item file = add(path, "nt:file");
    // The parent file already exists from the previous add, so only jcr:content is created under
    // it.
    Item content = add(path + "/jcr:content", "nt:resource");
    // The long is boxed as a Long, which is what makes property() stub getLong and getLength for
    // jcr:data.
    content.set("jcr:data", length);
    savedRoot = copy(root, null);
    // Looked up by id in the live tree, which the commits above do not replace.
    return find(file.id);
  }

  public void commit() {
    savedRoot = copy(root, null);
  }

  /** Resolves the item at an absolute path, or {@code null}. */
  public Item at(String path) {
    // Any other path must begin with a slash; segments may carry sibling indexes, as in /a/b[2].
    if ("/".equals(path)) {
      return root;
    }
    Item item = root;
    for (String segment : path.substring(1).split("/")) {
      item = child(item, segment);
      if (item == null) {
        return null;
      }
    }
    return item;
  }

  private String newId() {
    // Ids are unique within one model only; two models with the same workspace name generate the
    // same ids.
    return workspaceName + "-id" + nextId++;
  }

  /** Resolves an item by its UUID, wherever it is. */
  public Item find(String id) {
    // Depth-first over the live tree; null once the item was removed or discarded by a refresh.
    return find(root, id);
  }

  /** The absolute path of an item, with JCR sibling indexes. */
  public String pathOf(Item item) {
    // The root contributes an empty prefix so its children read /name; getPath maps the root
    // itself to a slash.
    if (item.parent == null) {
      return "";
    }
    // Counts the same-name siblings up to the item, one-based: among children x, y, x the second x
    // gets index 2 and the path x[2], the first stays plain x.
    int index = 1;
    int sameName = 0;
    for (Item sibling : item.parent.children) {
      if (sibling.name.equals(item.name)) {
        sameName++;
        if (sibling == item) {
          index = sameName;
        }
      }
    }
    String parentPath = pathOf(item.parent);
    return parentPath + "/" + item.name + (index > 1 ? "[" + index + "]" : "");
  }

  /**
   * Incremented only by a save that gets past the armed failure.
   */
  private int saves;

  /**
   * Counts every refresh call, whatever its keepChanges argument.
   */
  private int refreshes;

  public int getSaves() {
    return saves;
  }

  public int getRefreshes() {
    return refreshes;
  }

  /**
   * One-shot: save throws it and clears it, so the following save goes through.
   */
  private RepositoryException saveFailure;

  /**
   * One-shot and shared by getNodeByUUID and getNodeByIdentifier: the first of either consumes it.
   */
  private RepositoryException lookupFailure;

  /** Makes the next session lookup by UUID or identifier fail with this exception. */
  public void failNextLookup(RepositoryException failure) {
    this.lookupFailure = failure;
  }

  /**
   * Keys are user and path joined by a space, matched exactly against the checked path, so a
   * refusal does not extend to descendants.
   */
  private final Set<String> refusals = new LinkedHashSet<>();

  /**
   * Filled before the refusal is applied, so refused checks are recorded as well.
   */
  private final List<String> permissionChecks = new ArrayList<>();

  /** Makes {@code checkPermission} fail for this user on this path. */
  public void refuse(String userId, String path) {
    // The path is stored as given; it must be spelled exactly as checkPermission receives it.
    refusals.add(userId + " " + path);
  }

  /** Every {@code checkPermission} called on the model, as {@code user path permission}. */
  public List<String> getPermissionChecks() {
    return permissionChecks;
  }

  /**
   * Counted only; the session mock goes on answering after logout.
   */
  private int logouts;

  public int getLogouts() {
    return logouts;
  }

  /** Makes the next {@code save} fail once with this exception. */
  public void failNextSave(RepositoryException failure) {
    this.saveFailure = failure;
  }

  /**
   * Consulted every time a query result's nodes are read, not when the query is created.
   */
  private Function<String, List<Item>> queryHandler = this::findLinks;

  /** The statements run against the model, in order. */
  private final List<String> statements = new ArrayList<>();

  /** The paths moved, in order, as {@code source -> destination}. */
  private final List<String> moves = new ArrayList<>();

  /**
   * Entries are save, move id, addMixin id mixin, removeMixin id mixin and setPermissions id;
   * setProperty, addNode and remove are not logged.
   */
  private final List<String> changes = new ArrayList<>();

  /**
   * Runs at save time on each node added since the previous save, before the snapshot is taken, so
   * what it changes is saved.
   */
  private Consumer<Item> savedNodeAction;

  /**
   * Runs right after a node is linked under its parent and before addNode returns its mock.
   */
  private Consumer<Item> addNodeAction = added -> {};

  /**
   * One-shot, consumed by the next discarding refresh only.
   */
  private Runnable refreshAction;

  /**
   * Ids of nodes added since the last successful save; refresh leaves it alone, and save skips ids
   * that no longer resolve.
   */
  private final List<String> addedSinceSave = new ArrayList<>();

  /**
   * Per session, the mixins a session keeps seeing on an item id; save fills it and getItem,
   * getNodeByUUID and getNodeByIdentifier clear the entry.
   */
  private final Map<Session, Map<String, Set<String>>> staleMixins = new HashMap<>();

  /**
   * Users who called move, or passed the checked-out test of a node write method, even when the
   * write then failed.
   */
  private final Set<String> writers = new LinkedHashSet<>();

  public List<String> getStatements() {
    return statements;
  }

  public List<String> getMoves() {
    return moves;
  }

  public List<String> getMarksChangedAfterAMove() {
    // Walks the change log in order, with each save clearing the set of moved ids. For move id3,
    // addMixin id3 m, save, addMixin id3 m, only the first addMixin is returned; every non-save
    // entry carries the item id as its second word.
    List<String> changedAfterAMove = new ArrayList<>();
    Set<String> moved = new HashSet<>();
    for (String change : changes) {
      String[] parts = change.split(" ");
      if ("save".equals(parts[0])) {
        moved.clear();
      } else if ("move".equals(parts[0])) {
        moved.add(parts[1]);
      } else if (moved.contains(parts[1])) {
        changedAfterAMove.add(change);
      }
    }
    return changedAfterAMove;
  }

  public Set<String> getWriters() {
    return writers;
  }

  /**
   * Node methods that are refused on a checked-in node and that record the caller as a writer;
   * session move records its caller separately.
   */
  private static final Set<String> WRITES = Set.of("addMixin",
                                                   "removeMixin",
                                                   "setProperty",
                                                   "addNode",
                                                   "remove",
                                                   "setPermissions");

  /** Replaces how query statements are resolved to items. */
  public void setQueryHandler(Function<String, List<Item>> queryHandler) {
    this.queryHandler = queryHandler;
  }

  public void setSavedNodeAction(Consumer<Item> savedNodeAction) {
    this.savedNodeAction = savedNodeAction;
  }

  public void setAddNodeAction(Consumer<Item> addNodeAction) {
    this.addNodeAction = addNodeAction;
  }

  /** Changes the workspace behind the next {@code refresh()}, as another writer would. */
  public void onNextRefresh(Runnable refreshAction) {
    this.refreshAction = refreshAction;
  }

  /**
   * Group one is the name and group two the optional bracketed index: b[2] gives b and 2, and b
   * gives b with no index.
   */
  private static final Pattern SEGMENT = Pattern.compile("^(.*?)(?:\\[(\\d+)\\])?$");

  /** The session surface of the model, as a per-user session mock. */
  public SessionImpl session(String userId) {
    // Every call on the mock, including equals and hashCode, goes through answerSession; the
    // session is registered in users and nodes so answerNode and save can find it.
    SessionImpl session = mock(SessionImpl.class, (InvocationOnMock invocation) -> answerSession(invocation, userId));
    users.put(session, userId);
    nodes.put(session, new HashMap<>());
    return session;
  }

  /**
   * Keyed by the session mock itself, which hashes by identity through answerSession.
   */
  private final Map<Session, String> users = new HashMap<>();

  /**
   * A stable {@link Node} for an item, one per session: storage reads node
   * properties and children through separate calls, and they must resolve one
   * item.
   */
  public Node node(Session session, Item item) {
    return node(session, item.id);
  }

  /**
   * Per session, item id to node mock; save also reads it to learn which sessions have obtained a
   * node.
   */
  private final Map<Session, Map<String, Node>> nodes = new HashMap<>();

  private Node node(Session session, String id) {
    // The mock holds only the session and id, never an Item, so a node obtained before a refresh
    // still answers from the current live tree.
    return nodes.computeIfAbsent(session, s -> new HashMap<>())
                .computeIfAbsent(id,
                                 i -> mock(NodeImpl.class, (InvocationOnMock invocation) -> answerNode(invocation,
                                                                                                       session,
                                                                                                       id)));
  }

  /** The known node types, with their supertypes. */
  private final Map<String, Set<String>> nodeTypes = new HashMap<>(Map.of("nt:file",
                                                                          Set.of(),
                                                                          "nt:folder",
                                                                          Set.of(),
                                                                          "nt:unstructured",
                                                                          Set.of()));

  /** Defines a node type, with its supertypes, so the node types manager knows it. */
  public void declareNodeType(String name, String... supertypes) {
    // Replaces any earlier declaration; only these direct supertypes are ever consulted, not
    // supertypes of supertypes.
    nodeTypes.put(name, Set.of(supertypes));
  }

  private NodeType nodeType(String name) throws NoSuchNodeTypeException {
    Set<String> supertypes = nodeTypes.get(name);
    if (supertypes == null) {
      throw new NoSuchNodeTypeException(name);
    }
    // A fresh mock per lookup; isNodeType is true for the type's own name or one of its direct
    // supertypes, e.g. a type declared with supertype nt:file answers true for nt:file.
    NodeType nodeType = mock(NodeType.class);
    lenient().when(nodeType.getName()).thenReturn(name);
    lenient().when(nodeType.isNodeType(anyString()))
             .thenAnswer(invocation -> name.equals(invocation.getArgument(0))
                 || supertypes.contains(invocation.getArgument(0)));
    return nodeType;
  }

  private Object answerSession(InvocationOnMock invocation, String userId) throws RepositoryException {
    Session session = (Session) invocation.getMock();
    // Methods not handled below return null.
    switch (invocation.getMethod().getName()) {
    case "getUserID":
      return userId;
    case "getRootNode":
      return node(session, root);
    case "getItem": {
      // Resolves the path against the live tree, so nodes added but not saved are visible to every
      // session.
      Item item = at(invocation.getArgument(0));
      if (item == null) {
        throw new PathNotFoundException(invocation.<String> getArgument(0));
      }
      // Reloading a node drops the stale mixins this session saw on it.
      staleMixins.computeIfAbsent(session, s -> new HashMap<>()).remove(item.id);
      return node(session, item);
    }
    case "getNodeByUUID":
    case "getNodeByIdentifier": {
      // The armed failure is thrown before the id is looked up and is consumed by this call.
      if (lookupFailure != null) {
        RepositoryException failure = lookupFailure;
        lookupFailure = null;
        throw failure;
      }
      Item item = find(invocation.getArgument(0));
      if (item == null) {
        throw new ItemNotFoundException(invocation.<String> getArgument(0));
      }
      staleMixins.computeIfAbsent(session, s -> new HashMap<>()).remove(item.id);
      return node(session, item);
    }
    case "itemExists":
      // Answers from the live tree without any permission check.
      return at(invocation.getArgument(0)) != null;
    case "checkPermission":
      // Recorded as user, path and the requested permission string, in call order.
      permissionChecks.add(userId + " " + invocation.getArgument(0) + " " + invocation.getArgument(1));
      if (refusals.contains(userId + " " + invocation.getArgument(0))) {
        throw new AccessControlException("Permission denied");
      }
      return null;
    case "getActionHandler":
      // One plain mock per session, with nothing stubbed.
      return actionHandlers.computeIfAbsent(session, s -> mock(SessionActionInterceptor.class));
    case "getWorkspace":
      return workspace(session);
    case "move":
      // The user is recorded before the move runs, so a move that fails on a missing path still
      // counts as a write.
      writers.add(userId);
      move(invocation.getArgument(0), invocation.getArgument(1));
      return null;
    case "save":
      save();
      return null;
    case "refresh":
      refreshes++;
      // Only an explicit TRUE keeps changes and does nothing beyond counting; false discards them.
      if (!Boolean.TRUE.equals(invocation.getArgument(0))) {
        // Back to the last saved state: unsaved changes are discarded.
        root = copy(savedRoot, null);
        if (refreshAction != null) {
          // The post-refresh workspace is committed as it is: it is what
          // another writer left, not something this user saved.
          Runnable action = refreshAction;
          // Cleared before running, so the action runs once, and one that arms a new action from
          // inside is not wiped.
          refreshAction = null;
          action.run();
          savedRoot = copy(root, null);
        }
      }
      return null;
    case "logout":
      logouts++;
      return null;
    case "equals":
      // Identity equality and hashing let the session mock key the users, nodes, workspaces,
      // actionHandlers and staleMixins maps.
      return session == invocation.getArgument(0);
    case "hashCode":
      return System.identityHashCode(session);
    case "toString":
      return "FakeJcr session of " + userId;
    default:
      return null;
    }
  }

  /** One action interceptor per session. */
  private final Map<Session, SessionActionInterceptor> actionHandlers = new HashMap<>();

  /**
   * One workspace mock per session, built on first getWorkspace.
   */
  private final Map<Session, Workspace> workspaces = new HashMap<>();

  private Workspace workspace(Session session) {
    // Stubs are lenient so tests that use only part of this surface do not fail strict stubbing;
    // the try block exists because stubbing getNodeType declares RepositoryException, which the
    // lambda cannot throw.
    return workspaces.computeIfAbsent(session, s -> {
      try {
        WorkspaceImpl workspace = mock(WorkspaceImpl.class);
        QueryManager queryManager = mock(QueryManager.class);
        lenient().when(workspace.getName()).thenReturn(workspaceName);
        lenient().when(workspace.getQueryManager()).thenReturn(queryManager);
        // The fourth argument of clone is ignored: an existing node at the destination is neither
        // removed nor replaced.
        lenient().doAnswer(copy -> {
          cloneFrom(copy.getArgument(0), copy.getArgument(1), copy.getArgument(2));
          return null;
        }).when(workspace).clone(anyString(), anyString(), anyString(), anyBoolean());
        // The language argument is ignored; each createQuery builds a fresh query through query().
        lenient().when(queryManager.createQuery(anyString(), anyString()))
                 .thenAnswer(query -> query(session, query.getArgument(0)));

        NodeTypeManager nodeTypeManager = mock(NodeTypeManager.class);
        lenient().when(workspace.getNodeTypeManager()).thenReturn(nodeTypeManager);
        lenient().when(nodeTypeManager.getNodeType(anyString()))
                 .thenAnswer(named -> nodeType(named.getArgument(0)));
        return workspace;
      } catch (RepositoryException e) {
        throw new IllegalStateException(e);
      }
    });
  }

  /**
   * Keyed by the linked model's workspace name.
   */
  private final Map<String, FakeJcr> otherWorkspaces = new HashMap<>();

  /**
   * Copies from the linked model's live tree, keeping the source ids, so the clone carries the
   * same UUIDs as its source.
   */
  private void cloneFrom(String sourceWorkspace, String sourcePath, String destinationPath) throws RepositoryException {
    FakeJcr other = otherWorkspaces.get(sourceWorkspace);
    Item source = other == null ? null : other.at(sourcePath);
    int slash = destinationPath.lastIndexOf('/');
    // A destination such as /a/b gives parent /a and name b; /b has its slash at index zero and
    // goes under the root.
    Item destinationParent = slash == 0 ? root : at(destinationPath.substring(0, slash));
    if (source == null || destinationParent == null) {
      throw new PathNotFoundException(source == null ? sourcePath : destinationPath);
    }
    Item copy = copy(source, destinationParent);
    copy.name = destinationPath.substring(slash + 1);
    destinationParent.children.add(copy);
    // Saved, as the workspace clone is persisted at once.
    Item savedParent = find(savedRoot, destinationParent.id);
    // When the destination parent exists only in the live tree, the clone is not saved and a
    // discarding refresh drops it.
    if (savedParent != null) {
      Item savedCopy = copy(source, savedParent);
      savedCopy.name = copy.name;
      savedParent.children.add(savedCopy);
    }
  }

  /** Makes another model's workspace available as a {@code clone} source. */
  public void linkWorkspace(FakeJcr other) {
    otherWorkspaces.put(other.workspaceName, other);
  }

  private Query query(Session session, String statement) throws RepositoryException {
    // Recorded when the query is created, whether or not it is ever executed.
    statements.add(statement);
    QueryImpl query = mock(QueryImpl.class);
    QueryResult result = mock(QueryResult.class);
    // Offset then limit, with a limit of -1 meaning none; the array is captured and mutated by the
    // setters below.
    long[] page = new long[] { 0, -1 };
    lenient().doAnswer(offset -> {
      page[0] = offset.getArgument(0);
      return null;
    }).when(query).setOffset(anyLong());
    lenient().doAnswer(limit -> {
      page[1] = limit.getArgument(0);
      return null;
    }).when(query).setLimit(anyLong());
    lenient().when(query.execute()).thenReturn(result);
    lenient().when(result.getNodes()).thenAnswer(nodes -> {
      List<Item> items = queryHandler.apply(statement);
      // With five items, offset 2 and limit 2 give items 2 and 3; offset 10 clamps to 5 and yields
      // an empty iterator.
      int from = (int) Math.min(page[0], items.size());
      int to = page[1] < 0 ? items.size() : (int) Math.min(from + page[1], items.size());
      return iterator(session, items.subList(from, to));
    });
    return query;
  }

  /**
   * Captures the quoted value following exo:uuid=.
   */
  private static final Pattern LINK_TARGET = Pattern.compile("exo:uuid='([^']*)'");

  /** The {@code exo:symlink} items whose target a statement looks for. */
  private List<Item> findLinks(String statement) {
    List<Item> found = new ArrayList<>();
    Matcher matcher = LINK_TARGET.matcher(statement);
    // Only the first match is used; a statement without one yields an empty list, and the rest of
    // the statement is ignored.
    if (matcher.find()) {
      collectLinks(root, matcher.group(1), found);
    }
    return found;
  }

  private void collectLinks(Item item, String targetId, List<Item> found) {
    // Preorder over the live tree; the type may be primary or mixin, and the exo:uuid property
    // must equal the target as a String.
    if (item.has("exo:symlink") && targetId.equals(item.get("exo:uuid"))) {
      found.add(item);
    }
    for (Item child : item.children) {
      collectLinks(child, targetId, found);
    }
  }

  private void move(String sourcePath, String destinationPath) throws RepositoryException {
    // Recorded before the paths are resolved, so failed moves are listed too.
    moves.add(sourcePath + " -> " + destinationPath);
    Item source = at(sourcePath);
    if (source == null) {
      throw new PathNotFoundException(sourcePath);
    }
    int slash = destinationPath.lastIndexOf('/');
    Item destinationParent = slash == 0 ? root : at(destinationPath.substring(0, slash));
    if (destinationParent == null) {
      throw new PathNotFoundException(destinationPath);
    }
    // The item itself is relinked, keeping its id and subtree, so node mocks for it stay valid; it
    // is appended after its new siblings and may take a sibling index.
    source.parent.children.remove(source);
    source.parent = destinationParent;
    source.name = destinationPath.substring(slash + 1);
    destinationParent.children.add(source);
    // Logged only after a successful move, under the moved item's id.
    changes.add("move " + source.id);
  }

  private void save() throws RepositoryException {
    // Throwing before counting, logging or clearing leaves addedSinceSave intact, so a retried
    // save still sees the same new nodes.
    if (saveFailure != null) {
      RepositoryException failure = saveFailure;
      saveFailure = null;
      throw failure;
    }
    changes.add("save");
    ++saves;
    List<String> added = new ArrayList<>(addedSinceSave);
    // Cleared even when no saved-node action is set.
    addedSinceSave.clear();
    if (savedNodeAction != null) {
      for (String id : added) {
        Item item = find(id);
        // Sessions that had read a node keep seeing its former mixins until
        // they reload it.
        if (item != null) {
          Set<String> before = new LinkedHashSet<>(item.mixins);
          savedNodeAction.accept(item);
          if (!before.equals(item.mixins)) {
            // Every session that has obtained a node for the id is affected, including the session
            // that added it, since addNode already cached a mock for it there.
            nodes.forEach((session, read) -> {
              if (read.containsKey(id)) {
                staleMixins.computeIfAbsent(session, s -> new HashMap<>()).put(id, before);
              }
            });
          }
        }
      }
    }
    // Taken after the saved-node actions, so their effects are part of the saved state.
    savedRoot = copy(root, null);
  }

  private Object answerNode(InvocationOnMock invocation, Session session, String id) throws RepositoryException {
    String method = invocation.getMethod().getName();
    // Identity methods and getSession are answered before the item lookup, so they still work
    // after the item is gone.
    if ("hashCode".equals(method)) {
      return System.identityHashCode(invocation.getMock());
    }
    if ("equals".equals(method)) {
      return invocation.getMock() == invocation.getArgument(0);
    }
    if ("toString".equals(method)) {
      return "FakeJcr node " + id;
    }
    if ("getSession".equals(method)) {
      return session;
    }

    Item item = find(id);
    if (item == null) {
      throw new InvalidItemStateException("Node " + id + " no longer exists");
    }
    if (WRITES.contains(method)) {
      // Only an explicit FALSE blocks writes; a node without jcr:isCheckedOut counts as checked
      // out.
      if (Boolean.FALSE.equals(item.properties.get("jcr:isCheckedOut"))) {
        throw new VersionException("Node " + id + " is checked in");
      }
      // Records which users wrote to the model.
      writers.add(users.get(session));
    }
    switch (method) {
    case "getPath":
      return item.parent == null ? "/" : pathOf(item);
    case "getName":
      return item.name;
    case "getIndex": {
      // The same-name sibling index, as shown in the path.
      String path = pathOf(item);
      Matcher matcher = SEGMENT.matcher(path.substring(path.lastIndexOf('/') + 1));
      return matcher.matches() && matcher.group(2) != null ? Integer.parseInt(matcher.group(2)) : 1;
    }
    case "getUUID":
    case "getIdentifier":
      return item.id;
    case "isRoot":
      return item.parent == null;
    case "isNodeType": {
      Set<String> stale = staleMixins.getOrDefault(session, Map.of()).get(id);
      String type = invocation.getArgument(0);
      // With a stale entry, mixins come from the saved-time snapshot while the primary type is
      // current; supertypes are not consulted either way.
      return stale == null ? item.has(type) : type.equals(item.primaryType) || stale.contains(type);
    }
    case "getPrimaryNodeType": {
      // A fresh mock stubbed with the name only, so its other methods return Mockito defaults.
      NodeType nodeType = mock(NodeType.class);
      lenient().when(nodeType.getName()).thenReturn(item.primaryType);
      return nodeType;
    }
    case "isCheckedOut":
      return !Boolean.FALSE.equals(item.properties.get("jcr:isCheckedOut"));
    case "canAddMixin":
      // Any name not already present is accepted.
      return !item.mixins.contains(invocation.<String> getArgument(0));
    case "checkout":
      // checkout is not in WRITES, which is what lets it run on a checked-in node.
      item.properties.put("jcr:isCheckedOut", Boolean.TRUE);
      return null;
    case "addMixin":
      item.mixins.add(invocation.<String> getArgument(0));
      // Logged even when the mixin was already present.
      changes.add("addMixin " + item.id + " " + invocation.getArgument(0));
      return null;
    case "removeMixin":
      removeMixin(item, invocation.<String> getArgument(0));
      changes.add("removeMixin " + item.id + " " + invocation.getArgument(0));
      return null;
    case "hasProperty":
      return item.properties.containsKey(invocation.<String> getArgument(0));
    case "getProperty":
      return property(id, invocation.<String> getArgument(0));
    case "setProperty":
      // Stores the raw second argument; a later getProperty wraps whatever type was passed.
      item.properties.put(invocation.<String> getArgument(0), invocation.getArgument(1));
      return null;
    case "getParent":
      if (item.parent == null) {
        throw new ItemNotFoundException("The root has no parent");
      }
      return node(session, item.parent);
    case "hasNode":
      // The argument is resolved as a single segment with an optional index; a relative path
      // containing a slash is treated as one name.
      return child(item, invocation.<String> getArgument(0)) != null;
    case "hasNodes":
      return !item.children.isEmpty();
    case "getNode": {
      Item child = child(item, invocation.<String> getArgument(0));
      if (child == null) {
        throw new PathNotFoundException(invocation.<String> getArgument(0));
      }
      return node(session, child);
    }
    case "getNodes": {
      List<Item> children = new ArrayList<>();
      for (Item child : item.children) {
        // A name argument must equal the child name exactly; no patterns are interpreted.
        if (invocation.getArguments().length == 0 || child.name.equals(invocation.<String> getArgument(0))) {
          children.add(child);
        }
      }
      return iterator(session, children);
    }
    case "addNode": {
      Item child = new Item();
      child.id = newId();
      child.name = invocation.<String> getArgument(0);
      // The name is taken as given without index parsing; with one argument the type defaults to
      // nt:unstructured.
      child.primaryType = invocation.getArguments().length > 1 ? invocation.<String> getArgument(1) : "nt:unstructured";
      child.parent = item;
      item.children.add(child);
      addedSinceSave.add(child.id);
      addNodeAction.accept(child);
      return node(session, child);
    }
    case "remove":
      // Detaches the whole subtree; node mocks for any item in it then throw
      // InvalidItemStateException.
      item.parent.children.remove(item);
      return null;
    case "getACL": {
      // The privileges of an item are those set on it, or on the first ancestor
      // marked as privileges holder.
      List<AccessControlEntry> entries = new ArrayList<>();
      Item holder = item;
      while (holder != null) {
        // The item's own entries count only when it has some; an ancestor counts only when
        // privilegeable, and such a holder with no entries stops the walk with an empty list. With
        // no holder at all the list is empty.
        if ((holder == item && !holder.permissions.isEmpty()) || holder.has("exo:privilegeable")) {
          for (String[] permission : holder.permissions) {
            entries.add(new AccessControlEntry(permission[0], permission[1]));
          }
          break;
        }
        holder = holder.parent;
      }
      return new AccessControlList(item.owner, entries);
    }
    case "setPermissions": {
      changes.add("setPermissions " + item.id);
      // Replaces all existing entries with one entry per identity and type pair, in the map's
      // iteration order.
      Map<String, String[]> permissions = invocation.getArgument(0);
      item.permissions.clear();
      permissions.forEach((identity, types) -> {
        for (String type : types) {
          item.permissions.add(new String[] { identity, type });
        }
      });
      return null;
    }
    default:
      return null;
    }
  }

  /** Removes a mixin along with the properties it carries. */
  private void removeMixin(Item item, String mixin) {
    item.mixins.remove(mixin);
    if ("exo:restoreLocation".equals(mixin)) {
      item.properties.keySet()
                     .removeIf(name -> name.equals("exo:restorePath") || name.equals("exo:restoreWorkspace")
                         || name.equals("exo:trashId"));
    } else if ("exo:recycleBinItem".equals(mixin)) {
      item.properties.keySet()
                     .removeIf(name -> name.startsWith("exo:recycleBin") || name.equals("exo:deletedBy")
                         || name.equals("exo:deletedDate") || name.equals("exo:restoreParentId"));
    }
  }

  private Property property(String id, String name) throws RepositoryException {
    // Builds a fresh mock from the value at call time; a later setProperty does not update a
    // Property obtained earlier.
    Item item = find(id);
    if (!item.properties.containsKey(name)) {
      throw new PathNotFoundException(name);
    }
    Object value = item.properties.get(name);
    Property property = mock(Property.class);
    lenient().when(property.getString()).thenReturn(String.valueOf(value));
    // Only Long values get getLong and getLength, which return the same number; an Integer stored
    // by a test gets neither.
    if (value instanceof Long length) {
      lenient().when(property.getLong()).thenReturn(length);
      lenient().when(property.getLength()).thenReturn(length);
    }
    if (value instanceof Calendar date) {
      lenient().when(property.getDate()).thenReturn(date);
    }
    if (value instanceof byte[] bytes) {
      // Each getStream call returns a new stream over the same bytes.
      lenient().when(property.getStream()).thenAnswer(stream -> new ByteArrayInputStream(bytes));
    }
    if (value instanceof String[] strings) {
      Value[] values = new Value[strings.length];
      for (int i = 0; i < strings.length; i++) {
        values[i] = mock(Value.class);
        lenient().when(values[i].getString()).thenReturn(strings[i]);
      }
      lenient().when(property.getValues()).thenReturn(values);
    }
    // remove looks the item up again by id, so it acts on the current live tree.
    lenient().doAnswer(remove -> {
      find(id).properties.remove(name);
      return null;
    }).when(property).remove();
    return property;
  }

  private NodeIterator iterator(Session session, List<Item> items) {
    // Iterates a copy, so later changes to children do not affect this iteration and getSize stays
    // fixed.
    List<Item> listed = new ArrayList<>(items);
    Iterator<Item> iterator = listed.iterator();
    return new NodeIterator() {
      private long position;

      @Override
      public Node nextNode() {
        // Counts nodes returned, so after two nextNode calls getPosition is 2.
        ++position;
        return node(session, iterator.next());
      }

      @Override
      public boolean hasNext() {
        return iterator.hasNext();
      }

      @Override
      public Object next() {
        return nextNode();
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }

      @Override
      public void skip(long skipNum) {
        // Advances through nextNode, so skipping past the end throws as the list iterator does.
        for (long i = 0; i < skipNum; i++) {
          nextNode();
        }
      }

      @Override
      public long getSize() {
        return listed.size();
      }

      @Override
      public long getPosition() {
        return position;
      }
    };
  }

  private Item child(Item parent, String segment) {
    // Looks up a single segment such as b[2], meaning the second child named b; an index of zero
    // never matches since counting starts at one.
    Matcher matcher = SEGMENT.matcher(segment);
    if (!matcher.matches()) {
      return null;
    }
    String name = matcher.group(1);
    int index = matcher.group(2) == null ? 1 : Integer.parseInt(matcher.group(2));
    int sameName = 0;
    for (Item child : parent.children) {
      if (child.name.equals(name) && ++sameName == index) {
        return child;
      }
    }
    return null;
  }

  private Item find(Item item, String id) {
    // Depth-first in children order; the first item with the id wins.
    if (item.id.equals(id)) {
      return item;
    }
    for (Item child : item.children) {
      Item found = find(child, id);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /**
   * Structure and permission arrays are copied, but property values are shared by reference, so a
   * mutable value changed in place changes every tree holding it.
   */
  private Item copy(Item item, Item parent) {
    Item copy = new Item();
    copy.id = item.id;
    copy.name = item.name;
    copy.primaryType = item.primaryType;
    copy.owner = item.owner;
    copy.mixins.addAll(item.mixins);
    copy.properties.putAll(item.properties);
    for (String[] permission : item.permissions) {
      copy.permissions.add(permission.clone());
    }
    copy.parent = parent;
    for (Item child : item.children) {
      copy.children.add(copy(child, copy));
    }
    return copy;
  }
}
