/*
 * Serves the Recycle Bin from JCR trash nodes that carry the exo:recycleBinItem mixin: listing,
 * counting, looking up, deleting for good, reading content and restoring items. Each public method
 * creates a system session provider, builds a Trash record from the trash home node's path and
 * workspace, runs JCR SQL queries limited to nodes below that path, and closes the provider in a
 * finally block. toItem turns nodes into RecycleBinItem models by reading the exo: properties
 * stamped on them at deletion. Shortcuts trashed together with a document carry exo:recycleBinOf
 * and are hidden from most lookups; they are removed or brought back along with that document.
 */
package org.welvelix.documents.storage.jcr;

import io.meeds.portal.thumbnail.model.FileContent;

import java.security.AccessControlException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.nodetype.NoSuchNodeTypeException;
import javax.jcr.nodetype.NodeType;
import javax.jcr.query.Query;

import org.apache.commons.lang3.StringUtils;
import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.documents.constant.RecycleBinSortField;
import org.welvelix.documents.model.RecycleBinDrive;
import org.welvelix.documents.model.RecycleBinFilter;
import org.welvelix.documents.model.RecycleBinItem;
import org.welvelix.documents.storage.RecycleBinStorage;
import org.welvelix.documents.storage.TrashStorage;
import org.welvelix.documents.storage.jcr.util.JCRDocumentsUtil;
import org.welvelix.services.jcr.RepositoryService;
import org.welvelix.services.jcr.access.AccessControlEntry;
import org.welvelix.services.jcr.access.PermissionType;
import org.welvelix.services.jcr.core.ExtendedNode;
import org.welvelix.services.jcr.ext.common.SessionProvider;
import org.welvelix.services.jcr.ext.hierarchy.NodeHierarchyCreator;
import org.welvelix.services.jcr.impl.core.query.QueryImpl;
import org.welvelix.services.security.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.springframework.stereotype.Component;

/**
 * The JCR implementation of the {@link RecycleBinStorage}: the items of the
 * Recycle Bins are the nodes of the trash marked exo:recycleBinItem.
 */
@Component
public class JCRRecycleBinStorage implements RecycleBinStorage {

  /**
   * Mixin marking a trashed node as an item; every base query selects on it, and restore strips it
   * together with RESTORE_LOCATION.
   */
  private static final String            RECYCLE_BIN_ITEM  = "exo:recycleBinItem";

  private static final String            RESTORE_LOCATION  = "exo:restoreLocation";

  private static final String            SYMLINK           = "exo:symlink";

  private static final String            PRIVILEGEABLE     = "exo:privilegeable";

  /**
   * Holds the item id that callers pass in; lookups compare it with ITEM_ID before building any
   * query.
   */
  private static final String            TRASH_ID          = "exo:trashId";

  /**
   * Owner identity id stored as a decimal string; toOwnerId keeps it only when it has 1 to 18
   * digits.
   */
  private static final String            OWNER             = "exo:recycleBinOwner";

  /**
   * Set on a shortcut trashed together with a document; its value is the trash id of that
   * document's item, and its presence makes the node a cascade rather than a standalone item.
   */
  private static final String            RECYCLE_BIN_OF    = "exo:recycleBinOf";

  /**
   * Multi-valued "identity permission" strings; restore applies them only when the item lands at a
   * drive root.
   */
  private static final String            PERMISSIONS       = "exo:recycleBinPermissions";

  /**
   * Original path of the item; its last segment, without any [n] same-name index, is the name used
   * on restore.
   */
  private static final String            RESTORE_PATH      = "exo:restorePath";

  private static final String            RESTORE_WORKSPACE = "exo:restoreWorkspace";

  private static final String            RESTORE_PARENT_ID = "exo:restoreParentId";

  private static final String            TITLE             = "exo:title";

  private static final String            NT_FILE           = "nt:file";

  private static final String            JCR_CONTENT       = "jcr:content";

  /**
   * Permission identity of the platform administrators; its entries are removed from nodes
   * restored to a personal drive.
   */
  private static final String            ADMINISTRATORS    = "*:/platform/administrators";

  /**
   * Message keys carried by the exceptions that restoreItem and restore throw.
   */
  private static final String            ITEM_NOT_FOUND    = "recycleBin.item.notFound";

  private static final String            LOCATION_MISSING  = "recycleBin.restore.locationMissing";

  private static final String            TARGET_FORBIDDEN  = "recycleBin.restore.targetForbidden";

  /**
   * Canonical UUID form, 8-4-4-4-12 hex digits; ids that fail it are rejected before any query is
   * built, so only such strings are concatenated into the SQL.
   */
  private static final Pattern           ITEM_ID           =
                                                 Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

  /**
   * Renders an instant in UTC with milliseconds and a numeric offset, e.g. epoch zero becomes
   * 1970-01-01T00:00:00.000+00:00, for the TIMESTAMP literal of getIdsDeletedBefore.
   */
  private static final DateTimeFormatter TIMESTAMP         = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx")
                                                                              .withZone(ZoneOffset.UTC);

  private final RepositoryService        repositoryService;

  private final TrashStorage             trashStorage;

  private final NodeHierarchyCreator     nodeHierarchyCreator;

  private final IdentityManager          identityManager;

