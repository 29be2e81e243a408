package org.welvelix.documents.storage.jcr.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.jcr.AccessDeniedException;
import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.query.Query;
import javax.jcr.query.Row;
import javax.jcr.query.RowIterator;

import org.welvelix.documents.constant.DocumentNodeType;
import org.welvelix.documents.model.DocumentIndexInfo;
import org.welvelix.documents.model.DocumentNodeInfo;
import org.welvelix.documents.storage.jcr.model.ChainEnd;
import org.welvelix.services.jcr.access.AccessControlEntry;
import org.welvelix.services.jcr.access.AccessControlList;
import org.welvelix.services.jcr.core.ExtendedNode;
import org.welvelix.services.jcr.core.ExtendedSession;
import org.welvelix.services.jcr.impl.core.query.QueryImpl;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;

/**
 * Extracts {@link DocumentNodeInfo} from JCR nodes.
 *
 * <p>Stateless and static: every call runs on the caller's {@link ExtendedSession}. The one
 * cache is per call - a bulk call resolves several ids under a single space group and would
 * otherwise ask the space service for the same space once per id.
 */
public final class DocumentNodeDescriber {

  /** Prefix of every space document tree. */
  public static final String SPACES_PATH_PREFIX = "/Groups/spaces/";

  /** Name of the folder within a space that documents are created in. */
  public static final String LIBRARY_FOLDER_NAME = "Documents";

  /**
   * The files nested under a folder, ordered by {@code jcr:uuid} so that a page can resume
   * after the last id it returned.
   */
  public static final String LIST_FILE_IDS_QUERY =
      "SELECT jcr:path, jcr:uuid FROM nt:file WHERE jcr:path LIKE '%s/%%' AND %s ORDER BY %s ASC";

  /**
   * Most hits in a row that cannot be read after the cursor before {@link #listFileIds} gives
   * up.
   */
  public static final int MAX_UNREADABLE_HITS = 10_000;

  /** Upper bound of the first allocation of {@link #listFileIds}'s result. */
  static final int INITIAL_PAGE_CAPACITY = 1_000;

  /** The uuid condition of the first page. */
  static final String LIST_FILE_IDS_FIRST_CONDITION = "%s IS NOT NULL";

  /** The uuid condition of the pages after a cursor. */
  static final String LIST_FILE_IDS_NEXT_CONDITION = "%s > '%s'";

  private DocumentNodeDescriber() {
  }

  /**
   * Whether the session may edit each of the files among {@code ids}. Ids that do not resolve,
   * or cannot be accessed, are left out rather than failing the call, as in
   * {@link #getFolderAccess}.
   *
   * @param session a JCR session
   * @param ids the ids to check
   * @return permission per resolvable file id
   */
  public static Map<String, Boolean> getAccess(ExtendedSession session,
                                               Collection<String> ids) throws RepositoryException {
    return getAccess(session, ids, DocumentNodeType.FILE);
  }

  /**
   * The folder counterpart of {@link #getAccess}.
   *
   * @param session a JCR session
   * @param ids the ids to check
   * @return permission per resolvable folder id
   */
  public static Map<String, Boolean> getFolderAccess(ExtendedSession session,
                                                     Collection<String> ids) throws RepositoryException {
    return getAccess(session, ids, DocumentNodeType.FOLDER);
  }

  private static Map<String, Boolean> getAccess(ExtendedSession session, Collection<String> ids,
                                                DocumentNodeType type) throws RepositoryException {
    Map<String, Boolean> access = new LinkedHashMap<>();
    for (String id : distinct(ids)) {
      Node node;
      try {
        // Unlike find, a node the session may not access is skipped here too, not raised.
        node = session.getNodeByIdentifier(id);
      } catch (ItemNotFoundException | AccessDeniedException e) {
        continue;
      }
      // Only nodes of the asked type are listed, so a symlink to a file does not count as a file.
      if (node != null && typeOf(node) == type) {
        access.put(id, JCRDocumentsUtil.hasEditPermission(session, node));
      }
    }
    return access;
  }

