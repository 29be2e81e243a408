package org.welvelix.documents.service;

import io.meeds.portal.thumbnail.model.FileContent;

import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import javax.jcr.InvalidItemStateException;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;

import org.apache.commons.lang3.StringUtils;
import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.documents.constant.RecycleBinScopeType;
import org.welvelix.documents.constant.RecycleBinSortField;
import org.welvelix.documents.model.ActionData;
import org.welvelix.documents.model.ActionStatus;
import org.welvelix.documents.model.ActionType;
import org.welvelix.documents.model.RecycleBinDrive;
import org.welvelix.documents.model.RecycleBinFilter;
import org.welvelix.documents.model.RecycleBinItem;
import org.welvelix.documents.model.RecycleBinScope;
import org.welvelix.documents.storage.BulkItemAction;
import org.welvelix.documents.storage.JCRDeleteFileStorage;
import org.welvelix.documents.storage.RecycleBinDriveStorage;
import org.welvelix.documents.storage.RecycleBinStorage;
import org.welvelix.documents.storage.TrashStorage;
import org.welvelix.portal.config.UserACL;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.welvelix.services.security.Identity;
import org.welvelix.services.security.IdentityConstants;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * The {@link RecycleBinService} implementation. Reads and writes the items of
 * the Recycle Bin through its storages, keeps the Recycle Bin sizes in step
 * with the items it brings in and takes out, and purges the expired items of
 * the trash.
 */
@Service
public class RecycleBinServiceImpl implements RecycleBinService { // NOSONAR

  /**
   * The event through which the askers of a purge are told it is over.
   */
  static final String                BULK_ACTION_EVENT  = "bulk_actions_document_event";

  /**
   * The action id of the event that tells a requester that a purge run is
   * over.
   */
  static final String                PURGE_ACTION_ID    = "recycle-bin-purge";

  private static final Log           LOG                = ExoLogger.getLogger(RecycleBinServiceImpl.class);

  private final RecycleBinStorage    recycleBinStorage;

  private final RecycleBinDriveStorage recycleBinDriveStorage;

  private final TrashStorage         trashStorage;

  private final JCRDeleteFileStorage jcrDeleteFileStorage;

  private final RecycleBinRetentionSetting retentionSetting;

  private final IdentityManager      identityManager;

  private final SpaceService         spaceService;

  private final UserACL              userAcl;

  private final ListenerService      listenerService;

  private final boolean              administratorAccessEnabled;

  /** Runs the purge rounds. */
  private final Executor             purgeExecutor;

  /**
   * Runs every step of a purge run inside an eXo request.
   */
  private final Consumer<Runnable>   requestScope;

  /**
   * Guards the state of the purge runs below.
   */
  private final Object               purgeLock          = new Object();

  /**
   * Guarded by purgeLock. It is true from the start of a runner to its last round.
   */
  private boolean                    purgeRunning;

  /**
   * Guarded by purgeLock. It is set by a request for the daily run and cleared when a round takes
   * it.
   */
  private boolean                    dailyRunOwed;

  /** The users who asked for a run that has not started yet. */
  private final Set<String>          purgeRequesters    = new LinkedHashSet<>();

  @Autowired
  public RecycleBinServiceImpl(RecycleBinStorage recycleBinStorage,
                               RecycleBinDriveStorage recycleBinDriveStorage,
                               TrashStorage trashStorage,
                               JCRDeleteFileStorage jcrDeleteFileStorage,
                               RecycleBinRetentionSetting retentionSetting,
                               IdentityManager identityManager,
                               SpaceService spaceService,
                               UserACL userAcl,
                               ListenerService listenerService,
                               @Value("${exo.documents.recycleBin.administratorAccess.enabled:true}") boolean administratorAccessEnabled) {
    // The Spring constructor: it builds its own purge executor and runs the purge steps in eXo
    // requests.
    this(recycleBinStorage,
         recycleBinDriveStorage,
         trashStorage,
         jcrDeleteFileStorage,
         retentionSetting,
         identityManager,
         spaceService,
         userAcl,
         listenerService,
         administratorAccessEnabled,
         RecycleBinPurgeExecutor.create(),
         RecycleBinPurgeExecutor::inRequest);
  }

  RecycleBinServiceImpl(RecycleBinStorage recycleBinStorage,
                        RecycleBinDriveStorage recycleBinDriveStorage,
                        TrashStorage trashStorage,
                        JCRDeleteFileStorage jcrDeleteFileStorage,
                        RecycleBinRetentionSetting retentionSetting,
                        IdentityManager identityManager,
                        SpaceService spaceService,
                        UserACL userAcl,
                        ListenerService listenerService,
                        boolean administratorAccessEnabled,
                        Executor purgeExecutor) {
    // Runs each step in the calling thread, with no eXo request around it.
    this(recycleBinStorage, recycleBinDriveStorage, trashStorage, jcrDeleteFileStorage,
         retentionSetting, identityManager, spaceService, userAcl, listenerService,
         administratorAccessEnabled, purgeExecutor, Runnable::run);
  }

