/*
 * Keeps deleted documents in a trash area inside one JCR workspace. To trash a node, it resolves
 * the bin folder of the owning user or space from the node path. It marks the node, and each
 * shortcut pointing into it, with restore path, workspace, trash id, deleter, date and size, then
 * moves them all there with one save. It then removes the source if it came from another workspace
 * and notifies listeners and the recycle bin service. The other methods find items through SQL
 * queries limited to paths under the trash home: listing, counting, lookup by trash id, following
 * folder moves, and back-filling facts on older items. The three writing methods each open a fresh
 * system provider and close it in a finally block, while lookups use the shared system session or
 * the caller's provider.
 */
package org.welvelix.documents.storage.jcr;

import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;

import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.container.xml.InitParams;
import org.welvelix.documents.constant.DocumentSortField;
import org.welvelix.documents.model.TrashElementNode;
import org.welvelix.documents.model.TrashElementNodeFilter;
import org.welvelix.documents.service.RecycleBinService;
import org.welvelix.documents.storage.TrashStorage;
import org.welvelix.documents.storage.jcr.util.JCRDocumentsUtil;
import org.welvelix.services.jcr.RepositoryService;
import org.welvelix.services.jcr.access.AccessControlEntry;
import org.welvelix.services.jcr.access.PermissionType;
import org.welvelix.services.jcr.core.ExtendedNode;
import org.welvelix.services.jcr.core.ExtendedSession;
import org.welvelix.services.jcr.core.ManageableRepository;
import org.welvelix.services.jcr.ext.app.SessionProviderService;
import org.welvelix.services.jcr.ext.common.SessionProvider;
import org.welvelix.services.jcr.ext.hierarchy.NodeHierarchyCreator;
import org.welvelix.services.jcr.impl.core.ItemImpl;
import org.welvelix.services.jcr.impl.core.SessionImpl;
import org.welvelix.services.jcr.impl.core.query.QueryImpl;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.spi.SpaceService;

/**
 * The JCR implementation of the {@link TrashStorage}: moves documents to the trash with their
 * recycle bin facts, lists what the trash holds and keeps its restore paths up to date.
 */
public class TrashStorageImpl implements TrashStorage {

  /**
   * Event name sent through the listener service, once for the trashed node and once for each
   * trashed shortcut.
   */
  static final String             FILE_REMOVED_EVENT = "FileActivityNotify.event.FileRemoved";

  private static final Log        LOG                = ExoLogger.getLogger(TrashStorageImpl.class);

  /**
   * Canonical 8-4-4-4-12 hexadecimal form, the shape that UUID.randomUUID().toString() produces
   * for every trash id made here.
   */
  private static final Pattern    TRASH_ID_PATTERN   =
                                           Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

  private static final String     RESTORE_LOCATION   = "exo:restoreLocation";

  private static final String     RECYCLE_BIN_ITEM   = "exo:recycleBinItem";

  private static final String     SYMLINK            = "exo:symlink";

  private static final String     JCR_CONTENT        = "jcr:content";

  private static final String     RESTORE_PATH       = "exo:restorePath";

  private static final String     RESTORE_WORKSPACE  = "exo:restoreWorkspace";

  /**
   * Random id written on each trashed node and shortcut; a shortcut also records the id of the
   * item it followed in exo:recycleBinOf.
   */
  private static final String     TRASH_ID_PROPERTY  = "exo:trashId";

  /**
   * Holds the owner id from the path resolution; it must parse as a long, because it is passed to
   * Long.parseLong when notifying the recycle bin service.
   */
  private static final String     OWNER              = "exo:recycleBinOwner";

  /**
   * Byte total from getSize, stored so that listings need not walk the tree again.
   */
  private static final String     SIZE               = "exo:recycleBinSize";

  private final RepositoryService repositoryService;

  private final SessionProviderService sessionProviderService;

  private final ListenerService   listenerService;

  private final NodeHierarchyCreator nodeHierarchyCreator;

  private final IdentityManager   identityManager;

  private final SpaceService      spaceService;

  /**
   * Workspace that holds the trash; every query and move here runs in it.
   */
  private final String            trashWorkspace;