  /**
   * Describes the given document nodes, preserving their order.
   *
   * <p>Ids with no node are left out of the result rather than failing the whole call. The
   * end of a symlink's chain is described as well.
   *
   * @param session a JCR session
   * @param ids the document ids to describe
   * @param spaceService the space service, queried once per space group
   * @return info per id
   */
  public static Map<String, DocumentNodeInfo> describe(ExtendedSession session,
                                                       Collection<String> ids,
                                                       SpaceService spaceService) throws RepositoryException {
    Map<String, DocumentNodeInfo> descriptions = new LinkedHashMap<>();
    // One space group resolves to one space for however many ids live under it.
    Map<String, Long> spaceIdsByGroup = new HashMap<>();

    for (String id : distinct(ids)) {
      // The end of an earlier symlink's chain may already be described. It stays right after that
      // symlink, not at its own position among the ids.
      if (descriptions.containsKey(id)) {
        continue;
      }
      Node node = find(session, id);
      if (node == null) {
        continue;
      }
      DocumentNodeType type = typeOf(node);
      if (type != DocumentNodeType.SYMLINK) {
        descriptions.put(id, describe(id, node, type, id, type, spaceIdsByGroup, spaceService));
        continue;
      }
      // A symlink is described with the end of its chain as target.
      ChainEnd end = followChain(session, id, node);
      descriptions.put(id,
                       describe(id, node, type, end.id(), end.type(), spaceIdsByGroup, spaceService));
      // A chain ending nowhere has no node. A cycle ends at a symlink, which is not described a
      // second time as its own target.
      if (end.node() != null && end.type() != DocumentNodeType.SYMLINK
          && !descriptions.containsKey(end.id())) {
        descriptions.put(end.id(),
                         describe(end.id(), end.node(), end.type(), end.id(), end.type(),
                                  spaceIdsByGroup, spaceService));
      }
    }
    return descriptions;
  }

  /**
   * Describes the given document nodes for the search index.
   *
   * <p>Only files outside the trash are described.
   *
   * @param session a JCR session
   * @param ids the document ids to describe
   * @param spaceService the space service, queried once per space group
   * @return the index documents
   */
  public static Map<String, DocumentIndexInfo>
    describeForIndex(ExtendedSession session, Collection<String> ids, SpaceService spaceService)
      throws RepositoryException {
    Map<String, DocumentIndexInfo> descriptions = new LinkedHashMap<>();
    Map<String, Long> spaceIdsByGroup = new HashMap<>();
    for (String id : distinct(ids)) {
      Node node = find(session, id);
      // Non-files are dropped before the trash check walks up to the root.
      if (node == null || typeOf(node) != DocumentNodeType.FILE || inTrash(node)) {
        continue;
      }
      DocumentNodeInfo place = describe(id, node, DocumentNodeType.FILE, id, DocumentNodeType.FILE,
                                        spaceIdsByGroup, spaceService);
      AccessControlList acl = ((ExtendedNode) node).getACL();
      // A missing creation date is indexed as 0.
      long createdDate = node.hasProperty("exo:dateCreated") ?
                                                             node.getProperty("exo:dateCreated").getDate().getTimeInMillis() : 0L;
      long modifiedDate = JCRDocumentsUtil.getLastModifiedDate(node);
      descriptions.put(id,
                       new DocumentIndexInfo(id, JCRDocumentsUtil.getTitle(node),
                                             stringProperty(node, "exo:owner"),
                                             acl == null ? null : acl.getOwner(),
                                             createdDate,
                                             modifiedDate == 0L ? createdDate : modifiedDate,
                                             description(node),
                                             null,
                                             place.spaceId(),
                                             place.ancestorFolderIds(),
                                             readIdentities(acl)));
    }
    return descriptions;
  }