  private final SpaceService             spaceService;

  public JCRRecycleBinStorage(RepositoryService repositoryService,
                              TrashStorage trashStorage,
                              NodeHierarchyCreator nodeHierarchyCreator,
                              IdentityManager identityManager,
                              SpaceService spaceService) {
    this.repositoryService = repositoryService;
    this.trashStorage = trashStorage;
    this.nodeHierarchyCreator = nodeHierarchyCreator;
    this.identityManager = identityManager;
    this.spaceService = spaceService;
  }

  @Override
  public List<RecycleBinItem> getItems(RecycleBinFilter filter) throws RepositoryException {
    SessionProvider provider = createSystemProvider();
    try {
      Trash trash = openTrash(provider);
      RecycleBinSortField sortField = filter.getSortField();
      // Without a sort field the newest deletions come first; otherwise, e.g., NAME ascending
      // gives "exo:recycleBinName ASC".
      String order = sortField == null ? "exo:deletedDate DESC"
                                       : sortProperty(sortField) + (filter.isAscending() ? " ASC" : " DESC");
      Query query = trash.session.getWorkspace()
                                 .getQueryManager()
                                 .createQuery(ownerStatement(trash, filter) + " ORDER BY " + order, Query.SQL);
      // Offset and limit are applied only when positive, so zero leaves the query unpaged.
      if (filter.getOffset() > 0) {
        ((QueryImpl) query).setOffset(filter.getOffset());
      }
      if (filter.getLimit() > 0) {
        ((QueryImpl) query).setLimit(filter.getLimit());
      }
      List<RecycleBinItem> items = new ArrayList<>();
      NodeIterator nodes = query.execute().getNodes();
      while (nodes.hasNext()) {
        RecycleBinItem item = toItem(nodes.nextNode(), trash);
        // Only list results get folder titles; the single-item lookups below leave them unset.
        item.setRestoreFolderTitles(getRestoreFolderTitles(item, trash));
        items.add(item);
      }
      return items;
    } finally {
      provider.close();
    }
  }

  @Override
  public List<String> getItemIds(long epoch) throws RepositoryException {
    // The epoch is read as milliseconds since 1970 and handed to getIdsDeletedBefore as an
    // Instant.
    return getIdsDeletedBefore(Instant.ofEpochMilli(epoch));
  }

  @Override
  public int countItems(RecycleBinFilter filter) throws RepositoryException {
    SessionProvider provider = createSystemProvider();
    try {
      Trash trash = openTrash(provider);
      int count = 0;
      NodeIterator nodes = query(trash.session, ownerStatement(trash, filter));
      while (nodes.hasNext()) {
        nodes.nextNode();
        count++;
      }
      return count;
    } finally {
      provider.close();
    }
  }

  @Override
  public RecycleBinItem getItem(String itemId) throws RepositoryException {
    if (!isItemId(itemId)) {
      return null;
    }
    SessionProvider provider = createSystemProvider();
    try {
      Trash trash = openTrash(provider);
      Node node = findItemNode(trash, itemId);
      return node == null || node.hasProperty(RECYCLE_BIN_OF) ? null : toItem(node, trash);
    } finally {
      provider.close();
    }
  }

  @Override
  public RecycleBinItem getItemOfDocument(String documentId) throws RepositoryException {
    if (StringUtils.isBlank(documentId)) {
      return null;
    }
    SessionProvider provider = createSystemProvider();
    try {
      Trash trash = openTrash(provider);
      Node node = JCRDocumentsUtil.getNodeByIdentifier(trash.session, documentId);
      return isOwnItem(node, trash) ? toItem(node, trash) : null;
    } finally {
      provider.close();
    }
  }

  @Override
  public RecycleBinItem getItemAt(String path) throws RepositoryException {
    if (StringUtils.isBlank(path)) {
      return null;
    }
    SessionProvider provider = createSystemProvider();
    try {
      Trash trash = openTrash(provider);
      // The path must lie strictly below the trash home; the home itself fails because contains
      // demands a trailing slash, and the check runs before the repository is asked.
      if (!trash.contains(path) || !trash.session.itemExists(path)) {
        return null;
      }
      Node node = (Node) trash.session.getItem(path);
      return isOwnItem(node, trash) ? toItem(node, trash) : null;
    } finally {
      provider.close();
    }
  }

  @Override
  public RecycleBinItem getRemovableItem(String itemId) throws RepositoryException {
    if (!isItemId(itemId)) {
      return null;
    }
    SessionProvider provider = createSystemProvider();
    try {
      Trash trash = openTrash(provider);
      Node node = findItemNode(trash, itemId);
      if (node == null) {
        return null;
      }
      // A shortcut trashed with a document waits until that document left the trash
      String documentId = getString(node, RECYCLE_BIN_OF);
      // E.g. a shortcut whose exo:recycleBinOf is D gives null while findItemNode still finds D,
      // and is returned once D has been restored or removed.
      if (isItemId(documentId) && findItemNode(trash, documentId) != null) {
        return null;
      }
      return toItem(node, trash);
    } finally {
      provider.close();
    }
  }

