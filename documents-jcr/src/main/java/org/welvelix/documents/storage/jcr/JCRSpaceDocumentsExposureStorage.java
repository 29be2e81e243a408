/*
 * Reads document nodes from the JCR repository and reports the ones tied to a given space, as
 * ExposedDocument values. getSpaceDocuments and prepareLinkRemoval resolve nodes by identifier and
 * keep only those that belongsToSpace places in the space; prepareLinkRemoval can also strip the
 * ANY permission. getSharedOutsideDocuments runs one access-list query per root (the space drive,
 * the trash home and the quarantine root) and keeps nodes whose access list holds an identity the
 * SpaceAccessClassifier counts as outside the space. Each public method opens its own system
 * SessionProvider, closes it in finally, and wraps any RepositoryException in an
 * IllegalStateException.
 */
package org.welvelix.documents.storage.jcr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;

import org.apache.commons.lang3.StringUtils;
import org.welvelix.documents.model.ExposedDocument;
import org.welvelix.documents.storage.SpaceDocumentsExposureStorage;
import org.welvelix.documents.storage.TrashStorage;
import org.welvelix.documents.storage.jcr.util.JCRDocumentsUtil;
import org.welvelix.documents.util.SpaceAccessClassifier;
import org.welvelix.services.cms.documents.security.DocumentSpaceGuard;
import org.welvelix.services.jcr.RepositoryService;
import org.welvelix.services.jcr.core.ExtendedNode;
import org.welvelix.services.jcr.core.ExtendedSession;
import org.welvelix.services.jcr.core.ManageableRepository;
import org.welvelix.services.jcr.ext.common.SessionProvider;
import org.welvelix.services.jcr.ext.hierarchy.NodeHierarchyCreator;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.welvelix.services.security.IdentityConstants;
import org.welvelix.social.core.space.model.Space;
import org.springframework.stereotype.Component;

/**
 * The JCR implementation of the {@link SpaceDocumentsExposureStorage}.
 */
@Component
public class JCRSpaceDocumentsExposureStorage implements SpaceDocumentsExposureStorage {

  /* Selects the nodes under a given path that carry the exo:privilegeable mixin, i.e. the nodes with a declared access list. */
  public static final String     ACCESS_LISTS_QUERY = "SELECT * FROM nt:base WHERE jcr:path LIKE '%s/%%' AND jcr:mixinTypes = 'exo:privilegeable'";

  /**
   * Queried like the trash home: it is not scoped to one space, so each node found under it is
   * also checked with belongsToSpace.
   */
  public static final String     QUARANTINE_ROOT    = "/Quarantine";

  private static final Log       LOG    = ExoLogger.getLogger(JCRSpaceDocumentsExposureStorage.class);

  private final RepositoryService repositoryService;

  private final NodeHierarchyCreator nodeHierarchyCreator;

  private final TrashStorage     trashStorage;

  public JCRSpaceDocumentsExposureStorage(RepositoryService repositoryService,
                                          NodeHierarchyCreator nodeHierarchyCreator,
                                          TrashStorage trashStorage) {
    this.repositoryService = repositoryService;
    this.nodeHierarchyCreator = nodeHierarchyCreator;
    this.trashStorage = trashStorage;
  }

  /**
   * Keeps the order of documentIds and adds one entry per matching id, so a duplicated id yields
   * duplicated entries; blank, unknown or foreign ids are dropped silently.
   */
  @Override
  public List<ExposedDocument> getSpaceDocuments(Space space, Collection<String> documentIds) {
    // A system-level provider is used, and it is closed in finally on every path, including when
    // an exception is thrown.
    SessionProvider sessionProvider = SessionProvider.createSystemProvider();
    try {
      Session session = getSystemSession(sessionProvider);
      List<ExposedDocument> documents = new ArrayList<>();
      for (String documentId : documentIds) {
        Node node = getNode(session, documentId);
        // getNode returns null for blank or missing ids, so the null check must come before
        // belongsToSpace.
        if (node != null && belongsToSpace(node, space)) {
          documents.add(toExposedDocument(node, documentId));
        }
      }
      return documents;
    } catch (RepositoryException e) {
      throw new IllegalStateException("The documents of space " + space.getId() + " could not be read", e);
    } finally {
      sessionProvider.close();
    }
  }