  /**
   * Absolute path of the trash root; the queries match descendants with LIKE on this path plus
   * "/%", so the root node itself is never returned.
   */
  private final String            trashHomeNodePath;

  /**
   * Not final and not injected: it starts null and is filled on first use by getRecycleBinService.
   */
  private RecycleBinService       recycleBinService;

  public TrashStorageImpl(RepositoryService repositoryService,
                          SessionProviderService sessionProviderService,
                          ListenerService listenerService,
                          NodeHierarchyCreator nodeHierarchyCreator,
                          IdentityManager identityManager,
                          SpaceService spaceService,
                          InitParams initParams) {
    this.repositoryService = repositoryService;
    this.sessionProviderService = sessionProviderService;
    this.listenerService = listenerService;
    this.nodeHierarchyCreator = nodeHierarchyCreator;
    this.identityManager = identityManager;
    this.spaceService = spaceService;
    // Both parameters must be present in initParams under these exact names; the configuration
    // class supplies them.
    this.trashWorkspace = initParams.getValueParam("trashWorkspace").getValue();
    this.trashHomeNodePath = initParams.getValueParam("trashHomeNodePath").getValue();
  }

  @Override
  public Node getTrashHomeNode() throws RepositoryException {
    // Resolves the trash root through the shared system session; if nothing exists at that path,
    // the standard JCR lookup throws.
    return (Node) getSystemSession().getItem(trashHomeNodePath);
  }

  public String moveToTrash(Node node, SessionProvider sessionProvider) throws RepositoryException {
    return moveToTrash(node, sessionProvider, null);
  }

  public String moveToTrash(Node node, SessionProvider sessionProvider, int deep) throws RepositoryException {
    return moveToTrash(node, sessionProvider, null);
  }