  @Override
  public List<RecycleBinItem> removeItem(String itemId) throws RepositoryException {
    if (!isItemId(itemId)) {
      throw new PathNotFoundException("No item of the Recycle Bin has the id " + itemId);
    }
    SessionProvider provider = createSystemProvider();
    try {
      Trash trash = openTrash(provider);
      Node node = findItemNode(trash, itemId);
      if (node == null) {
        throw new PathNotFoundException("No item of the Recycle Bin has the id " + itemId);
      }
      // Keyed by path, in insertion order, so a node reached twice is queued once; the return
      // value of put tells whether the link was new.
      Map<String, Node> removals = new LinkedHashMap<>();
      List<RecycleBinItem> removedWithIt = new ArrayList<>();
      String path = node.getPath();
      removals.put(path, node);
      // A shortcut item removes only itself; a document also takes its cascade shortcuts and every
      // shortcut of the trash workspace that points at it or at any of its descendants.
      if (!node.isNodeType(SYMLINK)) {
        NodeIterator cascades = query(trash.session, trash.base() + " AND " + RECYCLE_BIN_OF + " = '" + itemId + "'");
        while (cascades.hasNext()) {
          Node cascade = cascades.nextNode();
          removals.put(cascade.getPath(), cascade);
        }
        for (Node document : getDocuments(node, new ArrayList<>())) {
          NodeIterator links = query(trash.session,
                                     "SELECT * FROM exo:symlink WHERE exo:uuid='" + ((ExtendedNode) document).getIdentifier()
                                         + "' AND exo:workspace='" + quote(trash.workspace) + "'");
          while (links.hasNext()) {
            Node link = links.nextNode();
            String linkPath = link.getPath();
            // Links below the removed node go with it and are skipped; of the newly queued links,
            // only standalone items of the trash with an owner are reported.
            if (!isInside(linkPath, path) && removals.put(linkPath, link) == null && isOwnItem(link, trash)
                && link.hasProperty(OWNER)) {
              removedWithIt.add(toItem(link, trash));
            }
          }
        }
      }
      try {
        for (Map.Entry<String, Node> removal : removals.entrySet()) {
          // A path with an ancestor also queued is skipped, because removing the ancestor removes
          // it; e.g. of /trash/a and /trash/a/b only /trash/a is removed.
          if (removals.keySet().stream().noneMatch(other -> isInside(removal.getKey(), other))) {
            removal.getValue().remove();
          }
        }
        // One save commits all removals; on failure refresh(false) drops the pending changes of
        // the session before the exception is rethrown.
        trash.session.save();
      } catch (RepositoryException | RuntimeException e) {
        trash.session.refresh(false);
        throw e;
      }
      return removedWithIt;
    } finally {
      provider.close();
    }
  }

  @Override
  public FileContent getItemContent(String itemId) throws RepositoryException {
    if (!isItemId(itemId)) {
      return null;
    }
    SessionProvider provider = createSystemProvider();
    try {
      Trash trash = openTrash(provider);
      Node node = findItemNode(trash, itemId);
      if (node == null || node.hasProperty(RECYCLE_BIN_OF) || !node.isNodeType(NT_FILE) || !node.hasNode(JCR_CONTENT)
          || !node.getNode(JCR_CONTENT).hasProperty("jcr:data")) {
        return null;
      }
      Node content = node.getNode(JCR_CONTENT);
      return new FileContent(((ExtendedNode) node).getIdentifier(),
                             JCRDocumentsUtil.getTitle(node),
                             JCRDocumentsUtil.getMimeType(node),
                             content.getProperty("jcr:data").getStream(),
                             content.hasProperty("jcr:lastModified") ? content.getProperty("jcr:lastModified")
                                                                              .getDate()
                                                                              .getTime()
                                                                     : null);
    } finally {
      provider.close();
    }
  }

  @Override
  public List<String> getIdsDeletedBefore(Instant expirationDate) throws RepositoryException {
    SessionProvider provider = createSystemProvider();
    try {
      Trash trash = openTrash(provider);
      List<String> ids = new ArrayList<>();
      NodeIterator nodes = query(trash.session,
                                 trash.base() + " AND exo:deletedDate < TIMESTAMP '" + TIMESTAMP.format(expirationDate) + "'");
      while (nodes.hasNext()) {
        Node node = nodes.nextNode();
        if (node.hasProperty(TRASH_ID)) {
          ids.add(node.getProperty(TRASH_ID).getString());
        }
      }
      return ids;
    } finally {
      provider.close();
    }
  }

  @Override
  public List<RecycleBinDrive> getDriveTotals() throws RepositoryException {
    SessionProvider provider = createSystemProvider();
    try {
      Trash trash = openTrash(provider);
      Map<Long, RecycleBinDrive> drives = new TreeMap<>();
      NodeIterator nodes = query(trash.session, trash.base());
      while (nodes.hasNext()) {
        Node node = nodes.nextNode();
        Long ownerId = toOwnerId(getString(node, OWNER));
        if (ownerId != null && !node.hasProperty(RECYCLE_BIN_OF)) {
          RecycleBinDrive drive = drives.computeIfAbsent(ownerId, id -> new RecycleBinDrive(id, 0, 0));
          drive.setItemsSize(drive.getItemsSize() + getSize(node));
          drive.setItemsCount(drive.getItemsCount() + 1);
        }
      }
      return new ArrayList<>(drives.values());
    } finally {
      provider.close();
    }
  }