  RecycleBinServiceImpl(RecycleBinStorage recycleBinStorage,
                        RecycleBinDriveStorage recycleBinDriveStorage,
                        TrashStorage trashStorage,
                        JCRDeleteFileStorage jcrDeleteFileStorage,
                        RecycleBinRetentionSetting retentionSetting,
                        IdentityManager identityManager,
                        SpaceService spaceService,
                        UserACL userAcl,
                        ListenerService listenerService,
                        boolean administratorAccessEnabled,
                        Executor purgeExecutor,
                        Consumer<Runnable> requestScope) {
    this.recycleBinStorage = recycleBinStorage;
    this.recycleBinDriveStorage = recycleBinDriveStorage;
    this.trashStorage = trashStorage;
    this.jcrDeleteFileStorage = jcrDeleteFileStorage;
    this.retentionSetting = retentionSetting;
    this.identityManager = identityManager;
    this.spaceService = spaceService;
    this.userAcl = userAcl;
    this.listenerService = listenerService;
    this.administratorAccessEnabled = administratorAccessEnabled;
    this.purgeExecutor = purgeExecutor;
    this.requestScope = requestScope;
  }

  @PreDestroy
  void stopPurge() {
    // Only the executor this class builds is closed. An executor passed to another constructor is
    // left to the caller.
    if (purgeExecutor instanceof RecycleBinPurgeExecutor executor) {
      executor.close();
    }
  }

  @Override
  public List<RecycleBinItem> getItems(RecycleBinScope scope,
                                       RecycleBinFilter filter,
                                       String username) throws ObjectNotFoundException, // NOSONAR
                                                        IllegalAccessException {
    RecycleBinFilter ownerFilter = getOwnerFilter(scope, filter, username);
    try {
      List<RecycleBinItem> items = recycleBinStorage.getItems(ownerFilter);
      // Items read through the drive scope never carry the id of their document.
      if (scope.getType() == RecycleBinScopeType.DRIVE) {
        // The drive view gets no document ids
        items.forEach(item -> item.setDocumentId(null));
      }
      return items;
    } catch (RepositoryException e) {
      throw new IllegalStateException("The Recycle Bin of the drive " + ownerFilter.getOwnerId() + " cannot be read", e);
    }
  }

  @Override
  public int countItems(RecycleBinScope scope,
                        RecycleBinFilter filter,
                        String username) throws ObjectNotFoundException, // NOSONAR
                                                                  IllegalAccessException {
    RecycleBinFilter ownerFilter = getOwnerFilter(scope, filter, username);
    try {
      return recycleBinStorage.countItems(ownerFilter);
    } catch (RepositoryException e) {
      throw new IllegalStateException("The Recycle Bin of the drive " + ownerFilter.getOwnerId() + " cannot be read", e);
    }
  }

  @Override
  public void restoreItem(String itemId,
                          RecycleBinScope scope,
                          String username) throws ObjectNotFoundException,
                                            IllegalAccessException {
    RecycleBinItem item = getItemOfScope(itemId, scope, username);
    restore(item, username, scope.getType() == RecycleBinScopeType.DRIVE);
  }

  @Override
  public void deleteItem(String itemId,
                         RecycleBinScope scope,
                         String username) throws ObjectNotFoundException,
                                           IllegalAccessException {
    remove(getItemOfScope(itemId, scope, username));
  }

  @Override
  public void restoreItems(String actionId, List<String> itemIds, RecycleBinScope scope, String username) throws ObjectNotFoundException,
                                                                                                                 IllegalAccessException {
    // Only the access check: an unauthorized or unknown scope fails here, before any action
    // starts.
    getOwnerId(scope, username);
    startBulkAction(actionId, ActionType.RESTORE, checkItemIds(itemIds), username, new BulkItemAction() {
      @Override
      public boolean apply(String itemId) throws Exception {
        RecycleBinItem item = getItemAtTurn(itemId, scope, username);
        if (item == null) {
          return false;
        }
        // An item gone before its restoration is counted as not done.
        try {
          restore(item, username, scope.getType() == RecycleBinScopeType.DRIVE);
          return true;
        } catch (ObjectNotFoundException e) {
          return false;
        }
      }

      public List<String> order(List<String> ids) {
        // Shortcuts are restored after the other items
        return shortcutsLast(ids);
      }
    });
  }

  /**
   * Keeps the order of the selection but moves its shortcuts to its end; an
   * item that cannot be read keeps its place.
   */
  private List<String> shortcutsLast(List<String> itemIds) {
    // The order of the rest is kept: [a, s1, b, s2], with s1 and s2 shortcuts, gives [a, b, s1,
    // s2]. An item that cannot be read counts as no shortcut.
    List<String> ordered = new ArrayList<>(itemIds.size());
    List<String> shortcuts = new ArrayList<>();
    for (String itemId : itemIds) {
      RecycleBinItem item;
      try {
        item = recycleBinStorage.getItem(itemId);
      } catch (RepositoryException | RuntimeException e) {
        LOG.debug("The item {} of the Recycle Bin could not be read to order the restore: it keeps its place",
                  itemId,
                  e);
        item = null;
      }
      (item != null && item.isShortcut() ? shortcuts : ordered).add(itemId);
    }
    ordered.addAll(shortcuts);
    return ordered;
  }