  /**
   * Moves a node to the bin folder of its drive, or to the trash home when it is in no drive, with
   * the shortcuts that point to it or to its descendants.
   *
   * @return the trash id of the node, or null when it is in the trash already
   */
  @SuppressWarnings("removal")
  public String moveToTrash(Node node, SessionProvider sessionProvider, String deleter) throws RepositoryException {
    // Path and workspace are read before anything moves; they become the restore path and restore
    // workspace.
    String path = node.getPath();
    Session nodeSession = node.getSession();
    String workspace = nodeSession.getWorkspace().getName();
    // A node that is the trash root, or lies below it in the trash workspace, is not trashed again
    // and yields null. The "/" suffix keeps a sibling such as /Trash2 from matching /Trash.
    if (trashWorkspace.equals(workspace) && (path.equals(trashHomeNodePath) || path.startsWith(trashHomeNodePath + "/"))) {
      return null;
    }
    String userId = nodeSession.getUserID();
    // Chooses who is recorded as the deleter. An explicit deleter always wins. Otherwise a
    // system-user session records null, and any other session records its own user id. For
    // example, with a null deleter and user "mary", the deleter is "mary".
    String deletedBy = deleter != null || SessionProvider.SYSTEM_USER.equals(userId) ? deleter : userId;
    SessionProvider systemProvider = createSystemProvider();
    try {
      try {
        // A refused REMOVE permission is overridden only when the known deleter owns the node,
        // meaning the path lies under that user's home node plus "/Private/". Otherwise the
        // original AccessControlException is rethrown.
        nodeSession.checkPermission(path, PermissionType.REMOVE);
      } catch (AccessControlException e) {
        if (deletedBy == null
            || !path.startsWith(nodeHierarchyCreator.getUserNode(systemProvider, deletedBy).getPath() + "/Private/")) {
          throw e;
        }
      }
      ((SessionImpl) nodeSession).getActionHandler().preRemoveItem((ItemImpl) node);

      ManageableRepository repository = repositoryService.getCurrentRepository();
      Session trashSession = systemProvider.getSession(trashWorkspace, repository);
      // Works out from the original path which identity owns the item. When no owner, no identity
      // or no bin folder is found, the item falls back to the trash root.
      String ownerId = JCRDocumentsUtil.resolveRecycleBinOwner(path,
                                                               nodeHierarchyCreator,
                                                               identityManager,
                                                               spaceService,
                                                               systemProvider);
      Node binFolder = null;
      if (ownerId != null) {
        Identity owner = identityManager.getIdentity(ownerId);
        binFolder = owner == null ? null
                                  : JCRDocumentsUtil.getRecycleBinFolder(owner,
                                                                         trashSession,
                                                                         trashHomeNodePath,
                                                                         nodeHierarchyCreator,
                                                                         spaceService,
                                                                         systemProvider,
                                                                         true);
      }
      if (binFolder == null) {
        binFolder = (Node) trashSession.getItem(trashHomeNodePath);
      }
      // The item keeps its own name inside the bin folder, for example bin folder /Trash/x plus
      // doc.pdf gives /Trash/x/doc.pdf.
      String destination = binFolder.getPath() + "/" + node.getName();
      boolean sameWorkspace = trashWorkspace.equals(workspace);
      Node trashed;
      // In the same workspace, the item is marked in place and moved later. From another
      // workspace, it is first cloned into the bin folder without removing existing nodes, then
      // found again by identifier, since a JCR clone keeps identifiers.
      if (sameWorkspace) {
        trashed = (Node) trashSession.getItem(path);
      } else {
        trashSession.getWorkspace().clone(workspace, path, destination, false);
        trashed = ((ExtendedSession) trashSession).getNodeByIdentifier(((ExtendedNode) node).getIdentifier());
      }
      String trashId = UUID.randomUUID().toString();
      // Size is taken from the copy in the trash workspace, before any shortcut is moved.
      long size = getSize(trashed);
      List<Node> links = new ArrayList<>();
      List<Node> nodes = new ArrayList<>();
      // Every node of the tree loses the marks of an earlier trashing, so only the top node is
      // marked below. Shortcuts are looked up for each node except shortcuts themselves. The
      // search runs in the trash workspace only, matching the source workspace and identifier.
      collectNodes(trashed, nodes);
      for (Node descendant : nodes) {
        clearMarks(descendant);
        if (!descendant.isNodeType(SYMLINK)) {
          collectLinks(trashSession, ((ExtendedNode) descendant).getIdentifier(), workspace, path, links);
        }
      }
      // Only the top of the tree is marked, with its original path and workspace as the restore
      // target.
      mark(trashed, path, workspace, trashId, deletedBy);
      if (ownerId != null) {
        trashed.setProperty(OWNER, ownerId);
      }
      Node parent = node.getParent();
      // getUUID works only on referenceable nodes, so the parent id is recorded only in that case.
      if (parent.isNodeType("mix:referenceable")) {
        trashed.setProperty("exo:restoreParentId", parent.getUUID());
      }
      trashed.setProperty(SIZE, size);
      // Stores the title lowercased, for example "Report Q1" becomes "report q1".
      trashed.setProperty("exo:recycleBinName", JCRDocumentsUtil.getTitle(trashed).toLowerCase());
      // For a node without exo:privilegeable, the ACL is saved as strings of the form identity,
      // space, permission, for example "mary read".
      if (!node.isNodeType("exo:privilegeable")) {
        List<String> permissions = new ArrayList<>();
        for (AccessControlEntry entry : ((ExtendedNode) node).getACL().getPermissionEntries()) {
          permissions.add(entry.getIdentity() + " " + entry.getPermission());
        }
        trashed.setProperty("exo:recycleBinPermissions", permissions.toArray(new String[0]));
      }
      // Each outside shortcut becomes a trash item of its own, with its current path, the trash
      // workspace and a new id, and is tied to the main item through exo:recycleBinOf.
      for (Node link : links) {
        clearMarks(link);
        mark(link, link.getPath(), trashWorkspace, UUID.randomUUID().toString(), deletedBy);
        link.setProperty("exo:recycleBinOf", trashId);
      }
      // The move comes after the marks so that one save persists marks and move together.
      if (sameWorkspace) {
        trashSession.move(path, destination);
      }
      // Shortcuts land beside the item in the same bin folder, under their own names.
      for (Node link : links) {
        trashSession.move(link.getPath(), binFolder.getPath() + "/" + link.getName());
      }
      // If the save fails, the system session drops all its pending marks and moves, so nothing
      // half-done stays in it, and the error is rethrown.
      try {
        trashSession.save();
      } catch (RepositoryException e) {
        trashSession.refresh(false);
        throw e;
      }
      // The source of a cross-workspace trashing is removed only after the trash save has
      // succeeded, in a separate session and save of its own.
      if (!sameWorkspace) {
        Session sourceSession = systemProvider.getSession(workspace, repository);
        sourceSession.getItem(path).remove();
        sourceSession.save();
      }
      // Listeners are called only after the trash save has succeeded; broadcastRemoved logs its
      // own failures, so the trash id is still returned.
      broadcastRemoved(trashed);
      for (Node link : links) {
        broadcastRemoved(link);
      }
      // Only items with a resolved owner are reported. Any failure there, including an owner id
      // that is not a number, is logged and does not undo the trashing.
      RecycleBinService service = ownerId == null ? null : getRecycleBinService();
      if (service != null) {
        try {
          service.itemTrashed(Long.parseLong(ownerId), size);
        } catch (Exception e) {
          LOG.warn("The recycle bin of {} could not be told of the item {}", ownerId, trashId, e);
        }
      }
      return trashId;
    } finally {
      // The fresh system provider is closed on every path out, including the early exception from
      // the permission check.
      systemProvider.close();
    }
  }