  /**
   * isMember and everyoneIgnored are only passed through: the first goes to the classifier, the
   * second to addSharedOutsideDocuments, where listed ids have their ANY entry ignored.
   */
  @Override
  public List<ExposedDocument> getSharedOutsideDocuments(Space space,
                                                         Predicate<String> isMember,
                                                         Set<String> everyoneIgnored) {
    SessionProvider sessionProvider = SessionProvider.createSystemProvider();
    try {
      Session session = getSystemSession(sessionProvider);
      String driveRootPath = getDriveRootPath(space);

      /* The identities of the drive root access list are handed to the classifier, so that they are not counted as outside
       entries of the documents. */
      Set<String> driveRootIdentities = new HashSet<>();
      // The drive root may not exist; the identity set then stays empty and the classifier gets no
      // drive root identities.
      if (session.itemExists(driveRootPath)) {
        Map<String, List<String>> driveRootAccessList =
                                                      getDocumentSpaceGuard().getAccessList((Node) session.getItem(driveRootPath));
        if (driveRootAccessList != null) {
          driveRootIdentities.addAll(driveRootAccessList.keySet());
        }
      }
      // One classifier is shared by all three queries, so trash and quarantine nodes are judged
      // against the same drive root identities.
      SpaceAccessClassifier classifier = new SpaceAccessClassifier(space.getGroupId(), isMember, driveRootIdentities);

      // The drive query passes null as the belonging space, because matching the path under the
      // drive root already scopes it to the space.
      List<ExposedDocument> documents = new ArrayList<>();

      // The documents located in the space drive
      addSharedOutsideDocuments(session,
                                String.format(ACCESS_LISTS_QUERY, driveRootPath),
                                null,
                                classifier,
                                everyoneIgnored,
                                documents);

      /* The documents located outside the space drive but still belonging to the space: the ones in the trash and the
       quarantined ones. */
      Node trashHome = trashStorage.getTrashHomeNode();
      // The trash home may be absent, and its query is then skipped; trash and quarantine hold
      // content of many spaces, so their queries pass the space to filter each node.
      if (trashHome != null) {
        addSharedOutsideDocuments(session,
                                  String.format(ACCESS_LISTS_QUERY, trashHome.getPath()),
                                  space,
                                  classifier,
                                  everyoneIgnored,
                                  documents);
      }
      addSharedOutsideDocuments(session,
                                String.format(ACCESS_LISTS_QUERY, QUARANTINE_ROOT),
                                space,
                                classifier,
                                everyoneIgnored,
                                documents);

      return documents;
    } catch (RepositoryException e) {
      throw new IllegalStateException("The documents shared outside space " + space.getId() + " could not be read", e);
    } finally {
      sessionProvider.close();
    }
  }

  /**
   * Returns null when the document is blank, missing or in another space, and removes nothing in
   * that case. The ANY permission is removed and saved before the returned document is built.
   */
  @Override
  public ExposedDocument prepareLinkRemoval(Space space, String documentId, boolean removeEveryone) {
    SessionProvider sessionProvider = SessionProvider.createSystemProvider();
    try {
      Session session = getSystemSession(sessionProvider);
      Node node = getNode(session, documentId);
      if (node == null || !belongsToSpace(node, space)) {
        return null;
      }
      if (removeEveryone) {
        removeEveryoneAccess(node);
      }
      return toExposedDocument(node, documentId);
    } catch (RepositoryException e) {
      throw new IllegalStateException("The public link of document " + documentId + " could not be prepared for its removal", e);
    } finally {
      sessionProvider.close();
    }
  }

  /**
   * Gets the default instance of the {@link DocumentSpaceGuard}, which resolves the document spaces and access lists.
   * <p>
   * Protected so that it can be overridden.
   * 
   * @return The {@link DocumentSpaceGuard} instance
   */
  protected DocumentSpaceGuard getDocumentSpaceGuard() {
    return DocumentSpaceGuard.getInstance();
  }

  /**
   * Sessions always target the default workspace of the current repository.
   */
  protected Session getSystemSession(SessionProvider sessionProvider) throws RepositoryException {
    ManageableRepository repository = repositoryService.getCurrentRepository();
    return sessionProvider.getSession(repository.getConfiguration().getDefaultWorkspaceName(), repository);
  }