  @Override
  public void deleteItems(String actionId, List<String> itemIds, RecycleBinScope scope, String username) throws ObjectNotFoundException,
                                                                                                                 IllegalAccessException {
    // Only the access check, done before the action starts, as in restoreItems.
    getOwnerId(scope, username);
    startBulkAction(actionId, ActionType.PERMANENTLY_DELETE, checkItemIds(itemIds), username, removal(scope, username));
  }

  @Override
  public void emptyBin(String actionId, RecycleBinScope scope, String username) throws ObjectNotFoundException,
                                                                                        IllegalAccessException {
    long ownerId = getOwnerId(scope, username);
    // The action removes the items that are in the bin now only
    List<String> itemIds;
    try {
      itemIds = recycleBinStorage.getItems(new RecycleBinFilter(ownerId, null, RecycleBinSortField.DELETED_DATE, false, 0, 0))
                                 .stream()
                                 .map(RecycleBinItem::getId)
                                 .toList();
    } catch (RepositoryException e) {
      throw new IllegalStateException("The Recycle Bin of the drive " + ownerId + " cannot be read", e);
    }
    startBulkAction(actionId, ActionType.PERMANENTLY_DELETE, itemIds, username, removal(scope, username));
  }

  /**
   * The permanent removal of one item of the bin, the item being checked again
   * against the scope at its turn of the run.
   *
   * @param  scope    The scope of the bin
   * @param  username The user whom the run acts for
   * @return          The removal of one item of the bin
   */
  private BulkItemAction removal(RecycleBinScope scope, String username) {
    return itemId -> {
      RecycleBinItem item = getItemAtTurn(itemId, scope, username);
      if (item == null) {
        return false;
      }
      // An item gone before its removal is counted as not done.
      try {
        remove(item);
        return true;
      } catch (ObjectNotFoundException e) { // NOSONAR
        return false;
      }
    };
  }

  /**
   * Reads the item of the bin and checks it still is one, at its turn of a run.
   *
   * @param  itemId   The id of the item
   * @param  scope    The scope of the bin
   * @param  username The user whom the read acts for
   * @return          The item if it is still one of the bin, else {@code null}
   */
  private RecycleBinItem getItemAtTurn(String itemId,
                                       RecycleBinScope scope,
                                       String username) throws ObjectNotFoundException,
                                                        IllegalAccessException {
    // The access is checked again at every item, so a user who loses the rights during a run makes
    // the following items throw.
    long ownerId = getOwnerId(scope, username);
    RecycleBinItem item;
    try {
      item = recycleBinStorage.getItem(itemId);
    } catch (RepositoryException | RuntimeException e) {
      // An item that cannot be read is left out of the run
      LOG.debug("The item {} of the Recycle Bin could not be read at its turn: it is left out", itemId, e);
      return null;
    }
    // An item that now belongs to another bin, or is gone, is left out of the run instead of
    // failing it.
    return item != null && Objects.equals(item.getOwnerId(), ownerId) ? item : null;
  }

  /**
   * Removes one item of the bin forever and takes its size, and the sizes of
   * the items removed with it, out of the count of the Recycle Bin of its
   * drive.
   *
   * @param  item                The item kept by the Recycle Bin
   * @throws ObjectNotFoundException If the item was erased or restored meanwhile
   */
  private void remove(RecycleBinItem item) throws ObjectNotFoundException {
    List<RecycleBinItem> removedWithIt;
    try {
      // The removal comes first, so the counts change only once the storage has removed the item.
      // The items removed with it are counted out one by one as well.
      removedWithIt = recycleBinStorage.removeItem(item.getId());
    } catch (PathNotFoundException | InvalidItemStateException e) { // NOSONAR
      // An item of a run disappeared meanwhile: e.g. it was restored to its drive.
      throw new ObjectNotFoundException("recycleBin.item.notFound");
    } catch (RepositoryException e) {
      throw new IllegalStateException("The item " + item.getId() + " of the Recycle Bin cannot be removed", e);
    }
    countOut(item);
    removedWithIt.forEach(this::countOut);
  }

  /**
   * Launches a restoration or permanent deletion of a set of items of the
   * Recycle Bin.
   *
   * @param  actionId         The id of the action that was defined by the caller
   *                            to get it
   * @param  actionType       The PERMANENTLY_DELETE or RESTORE action
   * @param  itemIds          The ids of the items that are involved into the
   *                            action
   * @param  username         The user that launches the action
   * @param  itemAction       The task of the action on one item
   */
  private void startBulkAction(String actionId,
                               ActionType actionType,
                               List<String> itemIds,
                               String username,
                               BulkItemAction itemAction) {
    // Checked after the scope and the ids, whose checks run first as arguments of this call.
    if (StringUtils.isBlank(actionId)) {
      throw new IllegalArgumentException("recycleBin.actionId.mandatory");
    }
    ActionData actionData = new ActionData();
    actionData.setActionId(actionId);
    actionData.setActionType(actionType.name());
    actionData.setIdentity(userAcl.getUserIdentity(username));
    actionData.setUserName(username);
    // The count of ids as given, duplicates included.
    actionData.setNumberOfItems(itemIds.size());
    jcrDeleteFileStorage.executeBulkAction(actionData, itemIds, itemAction);
  }