  /**
   * Gives the items of the trash that lack them their recycle bin facts, one save each.
   *
   * @return the number of items given their facts
   */
  @Override
  public int normalizeRecycleBinItems() throws RepositoryException {
    // Query limit 0 means no limit, so all matching items are visited. Each item is saved on its
    // own, so one failure does not lose the others.
    SessionProvider systemProvider = createSystemProvider();
    try {
      Session session = systemProvider.getSession(trashWorkspace, repositoryService.getCurrentRepository());
      NodeIterator nodes = query(session, "SELECT * FROM " + RESTORE_LOCATION + " WHERE jcr:path LIKE '" + trashHomeNodePath
          + "/%'", 0, 0);
      int normalized = 0;
      while (nodes.hasNext()) {
        Node node = nodes.nextNode();
        try {
          if (isLegacyItem(node)) {
            node.addMixin(RECYCLE_BIN_ITEM);
            // The owner comes from the stored restore path, the same way moveToTrash resolves it
            // from the live path.
            String ownerId = JCRDocumentsUtil.resolveRecycleBinOwner(node.getProperty(RESTORE_PATH).getString(),
                                                                     nodeHierarchyCreator,
                                                                     identityManager,
                                                                     spaceService,
                                                                     systemProvider);
            if (ownerId != null) {
              node.setProperty(OWNER, ownerId);
            }
            // Without a last-modified date, the deletion date falls back to the time of this run.
            node.setProperty("exo:deletedDate",
                             node.hasProperty("exo:lastModifiedDate") ? node.getProperty("exo:lastModifiedDate").getDate()
                                                                      : Calendar.getInstance());
            node.setProperty(SIZE, getSize(node));
            node.setProperty("exo:recycleBinName", JCRDocumentsUtil.getTitle(node).toLowerCase());
            // An existing trash id is kept, so lookups by that id keep working.
            if (!node.hasProperty(TRASH_ID_PROPERTY)) {
              node.setProperty(TRASH_ID_PROPERTY, UUID.randomUUID().toString());
            }
            session.save();
            normalized++;
          }
        } catch (RepositoryException e) {
          // Discards the unsaved changes to this item, then moves on to the next one.
          session.refresh(false);
          LOG.warn("The trash item {} could not be given its recycle bin facts", node, e);
        }
      }
      return normalized;
    } finally {
      systemProvider.close();
    }
  }