  private void addSharedOutsideDocuments(Session session,
                                         String statement,
                                         Space belongingSpace,
                                         SpaceAccessClassifier classifier,
                                         Set<String> everyoneIgnored,
                                         List<ExposedDocument> documents) throws RepositoryException {
    // The statement uses the SQL dialect. The pattern '%s/%%' becomes, for the path "/a/b", LIKE
    // '/a/b/%', so only descendants match and the root node itself is not returned.
    Query query = session.getWorkspace().getQueryManager().createQuery(statement, Query.SQL);
    NodeIterator nodes = query.execute().getNodes();
    while (nodes.hasNext()) {
      Node node = nodes.nextNode();
      // Symlinks are skipped: only original documents are kept
      if (node.isNodeType("exo:symlink")) {
        continue;
      }
      // Deleted or quarantined content still belonging to the edited space
      if (belongingSpace != null && !belongsToSpace(node, belongingSpace)) {
        continue;
      }
      Map<String, List<String>> accessList = getDocumentSpaceGuard().getAccessList(node);
      if (accessList == null) {
        // No declared access list
        continue;
      }
      // The identifier is both the id reported in the result and the key looked up in
      // everyoneIgnored.
      String documentId = ((ExtendedNode) node).getIdentifier();
      Collection<String> identities = accessList.keySet();
      // For ignored ids the ANY identity is filtered out before classification. For example, keys
      // {ANY, u1} become {u1}, so a public entry alone no longer marks the document.
      if (everyoneIgnored.contains(documentId)) {
        identities = identities.stream()
                               .filter(identity -> !IdentityConstants.ANY.equals(identity))
                               .toList();
      }
      // The owner may be null when the node has no exo:owner property; it is passed so the
      // classifier can take it into account.
      if (classifier.hasOutsideEntry(identities, getOwner(node))) {
        documents.add(toExposedDocument(node, documentId));
      }
    }
  }

  /**
   * Returns without checkout or save when there is no access list or it has no ANY key, so a node
   * is never modified needlessly.
   */
  private void removeEveryoneAccess(Node node) throws RepositoryException {
    Map<String, List<String>> accessList = getDocumentSpaceGuard().getAccessList(node);
    if (accessList == null || !accessList.containsKey(IdentityConstants.ANY)) {
      return;
    }
    if (!node.isCheckedOut()) {
      // A checked-in node has to be checked out before its permissions are changed
      node.checkout();
    }
    ((ExtendedNode) node).removePermission(IdentityConstants.ANY);
    // The change is saved at once through the node, because the caller closes the session right
    // after the document is built.
    node.save();
  }

  /**
   * A null document space counts as not belonging. Ids are compared with StringUtils.equals, so a
   * null id on both sides would match.
   */
  private boolean belongsToSpace(Node node, Space space) throws RepositoryException {
    Space documentSpace;
    try {
      documentSpace = getDocumentSpaceGuard().getDocumentSpace(node);
    } catch (ItemNotFoundException | PathNotFoundException e) {
      // The node points to an item that no longer exists: belonging is then resolved by the node's own path
      boolean inSpaceDrive = node.getPath().startsWith(getDriveRootPath(space) + "/");
      LOG.warn("Node {} points to an item that no longer exists: placed by its own path, {} space {}",
               ((ExtendedNode) node).getIdentifier(),
               inSpaceDrive ? "in" : "not in",
               space.getId());
      return inSpaceDrive;
    }
    return documentSpace != null && StringUtils.equals(documentSpace.getId(), space.getId());
  }

  private String getDriveRootPath(Space space) {
    return JCRDocumentsUtil.getSpaceDriveRootPath(nodeHierarchyCreator, space);
  }

  private ExposedDocument toExposedDocument(Node node, String documentId) throws RepositoryException {
    // Folders never carry a mime type, and a blank mime type of a file is reported as null.
    boolean folder = JCRDocumentsUtil.isFolder(node);
    return new ExposedDocument(documentId,
                               JCRDocumentsUtil.getTitle(node),
                               folder ? null : StringUtils.defaultIfBlank(JCRDocumentsUtil.getMimeType(node), null),
                               folder,
                               getOwner(node));
  }

  private static Node getNode(Session session, String documentId) throws RepositoryException {
    // Blank ids are rejected before any repository call.
    if (StringUtils.isBlank(documentId)) {
      return null;
    }
    try {
      // A missing item yields null instead of an exception, so callers treat deleted documents as
      // absent rather than failing the whole request.
      return ((ExtendedSession) session).getNodeByIdentifier(documentId);
    } catch (ItemNotFoundException | PathNotFoundException e) {
      // The document no longer exists
      return null;
    }
  }

  private static String getOwner(Node node) throws RepositoryException {
    // Reads exo:owner as a string and returns null when the property is absent; this value is used
    // both in results and for classification.
    return node.hasProperty("exo:owner") ? node.getProperty("exo:owner").getString() : null;
  }

}