  /**
   * Lists one page of the file ids nested under a folder, at most {@code limit} of them.
   *
   * <p>Hits that cannot be read are skipped, up to {@link #MAX_UNREADABLE_HITS} in a row after
   * the cursor. A page may be shorter than {@code limit} when the query returns fewer rows than
   * asked for.
   *
   * @param session a JCR session
   * @param folderId the folder's uuid
   * @param afterId the last id of the previous page, or {@code null} for the first page
   * @param limit the number of ids to return, at most
   * @return ids of the files nested under the folder, empty if the id is not a folder
   */
  public static List<String> listFileIds(ExtendedSession session, String folderId, String afterId,
                                         int limit) throws RepositoryException {
    Node folder = find(session, folderId);
    if (folder == null || typeOf(folder) != DocumentNodeType.FOLDER) {
      return List.of();
    }
    String folderPath = folder.getPath();
    String descendantPrefix = folderPath + "/";
    // Capped so that a huge limit does not allocate a huge list before any row is read.
    List<String> fileIds = new ArrayList<>(Math.min(limit, INITIAL_PAGE_CAPACITY));
    String cursor = afterId;
    // Unreadable hits met after the cursor in the last round trip.
    int unreadableAfterCursor = 0;
    // Rows asked for in the last round trip.
    int asked = 0;
    while (fileIds.size() < limit) {
      // Checked before querying, on the run counted in the previous round trip, so a tail of
      // unreadable hits ends in an exception rather than an ever-growing query.
      if (unreadableAfterCursor > MAX_UNREADABLE_HITS) {
        throw new RepositoryException("More than " + MAX_UNREADABLE_HITS
            + " search index hits without a node follow a file under a folder");
      }
      // Ask for the rest of the page plus the unreadable run, doubling when a whole round trip
      // was unreadable.
      asked = Math.max(limit - fileIds.size() + unreadableAfterCursor,
                       unreadableAfterCursor == asked ? 2 * asked : 0);
      QueryImpl query = (QueryImpl) session.getWorkspace().getQueryManager()
                                           .createQuery(listFileIdsStatement(folderPath, cursor), Query.SQL);
      query.setLimit(asked);
      RowIterator rows = query.execute().getRows();
      int read = 0;
      int unreadableSinceLastFile = 0;
      while (rows.hasNext()) {
        Row row = rows.nextRow();
        read++;
        String path = rowPath(row);
        // A hit without a path or uuid cannot advance the cursor and is counted as unreadable.
        String uuid = path == null ? null : rowUuid(row);
        if (uuid == null) {
          unreadableSinceLastFile++;
          continue;
        }
        // The cursor also moves past readable hits outside the folder, so they are not fetched
        // again and do not count as unreadable.
        cursor = uuid;
        unreadableSinceLastFile = 0;
        // The LIKE pattern is built from the folder path with only quotes escaped, so an '_' or
        // '%' in the path acts as a wildcard and can match paths outside the folder.
        if (!path.startsWith(descendantPrefix)) {
          continue;
        }
        fileIds.add(cursor);
        if (fileIds.size() == limit) {
          break;
        }
      }
      unreadableAfterCursor = unreadableSinceLastFile;
      // Fewer rows than asked for: the query has no more hits.
      if (read < asked) {
        return fileIds;
      }
    }
    return fileIds;
  }

  /**
   * Whether the node or one of its ancestors is a trashed item.
   *
   * @param node the node to check
   * @return {@code true} if a node on its path carries {@code exo:restoreLocation}
   */
  private static boolean inTrash(Node node) throws RepositoryException {
    for (Node current = node; current != null;) {
      if (current.isNodeType("exo:restoreLocation")) {
        return true;
      }
      // The walk stops at the root, whose getParent would throw ItemNotFoundException.
      current = current.getDepth() == 0 ? null : current.getParent();
    }
    return false;
  }

  /**
   * The path a hit points at.
   *
   * @param row a row of {@link #LIST_FILE_IDS_QUERY}
   * @return the hit's path, or {@code null} when the item under it is missing
   */
  private static String rowPath(Row row) throws RepositoryException {
    try {
      Value value = row.getValue("jcr:path");
      return value == null ? null : value.getString();
    } catch (RepositoryException e) {
      // Only a missing item turns into null. Any other repository error still fails the call.
      if (isMissingItem(e)) {
        return null;
      }
      throw e;
    }
  }

  /**
   * The uuid a hit points at.
   *
   * @param row a row of {@link #LIST_FILE_IDS_QUERY}
   * @return the hit's uuid, or {@code null} when it cannot be read
   */
  private static String rowUuid(Row row) throws RepositoryException {
    Value value;
    try {
      value = row.getValue("jcr:uuid");
    } catch (RepositoryException e) {
      if (isMissingItem(e)) {
        return null;
      }
      throw e;
    } catch (NullPointerException e) {
      // The row's node could not be resolved; treated like a missing item.
      return null;
    }
    return value == null ? null : value.getString();
  }