  /**
   * Makes the restore paths of the items deleted from under a moved folder follow it. An item of a
   * drive follows only when the folder stays in that drive.
   */
  public void updateRestorePath(String oldPath, String newPath) throws RepositoryException {
    // Both paths gain a leading slash when they lack one, for example "Users/a" becomes
    // "/Users/a", so that they compare with stored absolute paths.
    String from = oldPath.startsWith("/") ? oldPath : "/" + oldPath;
    String to = newPath.startsWith("/") ? newPath : "/" + newPath;
    SessionProvider systemProvider = createSystemProvider();
    try {
      Session session = systemProvider.getSession(trashWorkspace, repositoryService.getCurrentRepository());
      // The old path is escaped for LIKE and a single quote is doubled; the ESCAPE clause names
      // backslash, the character escapeLike adds.
      NodeIterator nodes = query(session, "SELECT * FROM " + RESTORE_LOCATION + " WHERE jcr:path LIKE '" + trashHomeNodePath
          + "/%' AND " + RESTORE_PATH + " LIKE '" + escapeLike(from) + "/%' ESCAPE '\\'", 0, 0);
      while (nodes.hasNext()) {
        Node node = nodes.nextNode();
        try {
          // Only items whose restore workspace is the trash workspace are moved along.
          if (!node.hasProperty(RESTORE_WORKSPACE) || !trashWorkspace.equals(node.getProperty(RESTORE_WORKSPACE).getString())) {
            continue;
          }
          String restorePath = node.getProperty(RESTORE_PATH).getString();
          // A prefix check in code matches only true descendants: /a/b matches /a/b/c but not
          // /a/bc.
          if (!restorePath.startsWith(from + "/")) {
            continue;
          }
          // Swaps the old prefix for the new one: from /a/b to /x turns /a/b/c.txt into /x/c.txt.
          String followed = to + restorePath.substring(from.length());
          // An item with a recorded owner follows only when the new path resolves to that same
          // owner. Items without an owner always follow.
          if (node.hasProperty(OWNER)
              && !node.getProperty(OWNER)
                      .getString()
                      .equals(JCRDocumentsUtil.resolveRecycleBinOwner(followed,
                                                                      nodeHierarchyCreator,
                                                                      identityManager,
                                                                      spaceService,
                                                                      systemProvider))) {
            continue;
          }
          node.setProperty(RESTORE_PATH, followed);
          session.save();
        } catch (RepositoryException e) {
          session.refresh(false);
          LOG.warn("The restore path of the trash item {} could not follow its folder", node, e);
        }
      }
    } finally {
      systemProvider.close();
    }
  }

  /**
   * @return the node of the trash with this trash id, or null
   */
  public Node getNodeByTrashId(String trashId) throws RepositoryException {
    // Anything not shaped like a generated trash id returns null before a query is built. This
    // also means only hexadecimal digits and dashes are ever placed in the statement.
    if (trashId == null || !TRASH_ID_PATTERN.matcher(trashId).matches()) {
      return null;
    }
    NodeIterator nodes = query(getSystemSession(),
                               "SELECT * FROM " + RESTORE_LOCATION + " WHERE jcr:path LIKE '" + trashHomeNodePath + "/%' AND "
                                   + TRASH_ID_PROPERTY + " = '" + trashId + "'",
                               0,
                               0);
    // Only the first match is returned; none gives null.
    return nodes.hasNext() ? nodes.nextNode() : null;
  }

  public List<TrashElementNode> getTrashElements(TrashElementNodeFilter filter) throws RepositoryException {
    String statement = getInTrashStatement();
    // A null sort field leaves the order to the query engine. NAME sorts on exo:title, and any
    // other field sorts on the last-modified date.
    if (filter.getSortField() != null) {
      statement += " ORDER BY " + (filter.getSortField() == DocumentSortField.NAME ? "exo:title" : "exo:lastModifiedDate")
          + (filter.isAscending() ? " ASC" : " DESC");
    }
    NodeIterator nodes = query(getSystemSession(), statement, filter.getOffset(), filter.getLimit());
    List<TrashElementNode> elements = new ArrayList<>();
    while (nodes.hasNext()) {
      Node node = nodes.nextNode();
      // Items lacking a stored size, such as older ones, have it computed from their tree for each
      // listing.
      TrashElementNode element = new TrashElementNode(node.getProperty(RESTORE_PATH).getString(),
                                                      JCRDocumentsUtil.getMimeType(node),
                                                      node.hasProperty(SIZE) ? node.getProperty(SIZE).getLong() : getSize(node),
                                                      JCRDocumentsUtil.isFolder(node));
      element.setId(((ExtendedNode) node).getIdentifier());
      element.setName(JCRDocumentsUtil.getTitle(node));
      element.setPath(node.getPath());
      elements.add(element);
    }
    return elements;
  }