  private static List<String> checkItemIds(List<String> itemIds) { // NOSONAR
    // One missing or blank id rejects the whole selection. Duplicate ids are kept as given.
    if (itemIds == null || itemIds.isEmpty() || itemIds.stream().anyMatch(StringUtils::isBlank)) {
      throw new IllegalArgumentException("recycleBin.items.mandatory");
    }
    return itemIds;
  }

  /**
   * Checks that a user may read one item of the Recycle Bin: any who holds the
   * Recycle Bin the item is kept by.
   *
   * @param  itemId   the id of the item
   * @param  username the user that asks
   * @return          the readable item
   * @throws ObjectNotFoundException If the item is not one of the Recycle Bin
   * @throws IllegalAccessException  If {@code username} may not read the item
   */
  public RecycleBinItem checkCanView(String itemId, String username) throws ObjectNotFoundException,
                                                                     IllegalAccessException {
    checkCaller(username);
    RecycleBinItem item = getItem(itemId);
    if (!holdsBinOf(item, username)) {
      throw new IllegalAccessException("User " + username + " may not read the item " + itemId + " of the Recycle Bin");
    }
    return item;
  }

  @Override
  public FileContent getItemContent(String itemId, String username) throws ObjectNotFoundException,
                                                                    IllegalAccessException {
    checkCanView(itemId, username);
    FileContent content;
    try {
      content = recycleBinStorage.getItemContent(itemId);
    } catch (RepositoryException e) {
      throw new IllegalStateException("The content of the item " + itemId + " of the Recycle Bin cannot be read", e);
    }
    // An item with no file content answers as if it did not exist.
    if (content == null) {
      // An item of the Recycle Bin with no file is no readable one
      throw new ObjectNotFoundException("recycleBin.item.notFound");
    }
    return content;
  }

  public RecycleBinItem checkCanViewDocument(String documentId, String username) throws ObjectNotFoundException,
                                                                                IllegalAccessException {
    checkCaller(username);
    RecycleBinItem item = getItemOfDocument(documentId);
    if (item.isFolder() || item.isShortcut()) {
      // A deleted folder or shortcut has no document to show: same answer as
      // when there is no such item
      throw new ObjectNotFoundException("recycleBin.item.notFound");
    }
    if (!holdsBinOf(item, username)) {
      throw new IllegalAccessException("User " + username + " may not read the deleted document " + documentId);
    }
    return item;
  }

  @Override
  public void undoDelete(String documentId, String username) throws ObjectNotFoundException,
                                                             IllegalAccessException {
    checkCaller(username);
    RecycleBinItem item = getItemOfDocument(documentId);
    // The user who deleted the document may restore it even without holding its bin. The
    // restoration is never done as from the drive scope.
    if (!username.equals(item.getDeletedBy()) && !holdsBinOf(item, username)) {
      throw new IllegalAccessException("User " + username + " may not restore the deleted document " + documentId);
    }
    restore(item, username, false);
  }

  @Override
  public List<RecycleBinDrive> getDrives(long offset, int limit, String username) throws IllegalAccessException {
    checkPlatformAdministrator(username);
    // Negative paging is rejected. A zero limit goes on to the storage as it is.
    if (offset < 0 || limit < 0) {
      throw new IllegalArgumentException("recycleBin.page.invalid");
    }
    return recycleBinDriveStorage.getDrives(offset, limit);
  }

  @Override
  public long countDrives(String username) throws IllegalAccessException {
    checkPlatformAdministrator(username);
    return recycleBinDriveStorage.countDrives();
  }

  @Override
  public boolean isAdministratorAccessEnabled() {
    return administratorAccessEnabled;
  }

  /**
   * Adds the size of an item moved to the trash to the count of the Recycle
   * Bin of its drive, creating that count when there is none yet.
   *
   * @param ownerId The id of the user or space the Recycle Bin belongs to
   * @param size    The size of the item, of the items inside too for a folder
   */
  public void itemTrashed(long ownerId, long size) { // NOSONAR
    // add gives false when the drive has no count yet, and a count is created with this size.
    if (recycleBinDriveStorage.add(ownerId, size)) {
      return;
    }
    try {
      recycleBinDriveStorage.create(ownerId, size);
    } catch (RuntimeException e) {
      // Another thread may have created the count meanwhile: add to it then
      if (!recycleBinDriveStorage.add(ownerId, size)) {
        throw e;
      }
    }
  }

  @Override
  public long getRetentionDays() {
    return retentionSetting.get();
  }