  /**
   * Whether a refused value is caused by the hit's item being missing.
   *
   * @param e the exception raised when reading the row
   * @return {@code true} if it is, or wraps, an {@link ItemNotFoundException}
   */
  private static boolean isMissingItem(RepositoryException e) {
    // Only the exception itself and its direct cause are checked.
    return e instanceof ItemNotFoundException || e.getCause() instanceof ItemNotFoundException;
  }

  /**
   * The statement {@link #listFileIds} executes.
   *
   * @param folderPath the folder's path
   * @param afterId the last id of the previous page, or {@code null} for the first page
   * @return the statement
   */
  public static String listFileIdsStatement(String folderPath, String afterId) {
    String uuidCondition = afterId == null ?
                                           String.format(LIST_FILE_IDS_FIRST_CONDITION, "jcr:uuid")
                                           : String.format(LIST_FILE_IDS_NEXT_CONDITION,
                                                           "jcr:uuid",
                                                           escapeLiteral(afterId));
    // Keyset paging: ids are ordered as strings and each page starts strictly after the previous
    // page's last id, so no id is returned twice.
    return String.format(LIST_FILE_IDS_QUERY, escapeLiteral(folderPath), uuidCondition, "jcr:uuid");
  }

  /**
   * The storage type of a node.
   *
   * @param node the node
   * @return its type
   */
  public static DocumentNodeType typeOf(Node node) throws RepositoryException {
    // Checked before the primary type, so a symlink is never reported as a file or folder.
    if (node.isNodeType("exo:symlink")) {
      return DocumentNodeType.SYMLINK;
    }
    String primaryType = node.getPrimaryNodeType().getName();
    if ("nt:file".equals(primaryType)) {
      return DocumentNodeType.FILE;
    }
    // Unstructured nodes are treated as folders.
    if ("nt:folder".equals(primaryType) || "nt:unstructured".equals(primaryType)) {
      return DocumentNodeType.FOLDER;
    }
    return DocumentNodeType.OTHER;
  }

  /**
   * Follows a symlink chain to its end.
   *
   * <p>A chain that ends at a missing or empty target ends nowhere (all fields {@code null});
   * a chain that cycles ends at the last symlink before the cycle.
   */
  private static ChainEnd followChain(ExtendedSession session, String id, Node symlink)
    throws RepositoryException {

    Set<String> seen = new LinkedHashSet<>();
    // The starting id counts as seen, so a symlink pointing at itself ends at itself.
    seen.add(id);
    String currentId = id;
    Node current = symlink;
    while (true) {
      String nextId = current.hasProperty("exo:uuid") ?
                                                      current.getProperty("exo:uuid").getString() : null;
      if (nextId == null || nextId.isEmpty()) {
        return new ChainEnd(null, null, null);
      }
      // Example: A -> B -> A ends at B, the last symlink before the cycle closes.
      if (!seen.add(nextId)) {
        return new ChainEnd(currentId, current, DocumentNodeType.SYMLINK);
      }
      Node next = find(session, nextId);
      if (next == null) {
        return new ChainEnd(null, null, null);
      }
      DocumentNodeType nextType = typeOf(next);
      if (nextType != DocumentNodeType.SYMLINK) {
        return new ChainEnd(nextId, next, nextType);
      }
      currentId = nextId;
      current = next;
    }
  }