  @Override
  public RecycleBinItem restoreItem(String itemId, Identity identity, boolean all) throws RepositoryException,
                                                                                   ObjectNotFoundException,
                                                                                   IllegalAccessException {
    if (!isItemId(itemId)) {
      throw new ObjectNotFoundException(ITEM_NOT_FOUND);
    }
    SessionProvider provider = createSystemProvider();
    try {
      Trash trash = openTrash(provider);
      Node node = findItemNode(trash, itemId);
      if (node == null || node.hasProperty(RECYCLE_BIN_OF)) {
        throw new ObjectNotFoundException(ITEM_NOT_FOUND);
      }
      String workspace = StringUtils.defaultIfBlank(getString(node, RESTORE_WORKSPACE), trash.workspace);
      // In the trash workspace the trash session is reused so restore can move the node; another
      // workspace gets a second system session from the same provider, closed with it.
      Session target = trash.workspace.equals(workspace) ? trash.session
                                                         : provider.getSession(workspace,
                                                                               repositoryService.getCurrentRepository());
      try {
        return restore(node, trash, target, identity, all);
      } catch (RepositoryException | RuntimeException | IllegalAccessException e) {
        // Any failure drops the pending changes of both sessions before the exception is rethrown,
        // so neither keeps a half-done restore.
        trash.session.refresh(false);
        if (target != trash.session) {
          target.refresh(false);
        }
        throw e;
      }
    } finally {
      provider.close();
    }
  }

  /**
   * @return a provider of system sessions, closed by the caller
   */
  SessionProvider createSystemProvider() {
    return SessionProvider.createSystemProvider();
  }

  /**
   * @return a session of a user, with its memberships, on a workspace of the
   *         current repository; the caller logs it out
   */
  Session openSession(Identity user, String workspace) throws RepositoryException {
    return repositoryService.getCurrentRepository().login(user, workspace);
  }