  @Override
  public void setRetentionDays(long retentionDays, String username) throws IllegalAccessException {
    checkPlatformAdministrator(username);
    long previousDays = retentionSetting.get();
    retentionSetting.set(retentionDays);
    // Only a shorter retention starts a purge. The new value is stored first, so the purge uses
    // it, and the administrator is told when it ends. An equal or longer retention purges nothing
    // now.
    if (retentionDays < previousDays) {
      // A shorter retention purges the newly expired items now
      purgeExpired(username);
    }
  }

  @Override
  public void purgeExpired() {
    // Asks the daily run
    startPurge(null);
  }

  public void purgeExpired(String requester) {
    // A blank requester is rejected so that it cannot be taken for the daily run.
    if (StringUtils.isBlank(requester)) {
      throw new IllegalArgumentException("The user a purge is run for is mandatory");
    }
    startPurge(requester);
  }

  public int normalizeItems() {
    try {
      return trashStorage.normalizeRecycleBinItems();
    } catch (RepositoryException e) {
      throw new IllegalStateException("The items of the trash cannot be read to give them their Recycle Bin facts", e);
    }
  }

  public void recountDrives() {
    // The totals are all read before the drive counts are replaced
    List<RecycleBinDrive> totals;
    try {
      totals = recycleBinStorage.getDriveTotals();
    } catch (RepositoryException e) {
      throw new IllegalStateException("The trash cannot be read to count what each Recycle Bin holds", e);
    }
    // The totals are fully read first, so a failed read leaves the former counts as they were.
    recycleBinDriveStorage.replaceAll(totals);
  }

  // Only one purge run works at a time: the requests made while it works join
  // in its next round.

  /**
   * Asks a purge run, and starts the runner of the rounds when none is
   * working. No {@code requester} asks the daily run, which has no one to tell
   * of its end.
   *
   * @param requester The asker of the run, or {@code null} when the daily run is asked
   */
  private void startPurge(String requester) {
    synchronized (purgeLock) {
      if (requester == null) {
        dailyRunOwed = true;
      } else {
        purgeRequesters.add(requester);
      }
      // Only one runner at a time: a request made during a run is only recorded here, and the
      // working runner picks it up in its next round.
      if (purgeRunning) {
        return;
      }
      purgeRunning = true;
    }
    // When the executor refuses the runner, the request stays recorded in dailyRunOwed or
    // purgeRequesters. The next call of startPurge starts a runner that serves it too.
    try {
      purgeExecutor.execute(this::runPurgeRounds);
    } catch (RuntimeException e) {
      // A refused run must not leave the purge marked as running
      synchronized (purgeLock) {
        purgeRunning = false;
      }
      throw e;
    }
  }

  /**
   * Runs the rounds one after the other, until no run is asked any more; the
   * runs asked meanwhile join in the next round.
   */
  private void runPurgeRounds() {
    // Set only when the loop leaves through its normal exit, which has already cleared
    // purgeRunning under the lock. Any exception skips it, and the finally block clears the flag.
    // Without that, every later startPurge would find purgeRunning true and never start a runner.
    boolean ended = false;
    try {
      while (true) {
        boolean dailyRun;
        List<String> requesters;
        synchronized (purgeLock) {
          // This check and the reset of purgeRunning share one lock with the add in startPurge. A
          // request that lands after this check sees purgeRunning false and starts a new runner,
          // so no request is left waiting with no runner.
          if (!dailyRunOwed && purgeRequesters.isEmpty()) {
            purgeRunning = false;
            ended = true;
            return;
          }
          dailyRun = dailyRunOwed;
          dailyRunOwed = false;
          // The askers are copied and cleared so the round runs outside the lock. Requests made
          // while it works gather for the next round, which answers them.
          requesters = new ArrayList<>(purgeRequesters);
          purgeRequesters.clear();
        }
        runPurgeRound(dailyRun, requesters);
      }
    } finally {
      // A failure left the rounds: the purge is no longer running
      if (!ended) {
        synchronized (purgeLock) {
          purgeRunning = false;
        }
      }
    }
  }

  /**
   * Runs one round of the purge: the daily steps of it, the removal of the
   * expired items, and the answer of the round to every asker it joins. A
   * failure of the removal still answers its askers.
   *
   * @param dailyRun   {@code true} when the round runs the daily steps too
   * @param requesters The askers the round answers
   */
  private void runPurgeRound(boolean dailyRun, List<String> requesters) {
    // removed stays 0 when the removal fails, so a failed round reports no items.
    int removed = 0;
    boolean failed = false;
    if (dailyRun) {
      // The daily steps run before the removal of the expired items
      runDailyStep("gives the former items of the trash their Recycle Bin facts", () -> {
        int normalized = normalizeItems();
        if (normalized > 0) {
          LOG.info("{} item(s) of the trash were given their Recycle Bin facts", normalized);
        }
      });
      runDailyStep("counts again what each Recycle Bin holds", this::recountDrives);
    }
    try {
      removed = removeExpiredItems();
    } catch (RepositoryException | RuntimeException e) {
      LOG.error("The run that removes the expired items of the Recycle Bins ended on a failure", e);
      failed = true;
    }
    // Every asker of the round is told, whether the removal worked or failed.
    for (String requester : requesters) {
      tellRequester(requester, removed, failed);
    }
  }