  private static DocumentNodeInfo describe(String id,
                                           Node node,
                                           DocumentNodeType type,
                                           String targetId,
                                           DocumentNodeType targetType,
                                           Map<String, Long> spaceIdsByGroup,
                                           SpaceService spaceService) throws RepositoryException {

    String path = node.getPath();
    if (path != null && path.startsWith(SPACES_PATH_PREFIX)) {
      String relativePath = path.substring(SPACES_PATH_PREFIX.length());
      // Example: for "/Groups/spaces/eng/Documents/a/b/f" the segments are [eng, Documents, a, b,
      // f]. Two segments means the node is the library folder itself.
      String[] segments = relativePath.split("/");
      if (segments.length >= 2 && !segments[0].isEmpty()
          && LIBRARY_FOLDER_NAME.equals(segments[1])) {

        // A group with no space is cached as 0 too, so it is looked up once. A space id that is
        // not a number throws NumberFormatException out of the call.
        long spaceId = spaceIdsByGroup.computeIfAbsent(segments[0],
                                                       groupName -> spaceId(spaceService, groupName));
        // 0 means the group has no space. Such a node is described as outside any space.
        if (spaceId == 0) {
          return new DocumentNodeInfo(id, type, targetId, targetType, 0, List.of(), false);
        }
        // Parents between the node and the library folder: 5 - 3 = 2 in the example (b, then a),
        // nearest first. The library folder is not included. The result is negative for the
        // library folder itself, so no parent is walked.
        int parentsBelowRoot = segments.length - 3;
        List<String> ancestorFolderIds = new ArrayList<>(Math.max(parentsBelowRoot, 0));
        Node parent = node;
        for (int i = 0; i < parentsBelowRoot; i++) {
          parent = parent.getParent();
          // Non-folder ancestors are walked past but not listed.
          if (typeOf(parent) == DocumentNodeType.FOLDER) {
            ancestorFolderIds.add(((ExtendedNode) parent).getIdentifier());
          }
        }
        return new DocumentNodeInfo(id,
                                    type,
                                    targetId,
                                    targetType,
                                    spaceId,
                                    ancestorFolderIds,
                                    segments.length == 2);
      }
      return new DocumentNodeInfo(id, type, targetId, targetType, 0, List.of(), false);
    }
    return new DocumentNodeInfo(id, type, targetId, targetType, 0, List.of(), false);
  }

  private static long spaceId(SpaceService spaceService, String groupName) {
    Space space = spaceService.getSpaceByGroupId("/spaces/" + groupName);
    // A missing space or space id becomes 0, the value describe reads as no space.
    return space != null && space.getId() != null ? Long.parseLong(space.getId()) : 0L;
  }

  private static Node find(ExtendedSession session, String id) throws RepositoryException {
    try {
      return session.getNodeByIdentifier(id);
    } catch (ItemNotFoundException e) {
      return null;
    }
  }

  /**
   * The identities allowed to read a node: its owner first, then every identity with a
   * {@code read} entry.
   */
  private static List<String> readIdentities(AccessControlList acl) {
    if (acl == null) {
      return List.of();
    }
    // A set, so an owner who also has a read entry appears once, and first.
    Set<String> identities = new LinkedHashSet<>();
    if (acl.getOwner() != null) {
      identities.add(acl.getOwner());
    }
    for (AccessControlEntry entry : acl.getPermissionEntries()) {
      if ("read".equals(entry.getPermission()) && entry.getIdentity() != null) {
        identities.add(entry.getIdentity());
      }
    }
    return new ArrayList<>(identities);
  }

  private static String description(Node node) throws RepositoryException {
    String description = firstValue(node, "dc:description");
    // The content node is only consulted when the node itself has no description.
    if (description == null && node.hasNode("jcr:content")) {
      description = firstValue(node.getNode("jcr:content"), "dc:description");
    }
    return description;
  }

  private static String firstValue(Node node, String name) throws RepositoryException {
    if (!node.hasProperty(name)) {
      return null;
    }
    Property property = node.getProperty(name);
    // Multi-valued properties give their first value, or null when they have none.
    if (!property.getDefinition().isMultiple()) {
      return property.getString();
    }
    Value[] values = property.getValues();
    return values.length == 0 ? null : values[0].getString();
  }

  private static String stringProperty(Node node, String name) throws RepositoryException {
    return node.hasProperty(name) ? node.getProperty(name).getString() : null;
  }

  /**
   * Quotes a value for interpolation into a JCR SQL statement - a quote in the value is
   * escaped by doubling it or it would terminate the literal.
   */
  private static String escapeLiteral(String value) {
    return value.replace("'", "''");
  }

  private static Set<String> distinct(Collection<String> ids) {
    Set<String> distinct = new LinkedHashSet<>();
    if (ids != null) {
      // Null ids are dropped and the first occurrence keeps its place. A null collection yields no
      // ids.
      ids.stream().filter(Objects::nonNull).forEach(distinct::add);
    }
    return distinct;
  }
}