  /**
   * Works in order: check a shortcut's target, find the owner's drive root, choose the folder,
   * check the caller's rights, pick a free name, read every needed value off the trash node, then
   * copy or move it, rewrite marks, title and permissions, bring back cascade shortcuts and save.
   */
  private RecycleBinItem restore(Node node,
                                 Trash trash,
                                 Session target,
                                 Identity identity,
                                 boolean all) throws RepositoryException, IllegalAccessException {
    RecycleBinItem item = toItem(node, trash);
    String workspace = target.getWorkspace().getName();
    if (item.isShortcut()) {
      checkShortcutTarget(node, trash);
    }

    // The drive of the owner, where the item goes when its folder is gone or refuses the caller
    org.welvelix.social.core.identity.model.Identity owner = null;
    String driveRoot = null;
    // Only items with an owner have a drive root: a user owner gets the Private folder under the
    // user node, a space owner the space drive root. An unknown or deleted owner, an unknown
    // space, or a root absent from the target workspace fails with LOCATION_MISSING.
    if (node.hasProperty(OWNER)) {
      owner = identityManager.getIdentity(getString(node, OWNER));
      if (owner == null || owner.isDeleted()) {
        throw new IllegalArgumentException(LOCATION_MISSING);
      }
      if (owner.isUser()) {
        driveRoot = nodeHierarchyCreator.getUserNode(trash.provider, owner.getRemoteId()).getPath() + "/Private";
      } else {
        Space space = spaceService.getSpaceByPrettyName(owner.getRemoteId());
        driveRoot = space == null ? null : JCRDocumentsUtil.getSpaceDriveRootPath(nodeHierarchyCreator, space);
      }
      if (driveRoot == null || !target.itemExists(driveRoot)) {
        throw new IllegalArgumentException(LOCATION_MISSING);
      }
    }
    Node folder = getFolder(node, target, trash);
    // The original folder is dropped when it lies outside the owner's drive root, e.g. folder
    // /Groups/x/a with root /Users/u/Private sends the item to that root.
    if (folder != null && driveRoot != null && !isInside(folder.getPath(), driveRoot)
        && !folder.getPath().equals(driveRoot)) {
      folder = null;
    }
    if (folder == null && driveRoot == null) {
      throw new IllegalArgumentException(LOCATION_MISSING);
    }

    boolean atRoot = folder == null;
    // When all is false the caller needs add-node rights on the chosen place; refused on the
    // original folder, the item may still go to the drive root, but only if it has permissions of
    // its own to carry there and the caller may add at that root.
    if (!all) {
      if (identity == null) {
        throw new IllegalAccessException(TARGET_FORBIDDEN);
      }
      if (!mayAddNode(identity, workspace, atRoot ? driveRoot : folder.getPath())) {
        if (atRoot || driveRoot == null || !hasPermissionsToTake(node)
            || !mayAddNode(identity, workspace, driveRoot)) {
          throw new IllegalAccessException(TARGET_FORBIDDEN);
        }
        atRoot = true;
      }
    }
    Node destination = atRoot ? (Node) target.getItem(driveRoot) : folder;

    String restorePath = getString(node, RESTORE_PATH);
    // The name is the last segment of the restore path, without any [n] index, else the current
    // node name.
    String name = restorePath == null ? node.getName() : getRestoreName(restorePath);
    String title = getString(node, TITLE);
    String newName = name;
    int index = 0;
    // Index 1, 2 and on is tried through increaseNameIndex until the name is free; the title then
    // gets the same index.
    while (destination.hasNode(newName)) {
      newName = JCRDocumentsUtil.increaseNameIndex(name, ++index);
    }
    if (index > 0 && title != null) {
      title = JCRDocumentsUtil.increaseNameIndex(title, index);
    }
    String destinationPath = destination.getPath() + "/" + newName;

    // Read before any change: the recorded permissions and the nodes that lose the entry of the
    // administrators in a personal drive
    List<String> recorded = new ArrayList<>();
    // Recorded permissions are read only for a drive-root destination, the only case where they
    // are applied.
    if (atRoot && node.hasProperty(PERMISSIONS)) {
      for (Value value : node.getProperty(PERMISSIONS).getValues()) {
        recorded.add(value.getString());
      }
    }
    // Cascade shortcuts are collected while the trash node still sits at its trash path.
    List<Node> cascades = new ArrayList<>();
    NodeIterator nodes = query(trash.session,
                               trash.base() + " AND " + RECYCLE_BIN_OF + " = '" + item.getId() + "'");
    while (nodes.hasNext()) {
      cascades.add(nodes.nextNode());
    }
    List<String> privileged = new ArrayList<>();
    boolean personal = owner != null && owner.isUser();
    // For a personal drive, privileged descendants other than shortcuts are kept as relative
    // paths, e.g. "/sub/file", so they can be found again under the new path; isInside rechecks
    // each LIKE match.
    if (personal && !item.isShortcut()) {
      String path = node.getPath();
      nodes = query(trash.session, "SELECT * FROM exo:privilegeable WHERE jcr:path LIKE '" + quote(path) + "/%'");
      while (nodes.hasNext()) {
        Node descendant = nodes.nextNode();
        if (isInside(descendant.getPath(), path) && !descendant.isNodeType(SYMLINK)) {
          privileged.add(descendant.getPath().substring(path.length()));
        }
      }
    }

    Node restored = node;
    // Across workspaces the subtree is cloned to the destination, keeping identifiers, and later
    // edits apply to the clone; in one workspace they apply to the trash node before it is moved.
    if (target != trash.session) {
      target.getWorkspace().clone(trash.workspace, node.getPath(), destinationPath, false);
      restored = (Node) target.getItem(destinationPath);
    }
    // A checked-in versionable node is checked out first so its mixins and properties can change.
    if (restored.isNodeType("mix:versionable") && !restored.isCheckedOut()) {
      restored.checkout();
    }
    removeMarks(restored);
    if (title != null) {
      restored.setProperty(TITLE, title);
    }
    // Recorded permissions are applied only when the node is not already privilegeable.
    if (!recorded.isEmpty() && !restored.isNodeType(PRIVILEGEABLE)) {
      restored.addMixin(PRIVILEGEABLE);
      ((ExtendedNode) restored).setPermissions(toPermissions(recorded, personal, restored, owner));
    }
    // In a personal drive the administrators' entry is dropped from the restored node and from
    // each collected descendant.
    if (personal) {
      if (restored.isNodeType(PRIVILEGEABLE) && !restored.isNodeType(SYMLINK)) {
        dropAdministrators(restored, owner);
      }
      for (String path : privileged) {
        dropAdministrators((Node) target.getItem(restored.getPath() + path), owner);
      }
    }

    List<String> restoredShortcutIds = new ArrayList<>();
    // The target session's changes are saved first across workspaces; the removal of the trash
    // node or the move, plus cascade moves, are then committed by one trash save.
    if (target == trash.session) {
      target.move(node.getPath(), destinationPath);
    } else {
      target.save();
      node.remove();
    }
    for (Node cascade : cascades) {
      // The id is read before restoreCascade strips the marks of the shortcut.
      String cascadeId = getString(cascade, TRASH_ID);
      if (restoreCascade(cascade, trash)) {
        restoredShortcutIds.add(cascadeId);
      }
    }
    trash.session.save();
    item.setRestoredShortcutIds(restoredShortcutIds);
    return item;
  }

  /**
   * Brings back a shortcut trashed with an item to its own folder, when that
   * folder is still out of the trash and its name is free there.
   */
  private boolean restoreCascade(Node cascade, Trash trash) throws RepositoryException {
    String workspace = StringUtils.defaultIfBlank(getString(cascade, RESTORE_WORKSPACE), trash.workspace);
    if (!trash.workspace.equals(workspace) || !trash.contains(cascade.getPath())) {
      return false;
    }
    Node folder = getFolder(cascade, trash.session, trash);
    String restorePath = getString(cascade, RESTORE_PATH);
    String name = restorePath == null ? cascade.getName() : getRestoreName(restorePath);
    if (folder == null || folder.hasNode(name)) {
      return false;
    }
    removeMarks(cascade);
    trash.session.move(cascade.getPath(), folder.getPath() + "/" + name);
    return true;
  }