  /**
   * Runs a daily step inside an eXo request. A failure of the step is logged
   * and does not stop the round.
   *
   * @param what The step, for the trace of its failure
   * @param step The step
   */
  private void runDailyStep(String what, Runnable step) {
    requestScope.accept(() -> {
      try {
        step.run();
      } catch (RuntimeException e) {
        LOG.warn("The step of the daily run that {} ended on a failure", what, e);
      }
    });
  }

  /**
   * Removes, forever, all the items of all the Recycle Bins whose retention is
   * over. The ids are gathered before the removals start, and each removal
   * runs inside an eXo request.
   *
   * @return The items deleted, themselves and the ones removed with them
   */
  private int removeExpiredItems() throws RepositoryException {
    // The ids are gathered once. A failure to gather them fails the whole removal, and every asker
    // of the round is told it failed.
    List<String> itemIds = recycleBinStorage.getIdsDeletedBefore(getExpiryInstant());
    // A one-element array, since the lambda cannot assign a local variable. Every removal adds its
    // count to it.
    int[] removed = { 0 };
    for (String itemId : itemIds) {
      // Each removal runs in its own request. removeWhenExpired catches its own failures, so one
      // item that fails does not stop the others.
      requestScope.accept(() -> removed[0] += removeWhenExpired(itemId));
    }
    return removed[0];
  }

  /**
   * Removes one item when it is still expired once read again.
   *
   * @param  itemId The id of the item
   * @return The items deleted, the ones removed with it too
   */
  private int removeWhenExpired(String itemId) {
    try {
      RecycleBinItem item = recycleBinStorage.getRemovableItem(itemId);
      // The item is read again and its age checked against a fresh expiry. It may have been
      // restored, or the retention lengthened, since the ids were gathered. An item with no
      // deleted date is never purged.
      if (item == null
          || item.getDeletedDate() == null
          || !Instant.ofEpochMilli(item.getDeletedDate()).isBefore(getExpiryInstant())) {
        return 0;
      }
      List<RecycleBinItem> removedWithIt = recycleBinStorage.removeItem(itemId);
      countOut(item);
      removedWithIt.forEach(this::countOut);
      // An item with no owner is not counted in the result, though the items removed with it are.
      // With an owner and 3 items removed with it, the result is 4.
      return (item.getOwnerId() == null ? 0 : 1) + removedWithIt.size();
    } catch (PathNotFoundException | InvalidItemStateException e) { // NOSONAR
      // The item was restored or removed in the mean time
      LOG.debug("The expired item {} of the trash was removed or restored meanwhile", itemId, e);
    } catch (RepositoryException | RuntimeException e) {
      // An item that could not be read or removed is left to the next run
      LOG.warn("The expired item {} of the trash could not be removed: it is left to the next run", itemId, e);
    }
    return 0;
  }

  /**
   * The moment before which the deleted items are expired.
   *
   * @return Now, less the retention
   */
  private Instant getExpiryInstant() {
    // With a retention of 30 days, an item deleted 31 days ago is expired and one deleted 29 days
    // ago is not. A retention too large for Duration or Instant throws a RuntimeException, which
    // ends the removal as a failed run.
    return Instant.now().minus(Duration.ofDays(retentionSetting.get()));
  }

  /**
   * Tells the asker of a purge run that it is over, through a bulk action
   * event.
   *
   * @param requester The user that asked the run
   * @param removed   The items removed by it
   * @param failed    {@code true} when the removal of the expired items failed
   */
  private void tellRequester(String requester, int removed, boolean failed) { // NOSONAR
    try {
      Identity aclIdentity = userAcl.getUserIdentity(requester);
      ActionData actionData = new ActionData();
      actionData.setActionId(PURGE_ACTION_ID);
      actionData.setActionType(ActionType.PERMANENTLY_DELETE.name());
      actionData.setStatus(failed ? ActionStatus.FAILED.name() : ActionStatus.DONE_SUCCESSFULLY.name());
      actionData.setNumberOfItems(removed);
      actionData.setUserName(requester);
      actionData.setIdentity(aclIdentity);
      listenerService.broadcast(BULK_ACTION_EVENT, aclIdentity, actionData);
    } catch (Exception e) {
      LOG.warn("User {} could not be told that the purge of the Recycle Bins is over", requester, e);
    }
  }