  public long countDeletedDocuments() throws RepositoryException {
    // Loads every matching node to count them, with no limit.
    return toList(query(getSystemSession(), getInTrashStatement(), 0, 0)).size();
  }

  public List<Node> getAllNodeInTrash(SessionProvider sessionProvider) throws RepositoryException {
    return toList(query(getSession(sessionProvider), getInTrashStatement(), 0, 0));
  }

  public List<Node> getAllNodeInTrashByUser(SessionProvider sessionProvider, String user) throws RepositoryException {
    // The user name has any single quote doubled before it is placed in the SQL string.
    return toList(query(getSession(sessionProvider),
                        getInTrashStatement() + " AND exo:lastModifier='" + user.replace("'", "''") + "'",
                        0,
                        0));
  }

  /**
   * Each call returns a new provider that the caller must close.
   */
  SessionProvider createSystemProvider() {
    return SessionProvider.createSystemProvider();
  }

  /**
   * Looked up on first use, as the recycle bin service needs this storage.
   */
  RecycleBinService getRecycleBinService() {
    if (recycleBinService == null) {
      recycleBinService = CommonsUtils.getService(RecycleBinService.class);
    }
    return recycleBinService;
  }

  private Session getSystemSession() throws RepositoryException {
    // Uses the service's shared system provider, which these methods never close.
    return getSession(sessionProviderService.getSystemSessionProvider(null));
  }

  private Session getSession(SessionProvider sessionProvider) throws RepositoryException {
    return sessionProvider.getSession(trashWorkspace, repositoryService.getCurrentRepository());
  }

  /**
   * Every node below the trash root that has a restore path: trashed items and trashed shortcuts
   * alike.
   */
  private String getInTrashStatement() {
    return "SELECT * FROM nt:base WHERE jcr:path LIKE '" + trashHomeNodePath + "/%' AND " + RESTORE_PATH + " IS NOT NULL";
  }

  private static NodeIterator query(Session session, String statement, long offset, long limit) throws RepositoryException {
    QueryImpl query = (QueryImpl) session.getWorkspace().getQueryManager().createQuery(statement, Query.SQL);
    // Offset is always applied, while a limit of 0 or less leaves the result unbounded.
    query.setOffset(offset);
    if (limit > 0) {
      query.setLimit(limit);
    }
    return query.execute().getNodes();
  }

  private static List<Node> toList(NodeIterator nodes) {
    List<Node> list = new ArrayList<>();
    while (nodes.hasNext()) {
      list.add(nodes.nextNode());
    }
    return list;
  }

  private static String escapeLike(String text) {
    // Backslash is escaped first so the escapes added next are not doubled: 50%_a'b becomes
    // 50\%\_a''b.
    return text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_").replace("'", "''");
  }

  /**
   * @return whether a node of the trash is an item deleted before the recycle bin: restorable,
   *         without the facts, no bin folder, and not inside another deleted item
   */
  private boolean isLegacyItem(Node node) throws RepositoryException {
    // Items that already have recycle bin facts, and the bin folders themselves, are excluded.
    if (!node.isNodeType(RESTORE_LOCATION) || node.isNodeType(RECYCLE_BIN_ITEM) || node.isNodeType("exo:recycleBinFolder")) {
      return false;
    }
    // Walks the ancestors up to the trash root, or up to the repository root if the node is not
    // under it. A restorable ancestor other than a bin folder means the node is part of a deleted
    // tree. For example, /Trash/x/folder/file is skipped when folder carries a restore location.
    for (Node parent = node.getParent(); !"/".equals(parent.getPath()) && !trashHomeNodePath.equals(parent.getPath()); parent = parent.getParent()) {
      if (parent.isNodeType(RESTORE_LOCATION) && !parent.isNodeType("exo:recycleBinFolder")) {
        return false;
      }
    }
    return true;
  }