  /**
   * @return the folder an item was deleted from, found by its id, else by its
   *         path, or null when it is gone or in the trash
   */
  private Node getFolder(Node node, Session session, Trash trash) throws RepositoryException {
    Node folder = null;
    String parentId = getString(node, RESTORE_PARENT_ID);
    String restorePath = getString(node, RESTORE_PATH);
    if (parentId != null) {
      folder = JCRDocumentsUtil.getNodeByIdentifier(session, parentId);
    } else if (restorePath != null && restorePath.lastIndexOf('/') > 0) {
      String parentPath = restorePath.substring(0, restorePath.lastIndexOf('/'));
      folder = session.itemExists(parentPath) ? (Node) session.getItem(parentPath) : null;
    }
    boolean inTrash = folder != null && session.getWorkspace().getName().equals(trash.workspace)
        && (trash.contains(folder.getPath()) || folder.getPath().equals(trash.path));
    return inTrash ? null : folder;
  }

  /**
   * Refuses to restore a shortcut whose document is gone or in the trash.
   */
  private void checkShortcutTarget(Node node, Trash trash) throws RepositoryException {
    String uuid = getString(node, "exo:uuid");
    String workspace = StringUtils.defaultIfBlank(getString(node, "exo:workspace"), trash.workspace);
    Node document = null;
    if (StringUtils.isNotBlank(uuid)) {
      Session session = trash.workspace.equals(workspace) ? trash.session
                                                          : trash.provider.getSession(workspace,
                                                                                      repositoryService.getCurrentRepository());
      document = JCRDocumentsUtil.getNodeByIdentifier(session, uuid);
    }
    if (document == null) {
      throw new IllegalArgumentException("recycleBin.restore.shortcutTargetGone");
    }
    if (trash.workspace.equals(workspace) && trash.contains(document.getPath())) {
      throw new IllegalArgumentException("recycleBin.restore.shortcutTargetInBin");
    }
  }

  @SuppressWarnings("removal")
  private boolean mayAddNode(Identity identity, String workspace, String path) throws RepositoryException {
    Session session = openSession(identity, workspace);
    try {
      session.checkPermission(path, PermissionType.ADD_NODE);
      return true;
    } catch (AccessControlException e) {
      return false;
    } finally {
      session.logout();
    }
  }

  /**
   * @return whether an item has permissions of its own, recorded at its
   *         deletion or held by it
   */
  private boolean hasPermissionsToTake(Node node) throws RepositoryException {
    if (node.hasProperty(PERMISSIONS) && node.getProperty(PERMISSIONS).getValues().length > 0) {
      return true;
    }
    // Otherwise the node must be privilegeable with at least one ACL entry.
    return node.isNodeType(PRIVILEGEABLE) && !((ExtendedNode) node).getACL().getPermissionEntries().isEmpty();
  }

  /**
   * Takes the entry of the platform administrators out of the permissions of a
   * node restored to a personal drive.
   */
  private void dropAdministrators(Node node, org.welvelix.social.core.identity.model.Identity owner) throws RepositoryException {
    List<String> entries = new ArrayList<>();
    for (AccessControlEntry entry : ((ExtendedNode) node).getACL().getPermissionEntries()) {
      entries.add(entry.getIdentity() + " " + entry.getPermission());
    }
    if (entries.stream().anyMatch(entry -> entry.startsWith(ADMINISTRATORS + " "))) {
      ((ExtendedNode) node).setPermissions(toPermissions(entries, true, node, owner));
    }
  }

  /**
   * @return the permissions of "identity permission" entries, in their order,
   *         without the administrators' entry in a personal drive, and all
   *         permissions to the owner of the node or of the drive when no entry
   *         is left
   */
  private Map<String, String[]> toPermissions(List<String> entries,
                                              boolean personal,
                                              Node node,
                                              org.welvelix.social.core.identity.model.Identity owner) throws RepositoryException {
    // Each entry is split at its last space, e.g. "*:/spaces/x read" gives identity "*:/spaces/x"
    // and permission "read"; entries of one identity are grouped in order, so "john read" and
    // "john remove" give john: read, remove.
    Map<String, List<String>> permissions = new LinkedHashMap<>();
    for (String entry : entries) {
      String identity = StringUtils.substringBeforeLast(entry, " ");
      if (!personal || !ADMINISTRATORS.equals(identity)) {
        permissions.computeIfAbsent(identity, key -> new ArrayList<>()).add(StringUtils.substringAfterLast(entry, " "));
      }
    }
    Map<String, String[]> result = new LinkedHashMap<>();
    permissions.forEach((identity, types) -> result.put(identity, types.toArray(new String[0])));
    // With no entry left, full rights go to the node's exo:owner, else to the owner identity's
    // remote id.
    if (result.isEmpty()) {
      String nodeOwner = getString(node, "exo:owner");
      result.put(nodeOwner == null ? owner.getRemoteId() : nodeOwner, PermissionType.ALL);
    }
    return result;
  }

  private void removeMarks(Node node) throws RepositoryException {
    // Each of the two mixins is removed only when present, as removing an absent mixin is not
    // asked for.
    for (String mixin : new String[] { RECYCLE_BIN_ITEM, RESTORE_LOCATION }) {
      if (node.isNodeType(mixin)) {
        node.removeMixin(mixin);
      }
    }
  }