  /**
   * Restores the item to its drive and takes its size out of the count of the
   * Recycle Bin of that drive.
   *
   * @param item            The item kept by the Recycle Bin
   * @param username        The user who restores the item
   * @param all             {@code true} when the item is restored from the
   *                          Recycle Bin of a drive, by an administrator
   * @throws ObjectNotFoundException If the item was erased or restored meanwhile
   * @throws IllegalAccessException  If the item may not be restored
   */
  private void restore(RecycleBinItem item,
                       String username,
                       boolean all) throws ObjectNotFoundException,
                                    IllegalAccessException {
    try {
      recycleBinStorage.restoreItem(item.getId(), userAcl.getUserIdentity(username), all);
    } catch (PathNotFoundException | InvalidItemStateException e) { // NOSONAR
      // An item of a run disappeared meanwhile: e.g. it was restored to its drive.
      throw new ObjectNotFoundException("recycleBin.item.notFound");
    } catch (RepositoryException e) {
      throw new IllegalStateException("The item " + item.getId() + " of the Recycle Bin cannot be restored", e);
    }
    // The count is only lowered after the restoration succeeded. Only the item itself is counted
    // out here.
    countOut(item);
  }

  /**
   * Takes the size of an item brought out of the trash out of the count of the
   * Recycle Bin of its drive: a restoration back to a drive or an erase
   * forever.
   *
   * @param item The item brought out of the trash
   */
  private void countOut(RecycleBinItem item) {
    // An item with no owner belongs to no drive count, so nothing is taken out.
    if (item.getOwnerId() == null) {
      return;
    }
    // A count that cannot be lowered is logged only: the item has already left the bin.
    try {
      recycleBinDriveStorage.remove(item.getOwnerId(), item.getSize());
    } catch (RuntimeException e) {
      // A wrong count does not fail the removal or restoration
      LOG.warn("The item {} left the Recycle Bin of the drive {} and could not be counted out of it",
               item.getId(),
               item.getOwnerId(),
               e);
    }
  }

  /**
   * Prepares the filter on the Recycle Bin of the drive asked by a user, with
   * the asked query, sorting and paging.
   *
   * @param  scope    The scope of the Recycle Bin
   * @param  filter   The requested filtering and paging
   * @param  username The user that asks to read the drive, {@link IdentityConstants#ANONIM ANONIM} not being an user
   * @return          The filter to read the drive with
   * @throws ObjectNotFoundException If the owner of the drive cannot be found
   * @throws IllegalAccessException  If the drive may not be read
   */
  private RecycleBinFilter getOwnerFilter(RecycleBinScope scope,
                                          RecycleBinFilter filter,
                                          String username) throws ObjectNotFoundException,
                                                           IllegalAccessException {
    long ownerId = getOwnerId(scope, username);
    // No filter reads the bin with the defaults of an empty RecycleBinFilter.
    RecycleBinFilter asked = filter == null ? new RecycleBinFilter() : filter;
    // Negative paging is rejected before the bin is read.
    if (asked.getOffset() < 0 || asked.getLimit() < 0) {
      throw new IllegalArgumentException("recycleBin.page.invalid");
    }
    return new RecycleBinFilter(ownerId,
                                asked.getQuery(),
                                asked.getSortField(),
                                asked.isAscending(),
                                asked.getOffset(),
                                asked.getLimit());
  }

  /**
   * Reads an item asked by a user, inside the Recycle Bin of the drive the user
   * asks it from.
   *
   * @param  itemId   The id of the item
   * @param  scope    The scope of the Recycle Bin
   * @param  username The user that asks to read the item, {@link IdentityConstants#ANONIM ANONIM} not being an user
   * @return          The item when it is one of the drive that may be read
   * @throws ObjectNotFoundException If the item is not one of the Recycle Bin
   * @throws IllegalAccessException  If the drive may not be read or the item
   *                                   is not one of it
   */
  private RecycleBinItem getItemOfScope(String itemId,
                                        RecycleBinScope scope,
                                        String username) throws ObjectNotFoundException,
                                                         IllegalAccessException {
    long ownerId = getOwnerId(scope, username);
    RecycleBinItem item = getItem(itemId);
    if (!Objects.equals(item.getOwnerId(), ownerId)) {
      throw new IllegalAccessException("The item " + itemId + " is not one of the Recycle Bin of the drive " + ownerId);
    }
    return item;
  }

  /**
   * Reads the id of the user or space to whom the drive of the scope belongs,
   * after checking that the user may act on its Recycle Bin.
   *
   * @param  scope    The scope of the Recycle Bin
   * @param  username The user that asks to act on the drive, {@link IdentityConstants#ANONIM ANONIM} not being an user
   * @return          The id of the user or space to whom the drive belongs
   * @throws ObjectNotFoundException If the owner of the drive cannot be found
   * @throws IllegalAccessException  If the drive may not be acted on
   */
  private long getOwnerId(RecycleBinScope scope, String username) throws ObjectNotFoundException,
                                                                  IllegalAccessException {
    checkCaller(username);
    if (scope == null) {
      throw new IllegalArgumentException("recycleBin.scope.invalid");
    }
    org.welvelix.social.core.identity.model.Identity owner; // NOSONAR
    switch (scope.getType()) {
    case SPACE:
      Space space = spaceService.getSpaceById(scope.getId());
      if (space == null) {
        throw new ObjectNotFoundException("Space with id " + scope.getId() + " is not found");
      }
      if (!holdsBinOf(space, username)) {
        throw new IllegalAccessException("User " + username + " neither manages nor publishes in the space " + scope.getId());
      }
      owner = identityManager.getOrCreateSpaceIdentity(space.getPrettyName());
      break;
    case DRIVE:
      // The drive scope needs both the setting enabled and a platform administrator. The id of the
      // scope is then read as the identity id of the owner.
      if (!administratorAccessEnabled || !isPlatformAdministrator(username)) {
        throw new IllegalAccessException("User " + username + " may not act on the Recycle Bin of a drive");
      }
      // Identity id of the owner of the drive asked by an administrator
      owner = identityManager.getIdentity(String.valueOf(scope.getId()));
      break;
    default:
      // Every other scope is the personal drive of the user who asks.
      owner = identityManager.getOrCreateUserIdentity(username);
      break;
    }
    // A missing owner or an id that Long.parseLong cannot read is reported as an owner not found.
    if (owner == null || !StringUtils.isNumeric(owner.getId())) {
      throw new ObjectNotFoundException("The owner of the drive is not found");
    }
    return Long.parseLong(owner.getId());
  }