  /**
   * @return the length of a file's content, or the sum of those of the files below a folder;
   *         shortcuts are not followed
   */
  private static long getSize(Node node) throws RepositoryException {
    // Shortcuts count as 0, so a target is not counted twice. A file counts its jcr:data length,
    // or 0 without content. Anything else is the recursive sum of its children.
    if (node.isNodeType(SYMLINK)) {
      return 0;
    }
    if (node.isNodeType("nt:file")) {
      boolean hasData = node.hasNode(JCR_CONTENT) && node.getNode(JCR_CONTENT).hasProperty("jcr:data");
      return hasData ? node.getNode(JCR_CONTENT).getProperty("jcr:data").getLength() : 0;
    }
    long size = 0;
    NodeIterator children = node.getNodes();
    while (children.hasNext()) {
      size += getSize(children.nextNode());
    }
    return size;
  }

  /** Adds a node and its descendants, shortcuts and file contents left out of the walk. */
  private static void collectNodes(Node node, List<Node> nodes) throws RepositoryException {
    // The shortcut itself is added, but its children are not walked. jcr:content children are
    // skipped.
    nodes.add(node);
    if (node.isNodeType(SYMLINK)) {
      return;
    }
    NodeIterator children = node.getNodes();
    while (children.hasNext()) {
      Node child = children.nextNode();
      if (!JCR_CONTENT.equals(child.getName())) {
        collectNodes(child, nodes);
      }
    }
  }

  /** Adds the shortcuts to a node that are neither in the trash nor in the deleted tree. */
  private void collectLinks(Session session, String uuid, String workspace, String deletedPath, List<Node> links) throws RepositoryException {
    NodeIterator found = query(session,
                               "SELECT * FROM " + SYMLINK + " WHERE exo:uuid='" + uuid + "' AND exo:workspace='" + workspace + "'",
                               0,
                               0);
    while (found.hasNext()) {
      Node link = found.nextNode();
      String linkPath = link.getPath();
      // Shortcuts already in the trash or inside the deleted tree are left out, since they move
      // with it. A shortcut reached from several nodes is added once.
      if (!linkPath.startsWith(trashHomeNodePath + "/") && !linkPath.startsWith(deletedPath + "/") && !links.contains(link)) {
        links.add(link);
      }
    }
  }

  /** Removes the marks left by an earlier stay in the trash. */
  private static void clearMarks(Node node) throws RepositoryException {
    // Both mixins are removed if present, so the fresh marks from mark replace any earlier ones.
    for (String mixin : new String[] { RECYCLE_BIN_ITEM, RESTORE_LOCATION }) {
      if (node.isNodeType(mixin)) {
        node.removeMixin(mixin);
      }
    }
  }

  private static void mark(Node node, String path, String workspace, String trashId, String deletedBy) throws RepositoryException {
    // Adds the restore mixin and the recycle bin mixin, then sets the restore target and trash id.
    // The deleter is set only when known, and the date is always the current time.
    node.addMixin(RESTORE_LOCATION);
    node.addMixin(RECYCLE_BIN_ITEM);
    node.setProperty(RESTORE_PATH, path);
    node.setProperty(RESTORE_WORKSPACE, workspace);
    node.setProperty(TRASH_ID_PROPERTY, trashId);
    if (deletedBy != null) {
      node.setProperty("exo:deletedBy", deletedBy);
    }
    node.setProperty("exo:deletedDate", Calendar.getInstance());
  }

  private void broadcastRemoved(Node node) {
    try {
      // Failures are logged and not thrown, so one node's listeners cannot stop notices for the
      // remaining nodes.
      listenerService.broadcast(FILE_REMOVED_EVENT, null, node);
    } catch (Exception e) {
      LOG.warn("The listeners could not be told of the removal of {}", node, e);
    }
  }
}