  /**
   * Builds the model from stored properties; a missing size gives 0 and a missing deletion date
   * gives null.
   */
  private RecycleBinItem toItem(Node node, Trash trash) throws RepositoryException {
    RecycleBinItem item = new RecycleBinItem();
    item.setId(getString(node, TRASH_ID));
    item.setDocumentId(((ExtendedNode) node).getIdentifier());
    item.setPath(node.getPath());
    item.setOwnerId(toOwnerId(getString(node, OWNER)));
    item.setName(JCRDocumentsUtil.getTitle(node));
    boolean shortcut = node.isNodeType(SYMLINK);
    item.setShortcut(shortcut);
    item.setFolder(!shortcut && isFolder(node));
    if (shortcut) {
      String fileType = getString(node, "exo:fileType");
      String primaryType = getString(node, "exo:primaryType");
      Node document = null;
      // The target document is read only when the stored file type or primary type is missing, or
      // the stored primary type is exo:symlink itself.
      if (fileType == null || primaryType == null || SYMLINK.equals(primaryType)) {
        document = getShortcutTarget(node, trash);
      }
      if (fileType != null) {
        // A stored but blank file type means no mime type, without reading the target.
        item.setMimeType(StringUtils.isBlank(fileType) ? null : fileType);
      } else if (document != null && document.isNodeType(NT_FILE)) {
        item.setMimeType(JCRDocumentsUtil.getMimeType(document));
      }
      if (primaryType != null && !SYMLINK.equals(primaryType)) {
        // A stored primary type is checked against the node type registry instead of the target
        // node.
        item.setTargetFolder(isFolderType(primaryType, trash.session));
      } else {
        item.setTargetFolder(document != null && isFolder(document));
      }
    } else if (node.isNodeType(NT_FILE)) {
      item.setMimeType(JCRDocumentsUtil.getMimeType(node));
    }
    item.setSize(getSize(node));
    item.setDeletedDate(node.hasProperty("exo:deletedDate") ? node.getProperty("exo:deletedDate")
                                                                  .getDate()
                                                                  .getTimeInMillis()
                                                            : null);
    item.setDeletedBy(getString(node, "exo:deletedBy"));
    item.setRestorePath(getString(node, RESTORE_PATH));
    item.setRestoreWorkspace(getString(node, RESTORE_WORKSPACE));
    item.setRestoreParentId(getString(node, RESTORE_PARENT_ID));
    return item;
  }

  /**
   * @return the node a shortcut of the trash workspace points to, or null
   */
  private Node getShortcutTarget(Node node, Trash trash) throws RepositoryException {
    // Shortcuts into another workspace, or without a uuid, give null rather than opening another
    // session.
    String uuid = getString(node, "exo:uuid");
    if (StringUtils.isBlank(uuid) || !trash.workspace.equals(getString(node, "exo:workspace"))) {
      return null;
    }
    return JCRDocumentsUtil.getNodeByIdentifier(trash.session, uuid);
  }

  /**
   * @return the titles of the folders an item was deleted from, read from the
   *         folders still in place, else from the deleted folders of the trash
   */
  private List<String> getRestoreFolderTitles(RecycleBinItem item, Trash trash) throws RepositoryException {
    // Walks the parent path segment by segment, e.g. /Users/u/Private/a/doc gives prefixes /Users,
    // /Users/u, /Users/u/Private and /Users/u/Private/a; each is read live, else from a trashed
    // folder whose restore path equals it, else the bare segment is used. Items of another
    // workspace, or without a restore path, give null.
    String restorePath = item.getRestorePath();
    if (!trash.workspace.equals(item.getRestoreWorkspace()) || restorePath == null) {
      return null; // NOSONAR
    }
    List<String> titles = new ArrayList<>();
    StringBuilder path = new StringBuilder();
    // substringBeforeLast drops the item's own name, and the empty segment before the leading
    // slash is skipped.
    for (String segment : StringUtils.substringBeforeLast(restorePath, "/").split("/")) {
      if (segment.isEmpty()) {
        continue;
      }
      path.append('/').append(segment);
      Node folder;
      if (trash.session.itemExists(path.toString())) {
        folder = (Node) trash.session.getItem(path.toString());
      } else {
        NodeIterator nodes = query(trash.session,
                                   trash.base() + " AND " + RESTORE_PATH + " = '" + quote(path.toString()) + "'");
        folder = nodes.hasNext() ? nodes.nextNode() : null;
      }
      titles.add(folder == null ? segment : JCRDocumentsUtil.getTitle(folder));
    }
    return titles;
  }

  private String ownerStatement(Trash trash, RecycleBinFilter filter) {
    // Selects one owner's items; cascades are not excluded here.
    StringBuilder statement = new StringBuilder(trash.base()).append(" AND ")
                                                             .append(OWNER)
                                                             .append(" = '")
                                                             .append(filter.getOwnerId())
                                                             .append("'");
    // The term is lowercased and the LIKE wildcards are escaped with backslashes, e.g. "50%_off"
    // becomes "50\%\_off", so it matches literally anywhere in the name.
    String term = StringUtils.trimToEmpty(filter.getQuery()).toLowerCase();
    if (!term.isEmpty()) {
      String pattern = term.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
      statement.append(" AND exo:recycleBinName LIKE '%").append(quote(pattern)).append("%' ESCAPE '\\'");
    }
    return statement.toString();
  }