  /**
   * Reads an item of the Recycle Bin by its id
   *
   * @param  itemId   The id of the item
   * @return          The item
   * @throws ObjectNotFoundException If the item is not one of the Recycle Bin
   */
  private RecycleBinItem getItem(String itemId) throws ObjectNotFoundException {
    RecycleBinItem item;
    try {
      item = recycleBinStorage.getItem(itemId);
    } catch (RepositoryException e) {
      throw new IllegalStateException("The item " + itemId + " of the Recycle Bin cannot be read", e);
    }
    if (item == null) {
      throw new ObjectNotFoundException("recycleBin.item.notFound");
    }
    return item;
  }

  /**
   * Reads the deleted version of a document of the Recycle Bin by the id of the
   * document
   *
   * @param  documentId The id of the document
   * @return            The deleted version of the document
   * @throws ObjectNotFoundException If the document is not one of the Recycle Bin
   */
  private RecycleBinItem getItemOfDocument(String documentId) throws ObjectNotFoundException {
    RecycleBinItem item;
    try {
      item = recycleBinStorage.getItemOfDocument(documentId);
    } catch (RepositoryException e) {
      throw new IllegalStateException("The deleted document " + documentId + " cannot be read", e);
    }
    if (item == null) {
      throw new ObjectNotFoundException("recycleBin.item.notFound");
    }
    return item;
  }

  /**
   * Checks that a user holds the Recycle Bin of a space: its managers and
   * publishers.
   *
   * @param  space    The space to whom the drive belongs
   * @param  username The user who may or may not hold the Recycle Bin of the
   *                    space
   * @return          {@code true} when the user holds the Recycle Bin of the
   *                    space
   */
  private boolean holdsBinOf(Space space, String username) {
    // A space that cannot be found is held by no one.
    return space != null && (spaceService.isManager(space, username) || spaceService.isPublisher(space, username));
  }

  /**
   * Checks that a user holds the Recycle Bin an item is kept by: the managers
   * and publishers of its space, or the user it belongs to.
   *
   * @param  item     The item kept by the Recycle Bin
   * @param  username The user who may or may not hold the Recycle Bin of the item
   * @return          {@code true} when the user holds the Recycle Bin of the item
   */
  private boolean holdsBinOf(RecycleBinItem item, String username) {
    // An item with no owner, or whose owner identity is gone, is held by no one.
    if (item.getOwnerId() == null) {
      return false;
    }
    org.welvelix.social.core.identity.model.Identity owner = identityManager.getIdentity(String.valueOf(item.getOwnerId()));
    if (owner == null) {
      return false;
    }
    if (owner.isSpace()) {
      return holdsBinOf(spaceService.getSpaceByPrettyName(owner.getRemoteId()), username);
    }
    // A user drive is held only by that user, matched on the remote id of its identity.
    return owner.isUser() && username.equals(owner.getRemoteId());
  }

  /**
   * Checks that a user is an administrator of the platform.
   *
   * @param  username The user asking
   * @throws IllegalAccessException If the user is no administrator of the
   *                                  platform
   */
  private void checkPlatformAdministrator(String username) throws IllegalAccessException {
    checkCaller(username);
    if (!isPlatformAdministrator(username)) {
      throw new IllegalAccessException("User " + username + " is no administrator of the platform");
    }
  }

  /**
   * Tells whether a user is an administrator of the platform: a member of one of
   * its administrator groups.
   *
   * @param  username The user to check
   * @return          {@code true} when the user is an administrator of the
   *                    platform
   */
  private boolean isPlatformAdministrator(String username) {
    Identity aclIdentity = userAcl.getUserIdentity(username);
    return aclIdentity != null && aclIdentity.isMemberOf(userAcl.getAdminGroups());
  }

  private static void checkCaller(String username) throws IllegalAccessException {
    // Blank names and the anonymous user are refused before any lookup.
    if (StringUtils.isBlank(username) || IdentityConstants.ANONIM.equals(username)) {
      throw new IllegalAccessException("A Recycle Bin is opened by a user of the platform only");
    }
  }

}