  private static String sortProperty(RecycleBinSortField sortField) {
    // DELETED_DATE and any other field sort by deletion date.
    return switch (sortField) {
    case NAME -> "exo:recycleBinName";
    case ORIGINAL_LOCATION -> RESTORE_PATH;
    case DELETED_BY -> "exo:deletedBy";
    case SIZE -> "exo:recycleBinSize";
    default -> "exo:deletedDate";
    };
  }

  /**
   * @return the first node of the trash marked as an item with a trash id
   */
  private Node findItemNode(Trash trash, String itemId) throws RepositoryException {
    // Results are rechecked for a path below the trash home and the mixin; the first match wins.
    NodeIterator nodes = query(trash.session, trash.base() + " AND " + TRASH_ID + " = '" + itemId + "'");
    while (nodes.hasNext()) {
      Node node = nodes.nextNode();
      if (trash.contains(node.getPath()) && node.isNodeType(RECYCLE_BIN_ITEM)) {
        return node;
      }
    }
    return null;
  }

  /**
   * @return whether a node is an item of the trash, not trashed with another
   */
  private boolean isOwnItem(Node node, Trash trash) throws RepositoryException {
    // A null node gives false, which callers turn into a null result.
    return node != null && trash.contains(node.getPath()) && node.isNodeType(RECYCLE_BIN_ITEM)
        && !node.hasProperty(RECYCLE_BIN_OF);
  }

  /**
   * @return the node and its descendants, without shortcuts and contents
   */
  private List<Node> getDocuments(Node node, List<Node> documents) throws RepositoryException {
    // Depth-first, the node first; shortcut children and jcr:content nodes are not descended into,
    // though the starting node is always included.
    documents.add(node);
    NodeIterator children = node.getNodes();
    while (children.hasNext()) {
      Node child = children.nextNode();
      if (!child.isNodeType(SYMLINK) && !JCR_CONTENT.equals(child.getName())) {
        getDocuments(child, documents);
      }
    }
    return documents;
  }

  /**
   * TrashStorage supplies the trash home, whose workspace and path scope every query of the call.
   */
  private Trash openTrash(SessionProvider provider) throws RepositoryException {
    Node home = trashStorage.getTrashHomeNode();
    String workspace = home.getSession().getWorkspace().getName();
    return new Trash(provider,
                     provider.getSession(workspace, repositoryService.getCurrentRepository()),
                     home.getPath(),
                     workspace);
  }

  private static NodeIterator query(Session session, String statement) throws RepositoryException {
    // Runs the statement in the JCR SQL dialect and returns the matched nodes.
    return session.getWorkspace().getQueryManager().createQuery(statement, Query.SQL).execute().getNodes();
  }

  private static boolean isFolder(Node node) throws RepositoryException {
    // nt:unstructured nodes count as folders too.
    return node.isNodeType("nt:folder") || node.isNodeType("nt:unstructured");
  }

  /**
   * An unknown type name counts as not a folder instead of failing.
   */
  private static boolean isFolderType(String type, Session session) throws RepositoryException {
    try {
      NodeType nodeType = session.getWorkspace().getNodeTypeManager().getNodeType(type);
      return nodeType.isNodeType("nt:folder") || nodeType.isNodeType("nt:unstructured");
    } catch (NoSuchNodeTypeException e) {
      return false;
    }
  }

  private static boolean isItemId(String value) {
    return value != null && ITEM_ID.matcher(value).matches();
  }

  /**
   * Strict descendant test: "/a/b/c" is inside "/a/b", but "/a/bc" and "/a/b" are not.
   */
  private static boolean isInside(String path, String folderPath) {
    return path.startsWith(folderPath + "/");
  }

  /**
   * "/x/doc[2]" gives "doc"; only a trailing bracketed number is stripped.
   */
  private static String getRestoreName(String restorePath) {
    return restorePath.substring(restorePath.lastIndexOf('/') + 1).replaceAll("\\[\\d+\\]$", "");
  }

  private static String getString(Node node, String property) throws RepositoryException {
    return node.hasProperty(property) ? node.getProperty(property).getString() : null;
  }

  private static long getSize(Node node) throws RepositoryException {
    return node.hasProperty("exo:recycleBinSize") ? node.getProperty("exo:recycleBinSize").getLong() : 0;
  }

  /**
   * At most 18 digits, so Long.valueOf cannot overflow; "0042" gives 42, while "-1" or a blank
   * gives null.
   */
  private static Long toOwnerId(String owner) {
    return owner != null && owner.matches("\\d{1,18}") ? Long.valueOf(owner) : null;
  }

  /**
   * Doubles single quotes for SQL string literals, e.g. O'Brien becomes O''Brien.
   */
  private static String quote(String value) {
    return value.replace("'", "''");
  }

  /**
   * The trash seen through a system session.
   */
  private record Trash(SessionProvider provider, Session session, String path, String workspace) {

    /**
     * Every marked node strictly below the trash home, at any depth; callers append conditions
     * with AND.
     */
    String base() {
      return "SELECT * FROM exo:recycleBinItem WHERE jcr:path LIKE '" + quote(path) + "/%'";
    }

    /**
     * True only for nodes strictly below the trash home, never for the home itself.
     */
    boolean contains(String nodePath) {
      return isInside(nodePath, path);
    }
  }
}
