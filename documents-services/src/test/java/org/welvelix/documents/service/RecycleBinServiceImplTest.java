package org.welvelix.documents.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.same;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import io.meeds.portal.thumbnail.model.FileContent;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

import javax.jcr.InvalidItemStateException;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;

import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.documents.constant.RecycleBinSortField;
import org.welvelix.documents.model.ActionData;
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
import org.welvelix.services.security.Identity;
import org.welvelix.services.security.MembershipEntry;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

/**
 * Tests of the recycle bins service against mocked storages: who holds which
 * bin, how items are restored, removed and counted on their drive, and how
 * the purges are run.
 */
class RecycleBinServiceImplTest {

  /**
   * Every item built by item() carries this id.
   */
  private static final String ITEM_ID = "11111111-1111-1111-1111-111111111111";

  /** The identity id of john, owner id of his drive. */
  private static final long JOHN_ID = 7L;

  /** The identity id of the sales space, owner id of its drive. */
  private static final long SALES_ID = 20L;

  /** The id of the sales space. */
  private static final long SALES_SPACE = 3L;

  private RecycleBinStorage storage;

  private RecycleBinDriveStorage driveStorage;

  private IdentityManager    identityManager;

  private SpaceService       spaceService;

  private UserACL            userAcl;

  private Space              sales;

  private Identity           maryAcl;

  private TrashStorage       trashStorage;

  private JCRDeleteFileStorage jcrDeleteFileStorage;

  private Identity           johnAcl;

  private RecycleBinRetentionSetting retentionSetting;

  private ListenerService    listenerService;

  private Identity           rootAcl;

  /**
   * The executor given to the service only adds each run here, so a test can check what the
   * service did before the hand-over, then run it with runHanded.
   */
  private final List<Runnable>   handedRuns = new ArrayList<>();

  private RecycleBinServiceImpl service;

  @BeforeEach
  void setUp() {
    storage = mock(RecycleBinStorage.class);
    driveStorage = mock(RecycleBinDriveStorage.class);
    identityManager = mock(IdentityManager.class);
    spaceService = mock(SpaceService.class);
    userAcl = mock(UserACL.class);
    trashStorage = mock(TrashStorage.class);
    jcrDeleteFileStorage = mock(JCRDeleteFileStorage.class);
    retentionSetting = mock(RecycleBinRetentionSetting.class);
    listenerService = mock(ListenerService.class);
    // Every test starts with a 30-day period unless it stubs another; the expiry checks and the
    // shorter-period test count on it.
    lenient().when(retentionSetting.get()).thenReturn(30L);

    org.welvelix.social.core.identity.model.Identity john = identity("organization", "john", JOHN_ID);
    org.welvelix.social.core.identity.model.Identity mary = identity("organization", "mary", 8L);
    org.welvelix.social.core.identity.model.Identity root = identity("organization", "root", 1L);
    org.welvelix.social.core.identity.model.Identity salesIdentity = identity("space", "sales", SALES_ID);
    lenient().when(identityManager.getOrCreateUserIdentity("john")).thenReturn(john);
    lenient().when(identityManager.getOrCreateUserIdentity("mary")).thenReturn(mary);
    lenient().when(identityManager.getOrCreateUserIdentity("root")).thenReturn(root);
    lenient().when(identityManager.getOrCreateSpaceIdentity("sales")).thenReturn(salesIdentity);
    // Drive scopes look the owner up by its id as a string. An id not stubbed here, such as 99,
    // has no identity.
    lenient().when(identityManager.getIdentity(String.valueOf(JOHN_ID))).thenReturn(john);
    lenient().when(identityManager.getIdentity("8")).thenReturn(mary);
    lenient().when(identityManager.getIdentity(String.valueOf(SALES_ID))).thenReturn(salesIdentity);

    sales = new Space();
    sales.setId(String.valueOf(SALES_SPACE));
    sales.setPrettyName("sales");
    lenient().when(spaceService.getSpaceById(SALES_SPACE)).thenReturn(sales);
    lenient().when(spaceService.getSpaceByPrettyName("sales")).thenReturn(sales);
    // Mary manages sales and paul publishes in it; john and root are neither.
    lenient().when(spaceService.isManager(sales, "mary")).thenReturn(true);
    lenient().when(spaceService.isPublisher(sales, "paul")).thenReturn(true);
    // Every user passes as a super manager and as able to manage any space:
    // holding a space's bin rests on neither.
    lenient().when(spaceService.isSuperManager(anyString())).thenReturn(true);
    lenient().when(spaceService.canManageSpace(any(), anyString())).thenReturn(true);

    lenient().when(userAcl.getAdminGroups()).thenReturn("/platform/administrators");
    maryAcl = new Identity("mary");
    lenient().when(userAcl.getUserIdentity("mary")).thenReturn(maryAcl);
    johnAcl = new Identity("john");
    lenient().when(userAcl.getUserIdentity("john")).thenReturn(johnAcl);
    lenient().when(userAcl.getUserIdentity("paul")).thenReturn(new Identity("paul"));
    // Root alone belongs to the administrators' group named above; john and mary have no
    // membership.
    rootAcl = new Identity("root", Set.of(new MembershipEntry("/platform/administrators", "member")));
    lenient().when(userAcl.getUserIdentity("root")).thenReturn(rootAcl);

    // The default service has the administrators' access open.
    service = service(true);
  }

  /**
   * One's own bin is listed whatever owner the filter names: the owner comes
   * from the scope.
   */
  @Test
  void aUserListsTheirOwnBinWhateverOwnerTheFilterNames() throws Exception {
    RecycleBinItem item = item(JOHN_ID, 5);
    item.setDocumentId("document-id");
    when(storage.getItems(any())).thenReturn(new ArrayList<>(List.of(item)));
    when(storage.countItems(any())).thenReturn(4);

    // The filter names sales as owner; the service must put john in a copy, keeping the query,
    // sort and page values.
    RecycleBinFilter asked = new RecycleBinFilter(SALES_ID, "plan", RecycleBinSortField.SIZE, true, 20, 10);
    List<RecycleBinItem> items = service.getItems(RecycleBinScope.user(), asked, "john");
    int count = service.countItems(RecycleBinScope.user(), asked, "john");

    assertEquals(List.of(item), items);
    assertEquals("document-id", items.get(0).getDocumentId());
    assertEquals(4, count);
    ArgumentCaptor<RecycleBinFilter> filter = ArgumentCaptor.forClass(RecycleBinFilter.class);
    verify(storage).getItems(filter.capture());
    // This comparison relies on the equality of RecycleBinFilter by value.
    assertEquals(new RecycleBinFilter(JOHN_ID, "plan", RecycleBinSortField.SIZE, true, 20, 10), filter.getValue());
    verify(storage).countItems(new RecycleBinFilter(JOHN_ID, "plan", RecycleBinSortField.SIZE, true, 20, 10));
    // The filter the caller builds is not rewritten with the owner.
    assertEquals(SALES_ID, asked.getOwnerId());
  }

  /**
   * A space's bin is held by its managers and publishers, and by no one else,
   * administrators of the platform included.
   */
  @Test
  void theManagersAndThePublishersOfASpaceHoldItsBinAndNoOneElse() throws Exception {
    when(storage.getItems(any())).thenReturn(new ArrayList<>());

    service.getItems(RecycleBinScope.space(SALES_SPACE), null, "mary");
    service.countItems(RecycleBinScope.space(SALES_SPACE), new RecycleBinFilter(), "paul");

    // A null filter and an empty one both become the default one: sorted by deleted date, the flag
    // false, and 0 for the page values.
    verify(storage).getItems(new RecycleBinFilter(SALES_ID,
                                                  null,
                                                  RecycleBinSortField.DELETED_DATE,
                                                  false,
                                                  0,
                                                  0));
    verify(storage).countItems(new RecycleBinFilter(SALES_ID,
                                                    null,
                                                    RecycleBinSortField.DELETED_DATE,
                                                    false,
                                                    0,
                                                    0));
    // John and root are neither managers nor publishers of sales, and the super-manager and
    // can-manage stubs above do not help them.
    assertThrows(IllegalAccessException.class,
                 () -> service.getItems(RecycleBinScope.space(SALES_SPACE), null, "john"));
    assertThrows(IllegalAccessException.class,
                 () -> service.countItems(RecycleBinScope.space(SALES_SPACE), null, "root"));
    assertThrows(IllegalAccessException.class,
                 () -> service.restoreItem(ITEM_ID, RecycleBinScope.space(SALES_SPACE), "john"));
    assertThrows(IllegalAccessException.class,
                 () -> service.deleteItem(ITEM_ID, RecycleBinScope.space(SALES_SPACE), "root"));
    // A space that does not exist is not found.
    assertThrows(ObjectNotFoundException.class,
                 () -> service.getItems(RecycleBinScope.space(99), null, "mary"));
    // Refusals and the unknown space come before any item is read.
    verify(storage, never()).getItem(any());
  }

  /**
   * The administrators of the platform open the bin of any drive, and get no
   * id of the document a deleted item carries.
   */
  @Test
  void anAdministratorOfThePlatformOpensTheBinOfAnyDriveAndGetsNoDocumentId() throws Exception {
    RecycleBinItem item = item(JOHN_ID, 5);
    item.setDocumentId("document-id");
    when(storage.getItems(any())).thenReturn(new ArrayList<>(List.of(item)));

    List<RecycleBinItem> items = service.getItems(RecycleBinScope.drive(JOHN_ID), null, "root");

    assertEquals(1, items.size());
    // The administrator gets the item with its document id cleared.
    assertNull(items.get(0).getDocumentId());
    // The scope fixes the owner.
    verify(storage).getItems(new RecycleBinFilter(JOHN_ID, null, RecycleBinSortField.DELETED_DATE, false, 0, 0));
    assertThrows(IllegalAccessException.class,
                 () -> service.getItems(RecycleBinScope.drive(JOHN_ID), null, "mary"));
    // Mary is refused before the drive's existence is checked; only root learns that drive 99 does
    // not exist.
    assertThrows(IllegalAccessException.class,
                 () -> service.getItems(RecycleBinScope.drive(99), null, "mary"));
    assertThrows(ObjectNotFoundException.class,
                 () -> service.getItems(RecycleBinScope.drive(99), null, "root"));
  }

  /**
   * Once the platform closes the administrators' access, the bins of the
   * drives are refused to them, while the drives stay counted for them.
   */
  @Test
  void thePlatformMayCloseTheBinsOfTheDrivesToItsAdministrators() throws Exception {
    service = service(false);
    assertFalse(service.isAdministratorAccessEnabled());

    assertThrows(IllegalAccessException.class,
                 () -> service.getItems(RecycleBinScope.drive(JOHN_ID), null, "root"));
    assertThrows(IllegalAccessException.class,
                 () -> service.restoreItem(ITEM_ID, RecycleBinScope.drive(JOHN_ID), "root"));
    assertThrows(IllegalAccessException.class,
                 () -> service.deleteItem(ITEM_ID, RecycleBinScope.drive(JOHN_ID), "root"));
    // All three refusals come before any read of the trash.
    verifyNoInteractions(storage);

    // Counting the drives stays open to administrators when the access to the bins is closed.
    when(driveStorage.countDrives()).thenReturn(2L);
    assertEquals(2L, service.countDrives("root"));

    assertTrue(service(true).isAdministratorAccessEnabled());
  }

  /** No one acts without a name, and nothing is read for them. */
  @Test
  void noOneActsWithoutANameAndNothingIsReadForThem() {
    // A null, empty or blank name and "__anonim" all count as no user.
    for (String nobody : new String[] { null, "", " ", "__anonim" }) {
      assertThrows(IllegalAccessException.class,
                   () -> service.getItems(RecycleBinScope.user(), null, nobody));
      assertThrows(IllegalAccessException.class,
                   () -> service.countItems(RecycleBinScope.user(), null, nobody));
      assertThrows(IllegalAccessException.class,
                   () -> service.restoreItem(ITEM_ID, RecycleBinScope.user(), nobody));
      assertThrows(IllegalAccessException.class,
                   () -> service.deleteItem(ITEM_ID, RecycleBinScope.user(), nobody));
      assertThrows(IllegalAccessException.class,
                   () -> service.checkCanView(ITEM_ID, nobody));
      assertThrows(IllegalAccessException.class,
                   () -> service.checkCanViewDocument("document-id", nobody));
      assertThrows(IllegalAccessException.class,
                   () -> service.undoDelete("document-id", nobody));
      assertThrows(IllegalAccessException.class,
                   () -> service.getDrives(0, 10, nobody));
      assertThrows(IllegalAccessException.class,
                   () -> service.countDrives(nobody));
    }
    // The check comes first: not even the identity or the ACL services are asked.
    verifyNoInteractions(storage, driveStorage, identityManager, spaceService, userAcl);
  }

  /**
   * A page that cannot be is refused once the caller is known to hold the
   * bin; a caller who does not hold it is refused access first.
   */
  @Test
  void aPageThatCannotBeIsRefusedOnceTheCallerIsKnownToHoldTheBin() throws Exception {
    // A negative offset, then a negative limit, is refused for the user's own bin.
    assertThrows(IllegalArgumentException.class,
                 () -> service.getItems(RecycleBinScope.user(),
                                        new RecycleBinFilter(0, null, null, false, -1, 10),
                                        "john"));
    assertThrows(IllegalArgumentException.class,
                 () -> service.countItems(RecycleBinScope.user(),
                                          new RecycleBinFilter(0, null, null, false, 0, -1),
                                          "john"));
    // For a space bin the caller does not hold, the refusal comes before the
    // page is checked.
    assertThrows(IllegalAccessException.class,
                 () -> service.getItems(RecycleBinScope.space(SALES_SPACE),
                                        new RecycleBinFilter(0, null, null, false, -1, 10),
                                        "john"));
    assertThrows(IllegalArgumentException.class,
                 () -> service.getDrives(-1, 10, "root"));
    assertThrows(IllegalArgumentException.class,
                 () -> service.getDrives(0, -1, "root"));
    // A missing scope is refused.
    assertThrows(IllegalArgumentException.class,
                 () -> service.getItems(null,
                                        null,
                                        "john"));
    // No storage is reached by any of these refusals.
    verifyNoInteractions(storage, driveStorage);
  }

  /**
   * An item is restored as the caller, and then counted out of the drive it
   * left.
   */
  @Test
  void anItemOfTheBinIsRestoredAsTheCallerAndCountedOutOfItsDrive() throws Exception {
    RecycleBinItem item = item(SALES_ID, 5);
    when(storage.getItem(ITEM_ID)).thenReturn(item);

    service.restoreItem(ITEM_ID, RecycleBinScope.space(SALES_SPACE), "mary");

    // The restore comes first and the count second, so a restore that fails never takes an item
    // out of the count.
    var order = inOrder(storage, driveStorage);
    order.verify(storage).restoreItem(ITEM_ID, maryAcl, false);
    order.verify(driveStorage).remove(SALES_ID, 5);
  }

  /** An administrator restores an item of a drive with the flag set for them. */
  @Test
  void anAdministratorRestoresAnItemOfADriveWithoutBeingAskedForTheTarget() throws Exception {
    when(storage.getItem(ITEM_ID)).thenReturn(item(JOHN_ID, 5));

    service.restoreItem(ITEM_ID, RecycleBinScope.drive(JOHN_ID), "root");

    // The true flag is the administrator's restore on another's drive; owners and space holders
    // restore with false.
    verify(storage).restoreItem(any(), any(), eq(true));
    verify(driveStorage).remove(JOHN_ID, 5);
  }

  /**
   * An item answers only the bin it sits in: one of another bin or of no bin
   * is refused, and a missing one is not found.
   */
  @Test
  void anItemOfAnotherBinOrOfNoBinIsNotActedOnThroughThisOne() throws Exception {
    when(storage.getItem(ITEM_ID)).thenReturn(item(SALES_ID, 5));
    assertThrows(IllegalAccessException.class,
                 () -> service.restoreItem(ITEM_ID, RecycleBinScope.user(), "mary"));
    assertThrows(IllegalAccessException.class,
                 () -> service.deleteItem(ITEM_ID, RecycleBinScope.user(), "mary"));
    // An administrator acting on a drive's bin is refused an item of another
    // drive.
    assertThrows(IllegalAccessException.class,
                 () -> service.restoreItem(ITEM_ID, RecycleBinScope.drive(JOHN_ID), "root"));

    // An item of no drive: the owner id is null.
    when(storage.getItem(ITEM_ID)).thenReturn(item(null, 5));
    // An item of no drive belongs to no bin.
    assertThrows(IllegalAccessException.class,
                 () -> service.restoreItem(ITEM_ID, RecycleBinScope.user(), "mary"));
    assertThrows(IllegalAccessException.class,
                 () -> service.deleteItem(ITEM_ID, RecycleBinScope.space(SALES_SPACE), "mary"));

    when(storage.getItem(ITEM_ID)).thenReturn(null);
    ObjectNotFoundException notFound = assertThrows(ObjectNotFoundException.class,
                                                    () -> service.restoreItem(ITEM_ID, RecycleBinScope.user(), "mary"));
    // The message is a key, not text; callers match on it.
    assertEquals("recycleBin.item.notFound", notFound.getMessage());
    assertThrows(ObjectNotFoundException.class,
                 () -> service.deleteItem(ITEM_ID, RecycleBinScope.user(), "mary"));

    verify(storage, never()).restoreItem(any(), any(), anyBoolean());
    verify(storage, never()).removeItem(any());
    verifyNoInteractions(driveStorage);
  }

  /**
   * The refusals of the storage pass as they are, other repository failures
   * as an IllegalStateException, and nothing is counted out.
   */
  @Test
  void aRestoreThatIsRefusedOrFailsCountsNothingOut() throws Exception {
    when(storage.getItem(ITEM_ID)).thenReturn(item(JOHN_ID, 5));
    IllegalAccessException forbidden = new IllegalAccessException("recycleBin.restore.targetForbidden");
    IllegalArgumentException missing = new IllegalArgumentException("recycleBin.restore.locationMissing");
    ObjectNotFoundException gone = new ObjectNotFoundException("recycleBin.item.notFound");
    RepositoryException failure = new RepositoryException("The repository cannot answer");
    // Each restore throws the next exception in this list.
    when(storage.restoreItem(any(), any(), anyBoolean())).thenThrow(forbidden, missing, gone, failure);

    assertSame(forbidden, assertThrows(IllegalAccessException.class,
                                       () -> service.restoreItem(ITEM_ID, RecycleBinScope.user(), "john")));
    assertSame(missing, assertThrows(IllegalArgumentException.class,
                                     () -> service.restoreItem(ITEM_ID, RecycleBinScope.user(), "john")));
    // An item gone before its restore is not found.
    assertSame(gone, assertThrows(ObjectNotFoundException.class,
                                  () -> service.restoreItem(ITEM_ID, RecycleBinScope.user(), "john")));
    // Only a plain RepositoryException is wrapped; it stays the cause.
    assertSame(failure, assertThrows(IllegalStateException.class,
                                     () -> service.restoreItem(ITEM_ID, RecycleBinScope.user(), "john")).getCause());
    verifyNoInteractions(driveStorage);
  }

  /**
   * An item removed for good is counted out of its drive, and so are the
   * items that left with it, those of no drive excepted.
   */
  @Test
  void anItemRemovedForGoodIsCountedOutWithTheItemsOfABinThatLeftWithIt() throws Exception {
    when(storage.getItem(ITEM_ID)).thenReturn(item(JOHN_ID, 5));
    RecycleBinItem theirs = item(SALES_ID, 0);
    RecycleBinItem ofNoDrive = item(null, 9);
    // removeItem answers the other items that left with the one removed. Each is counted out of
    // its own drive, and one with no drive is skipped.
    when(storage.removeItem(ITEM_ID)).thenReturn(List.of(theirs, ofNoDrive));

    service.deleteItem(ITEM_ID, RecycleBinScope.user(), "john");

    verify(driveStorage).remove(JOHN_ID, 5);
    verify(driveStorage).remove(SALES_ID, 0);
    // A null owner must not turn into drive 0 when it is unboxed.
    verify(driveStorage, never()).remove(eq(0L), anyLong());
  }

  /**
   * An item another actor removed meanwhile is not found, and a repository
   * that fails is reported as an IllegalStateException.
   */
  @Test
  void anItemAnotherActorTookMeanwhileIsNotFoundAndARepositoryThatFailsSaysSo() throws Exception {
    when(storage.getItem(ITEM_ID)).thenReturn(item(JOHN_ID, 5));
    RepositoryException failure = new RepositoryException("The repository cannot answer");
    // PathNotFoundException means the item went meanwhile, so it is reported as not found. Other
    // repository failures are wrapped.
    when(storage.removeItem(ITEM_ID)).thenThrow(new PathNotFoundException("No node of the trash carries the id"), failure);

    ObjectNotFoundException notFound = assertThrows(ObjectNotFoundException.class,
                                                    () -> service.deleteItem(ITEM_ID, RecycleBinScope.user(), "john"));
    assertEquals("recycleBin.item.notFound", notFound.getMessage());
    assertSame(failure, assertThrows(IllegalStateException.class,
                                     () -> service.deleteItem(ITEM_ID, RecycleBinScope.user(), "john")).getCause());

    // A failing read of the item is wrapped too, before any removal.
    when(storage.getItem(ITEM_ID)).thenThrow(failure);
    assertSame(failure, assertThrows(IllegalStateException.class,
                                     () -> service.deleteItem(ITEM_ID, RecycleBinScope.user(), "john")).getCause());

    when(storage.getItems(any())).thenThrow(failure);
    when(storage.countItems(any())).thenThrow(failure);
    assertSame(failure, assertThrows(IllegalStateException.class,
                                     () -> service.getItems(RecycleBinScope.user(), null, "john")).getCause());
    assertSame(failure, assertThrows(IllegalStateException.class,
                                     () -> service.countItems(RecycleBinScope.user(), null, "john")).getCause());
    verifyNoInteractions(driveStorage);
  }

  /**
   * A restore or a removal goes through even when the drive count cannot be
   * updated.
   */
  @Test
  void anItemThatLeftItsBinHasLeftEvenWhenItCannotBeCountedOut() throws Exception {
    when(storage.getItem(ITEM_ID)).thenReturn(item(JOHN_ID, 5));
    when(storage.removeItem(ITEM_ID)).thenReturn(List.of(item(SALES_ID, 1)));
    // Only john's count fails: the restore and the removal still complete, and the count of the
    // other item removed with it is still taken out.
    doThrow(new IllegalStateException("The database refuses the statement")).when(driveStorage).remove(JOHN_ID, 5);

    service.restoreItem(ITEM_ID, RecycleBinScope.user(), "john");
    service.deleteItem(ITEM_ID, RecycleBinScope.user(), "john");

    verify(storage).restoreItem(any(), any(), anyBoolean());
    verify(storage).removeItem(ITEM_ID);
    verify(driveStorage).remove(SALES_ID, 1);
  }

  /**
   * An item is viewed by who holds its bin, never by an administrator acting
   * on another's drive; folders and shortcuts have no document to view.
   */
  @Test
  void theContentOfAnItemIsReadByWhoHoldsItsBinAndNeverAsAnAdministrator() throws Exception {
    RecycleBinItem mine = item(JOHN_ID, 5);
    RecycleBinItem ofSales = item(SALES_ID, 5);
    // One answer per call, in the order of the checks below: mine for john, mary and root, ofSales
    // for mary, paul, john and root, then an item of no drive, one of the unknown drive 99, and
    // none.
    when(storage.getItem(ITEM_ID)).thenReturn(mine,
                                              mine,
                                              mine,
                                              ofSales,
                                              ofSales,
                                              ofSales,
                                              ofSales,
                                              item(null, 5),
                                              item(99L, 5),
                                              null);

    assertSame(mine, service.checkCanView(ITEM_ID, "john"));
    assertThrows(IllegalAccessException.class, () -> service.checkCanView(ITEM_ID, "mary"));
    // Root is refused although the administrators' access is open: viewing never goes through the
    // administrator's path.
    assertThrows(IllegalAccessException.class, () -> service.checkCanView(ITEM_ID, "root"));
    assertSame(ofSales, service.checkCanView(ITEM_ID, "mary"));
    assertSame(ofSales, service.checkCanView(ITEM_ID, "paul"));
    assertThrows(IllegalAccessException.class, () -> service.checkCanView(ITEM_ID, "john"));
    assertThrows(IllegalAccessException.class, () -> service.checkCanView(ITEM_ID, "root"));
    // An item of no drive, then one of an unknown drive.
    assertThrows(IllegalAccessException.class, () -> service.checkCanView(ITEM_ID, "john"));
    // Drive 99 has no identity, so its item is refused, not reported as not found.
    assertThrows(IllegalAccessException.class, () -> service.checkCanView(ITEM_ID, "john"));
    assertThrows(ObjectNotFoundException.class, () -> service.checkCanView(ITEM_ID, "john"));

    // The same item twice, then nothing.
    when(storage.getItemOfDocument("document-id")).thenReturn(mine, mine, null);
    assertSame(mine, service.checkCanViewDocument("document-id", "john"));
    assertThrows(IllegalAccessException.class, () -> service.checkCanViewDocument("document-id", "root"));
    assertThrows(ObjectNotFoundException.class, () -> service.checkCanViewDocument("document-id", "john"));

    // Folders and shortcuts have no content of their own, so they are not found under the item
    // key.
    RecycleBinItem folder = item(JOHN_ID, 3);
    folder.setFolder(true);
    RecycleBinItem shortcut = item(JOHN_ID, 0);
    shortcut.setShortcut(true);
    when(storage.getItemOfDocument("document-id")).thenReturn(folder, shortcut);
    assertEquals("recycleBin.item.notFound",
                 assertThrows(ObjectNotFoundException.class,
                              () -> service.checkCanViewDocument("document-id", "john")).getMessage());
    assertEquals("recycleBin.item.notFound",
                 assertThrows(ObjectNotFoundException.class,
                              () -> service.checkCanViewDocument("document-id", "john")).getMessage());
  }

  /** The content of an item is read by who holds its bin, and no one else. */
  @Test
  void theContentOfAnItemIsReadByWhoHoldsItsBinAndNoOneElse() throws Exception {
    FileContent content = mock(FileContent.class);
    when(storage.getItem(ITEM_ID)).thenReturn(item(JOHN_ID, 5));
    when(storage.getItemContent(ITEM_ID)).thenReturn(content);

    assertSame(content, service.getItemContent(ITEM_ID, "john"));
    assertThrows(IllegalAccessException.class, () -> service.getItemContent(ITEM_ID, "mary"));
    assertThrows(IllegalAccessException.class, () -> service.getItemContent(ITEM_ID, "root"));
    assertThrows(IllegalAccessException.class, () -> service.getItemContent(ITEM_ID, " "));
    // getItem("gone") is not stubbed and answers null, so the item is not found.
    assertThrows(ObjectNotFoundException.class, () -> service.getItemContent("gone", "john"));
    // Content is read once: refusals and a missing item never reach it.
    verify(storage, times(1)).getItemContent(any());
  }

  /**
   * An item with no content of its own is not found, and a content that
   * cannot be read is a failure.
   */
  @Test
  void anItemWithNoContentOfItsOwnIsNotFoundAndAContentThatCannotBeReadIsAFailure() throws Exception {
    when(storage.getItem(ITEM_ID)).thenReturn(item(JOHN_ID, 5));
    // The first read answers nothing, and the second throws.
    when(storage.getItemContent(ITEM_ID)).thenReturn(null)
                                         .thenThrow(new RepositoryException("The workspace is not available"));

    assertEquals("recycleBin.item.notFound",
                 assertThrows(ObjectNotFoundException.class,
                              () -> service.getItemContent(ITEM_ID, "john")).getMessage());
    assertThrows(IllegalStateException.class, () -> service.getItemContent(ITEM_ID, "john"));
  }

  /**
   * A deleted document is restored for who deleted it, or for who holds the
   * bin of its drive.
   */
  @Test
  void aDeletedDocumentIsRestoredForWhoDeletedItOrHoldsItsBinWhereTheyCanAddContent() throws Exception {
    RecycleBinItem ofSales = item(SALES_ID, 5);
    ofSales.setDeletedBy("john");
    RecycleBinItem ofNoDrive = item(null, 4);
    ofNoDrive.setDeletedBy("john");
    // ofSales for john, mary and root, ofNoDrive for john and mary, then nothing for the last
    // call.
    when(storage.getItemOfDocument("document-id")).thenReturn(ofSales, ofSales, ofSales, ofNoDrive, ofNoDrive, null);

    service.undoDelete("document-id", "john");
    // Not the deleter, but a manager of the sales space.
    service.undoDelete("document-id", "mary");
    // Neither the deleter, nor a manager.
    assertThrows(IllegalAccessException.class,
                 () -> service.undoDelete("document-id", "root"));

    // An item of no drive is restored for its deleter only.
    service.undoDelete("document-id", "john");
    assertThrows(IllegalAccessException.class,
                 () -> service.undoDelete("document-id", "mary"));

    assertThrows(ObjectNotFoundException.class,
                 () -> service.undoDelete("document-id", "john"));

    // Three restores go through, none with the administrator flag: john's two and mary's. No count
    // is taken out for the item of no drive.
    verify(storage, times(3)).restoreItem(eq(ITEM_ID), any(), eq(false));
    verify(storage).restoreItem(ITEM_ID, maryAcl, false);
    verify(driveStorage, times(2)).remove(SALES_ID, 5);
    verify(driveStorage, times(2)).remove(anyLong(), anyLong());
  }

  /** The drives are listed, one page and a total, for the administrators only. */
  @Test
  void theDrivesAreListedForTheAdministratorsOfThePlatform() throws Exception {
    List<RecycleBinDrive> drives = List.of(new RecycleBinDrive(JOHN_ID, 10, 2));
    when(driveStorage.getDrives(20, 10)).thenReturn(drives);
    when(driveStorage.countDrives()).thenReturn(21L);

    assertSame(drives, service.getDrives(20, 10, "root"));
    assertEquals(21L, service.countDrives("root"));

    assertThrows(IllegalAccessException.class,
                 () -> service.getDrives(0, 10, "mary"));
    assertThrows(IllegalAccessException.class,
                 () -> service.countDrives("mary"));
    // "nobody" has no ACL identity stubbed, so the call is refused.
    assertThrows(IllegalAccessException.class,
                 () -> service.countDrives("nobody"));
  }

  /** A deleted item is counted on the row of its drive. */
  @Test
  void aDeletedItemIsCountedOnTheRowOfItsDrive() {
    // add answering true means a row took the count, so no row is created.
    when(driveStorage.add(JOHN_ID, 5)).thenReturn(true);

    service.itemTrashed(JOHN_ID, 5);

    verify(driveStorage).add(JOHN_ID, 5);
    verify(driveStorage, never()).create(anyLong(), anyLong());
  }

  /**
   * The first item of a drive creates its row; when another one created it
   * meanwhile, the item is counted on that row.
   */
  @Test
  void theFirstItemOfADriveCreatesItsRowAndIsCountedOnTheRowAnotherOneCreatedMeanwhile() {
    // No row yet: the first item creates it.
    when(driveStorage.add(JOHN_ID, 5)).thenReturn(false);
    service.itemTrashed(JOHN_ID, 5);
    var order = inOrder(driveStorage);
    order.verify(driveStorage).add(JOHN_ID, 5);
    order.verify(driveStorage).create(JOHN_ID, 5);
    order.verifyNoMoreInteractions();

    // Another one created the row meanwhile: the item is counted on it.
    when(driveStorage.add(SALES_ID, 3)).thenReturn(false, true);
    doThrow(new IllegalStateException("The row exists")).when(driveStorage).create(SALES_ID, 3);
    service.itemTrashed(SALES_ID, 3);
    verify(driveStorage, times(2)).add(SALES_ID, 3);

    // A creation that fails while no row exists is thrown.
    IllegalStateException failure = new IllegalStateException("The database refuses the statement");
    // Here add finds no row both times, so the failed creation is the real failure and is thrown.
    when(driveStorage.add(8, 1)).thenReturn(false, false);
    doThrow(failure).when(driveStorage).create(8, 1);
    assertSame(failure,
               assertThrows(IllegalStateException.class,
                            () -> service.itemTrashed(8, 1)));
  }

  /**
   * The period is read by anyone and set by an administrator of the platform
   * only.
   */
  @Test
  void thePeriodIsReadByAnyoneAndSetByAnAdministratorOfThePlatformOnly() throws Exception {
    when(retentionSetting.get()).thenReturn(45L);

    assertEquals(45L, service.getRetentionDays());
    assertThrows(IllegalAccessException.class,
                 () -> service.setRetentionDays(10, "john"));
    assertThrows(IllegalAccessException.class,
                 () -> service.setRetentionDays(10, "mary"));
    assertThrows(IllegalAccessException.class,
                 () -> service.setRetentionDays(10, " "));
    assertThrows(IllegalAccessException.class,
                 () -> service.setRetentionDays(10, "__anonim"));
    // Refused callers never reach the stored period, and no purge is handed.
    verify(retentionSetting, never()).set(anyLong());
    assertTrue(handedRuns.isEmpty());

    // Setting the period does not depend on the administrators' access to the
    // drives.
    service(false).setRetentionDays(60, "root");

    verify(retentionSetting).set(60);
  }

  /** A period the bounds refuse is told, and starts no purge. */
  @Test
  void aPeriodTheBoundsRefuseIsToldAndStartsNoPurge() {
    IllegalArgumentException refusal = new IllegalArgumentException("recycleBin.retention.invalid");
    // The bounds live in the setting; the service passes its refusal on unchanged.
    doThrow(refusal).when(retentionSetting).set(0);

    assertSame(refusal, assertThrows(IllegalArgumentException.class,
                                     () -> service.setRetentionDays(0, "root")));
    assertTrue(handedRuns.isEmpty());
  }

  /**
   * Only a shorter period starts a purge for the administrator, and only once
   * it is stored.
   */
  @Test
  void onlyAShorterPeriodStartsAPurgeForTheAdministratorOnceItIsStored() throws Exception {
    // The default period is 30 days, so 30 (equal) and 31 (longer) start no purge, while 29 below
    // does.
    service.setRetentionDays(30, "root");
    service.setRetentionDays(31, "root");
    assertTrue(handedRuns.isEmpty());

    // No purge is handed over before the period is stored.
    doAnswer(invocation -> {
      assertTrue(handedRuns.isEmpty());
      return null;
    }).when(retentionSetting).set(29);

    service.setRetentionDays(29, "root");

    verify(retentionSetting).set(29);
    assertEquals(1, handedRuns.size());
    when(storage.getIdsDeletedBefore(any())).thenReturn(List.of());

    runHanded();

    // A purge asked for gives no item its facts.
    assertEquals(0, toldTo(rootAcl, 1).getNumberOfItems());
    verify(trashStorage, never()).normalizeRecycleBinItems();
  }

  /**
   * The daily run gives the items of the trash their facts, counts the bins
   * again, then removes the items older than the period and counts them out
   * of their drive.
   */
  @Test
  void theDailyRunGivesTheirFactsToTheItemsCountsTheBinsAgainThenRemovesWhatIsDue() throws Exception {
    List<RecycleBinDrive> totals = List.of(new RecycleBinDrive(JOHN_ID, 15, 2));
    when(storage.getDriveTotals()).thenReturn(totals);
    when(storage.getIdsDeletedBefore(any())).thenReturn(List.of("old", "recent"));
    when(storage.getRemovableItem("old")).thenReturn(deleted("old", JOHN_ID, 5, 31));
    when(storage.getRemovableItem("recent")).thenReturn(deleted("recent", JOHN_ID, 9, 29));
    when(storage.removeItem("old")).thenReturn(List.of());

    service.purgeExpired();

    // The run is only handed over: nothing is done yet.
    verifyNoInteractions(trashStorage, storage, driveStorage);

    // The expiry date is the 30 days period before the run.
    Instant before = Instant.now();
    runHanded();
    Instant after = Instant.now();
    var order = inOrder(trashStorage, storage, driveStorage);
    order.verify(trashStorage).normalizeRecycleBinItems();
    order.verify(storage).getDriveTotals();
    order.verify(driveStorage).replaceAll(totals);
    ArgumentCaptor<Instant> expiry = ArgumentCaptor.forClass(Instant.class);
    order.verify(storage).getIdsDeletedBefore(expiry.capture());
    order.verify(storage).removeItem("old");
    order.verify(driveStorage).remove(JOHN_ID, 5);
    // The expiry date is read between these two instants, minus 30 days.
    assertFalse(expiry.getValue().isBefore(before.minus(Duration.ofDays(30))));
    assertFalse(expiry.getValue().isAfter(after.minus(Duration.ofDays(30))));
    // "recent" is within the period: it stays.
    verify(storage, never()).removeItem("recent");
    verify(driveStorage, never()).remove(JOHN_ID, 9);
    // The daily run tells no one.
    verifyNoInteractions(listenerService);
  }

  /**
   * Each item is read again at its turn and judged with the period as it is
   * then; an item gone or without a date is kept.
   */
  @Test
  void anItemIsReadAgainAtItsTurnWithThePeriodAsItIsThen() throws Exception {
    when(storage.getIdsDeletedBefore(any())).thenReturn(List.of("kept", "gone", "undated", "due"));
    // Successive reads of the period give 10, then 60, then 10 for every later read. So "kept", 20
    // days old, is judged against 60 and stays, while "due", also 20 days old, is judged against
    // 10 and goes. The date given to the query alone decides nothing.
    when(retentionSetting.get()).thenReturn(10L, 60L, 10L);
    when(storage.getRemovableItem("kept")).thenReturn(deleted("kept", JOHN_ID, 5, 20));
    when(storage.getRemovableItem("gone")).thenReturn(null);
    RecycleBinItem undated = deleted("undated", JOHN_ID, 5, 20);
    undated.setDeletedDate(null);
    when(storage.getRemovableItem("undated")).thenReturn(undated);
    when(storage.getRemovableItem("due")).thenReturn(deleted("due", JOHN_ID, 5, 20));
    when(storage.removeItem("due")).thenReturn(List.of());

    service.purgeExpired("root");
    runHanded();

    verify(storage, never()).removeItem("kept");
    verify(storage, never()).removeItem("gone");
    verify(storage, never()).removeItem("undated");
    verify(storage).removeItem("due");
    verify(driveStorage, times(1)).remove(anyLong(), anyLong());
    assertEquals(1, toldTo(rootAcl, 1).getNumberOfItems());
  }

  /**
   * A purge asked for neither normalizes the trash nor recounts the bins,
   * skips the items it cannot remove, and tells its requester once how many
   * items left the bins.
   */
  @Test
  void aPurgeAskedForLeavesTheCountsAsTheyAreAndTellsItsRequesterWhatLeftTheBins() throws Exception {
    // Each id covers one case. "a" is removed and takes "link" with it; "orphan" has no drive;
    // "removed" and "changed" go meanwhile; "broken" fails to be removed; "lost" cannot be read;
    // "last" is removed plainly.
    when(storage.getIdsDeletedBefore(any()))
                                            .thenReturn(List.of("a",
                                                                "link",
                                                                "orphan",
                                                                "removed",
                                                                "changed",
                                                                "broken",
                                                                "lost",
                                                                "last"));
    for (String id : List.of("a", "removed", "changed", "broken", "last")) {
      when(storage.getRemovableItem(id)).thenReturn(deleted(id, JOHN_ID, 5, 40));
    }
    when(storage.getRemovableItem("orphan")).thenReturn(deleted("orphan", null, 0, 40));
    when(storage.getRemovableItem("lost")).thenThrow(new RepositoryException("The node cannot be read"));
    // "link" leaves with "a": at its turn it is found no more.
    Set<String> gone = new HashSet<>();
    // "link" is found until "a" is removed, and then no more, as an item that left with another.
    when(storage.getRemovableItem("link")).thenAnswer(invocation -> gone.contains("link") ? null
                                                                                          : deleted("link",
                                                                                                    SALES_ID,
                                                                                                    7,
                                                                                                    40));
    when(storage.removeItem("a")).thenAnswer(invocation -> {
      gone.add("link");
      return List.of(deleted("link", SALES_ID, 7, 40));
    });
    when(storage.removeItem("orphan")).thenReturn(List.of());
    when(storage.removeItem("removed")).thenThrow(new PathNotFoundException("Removed meanwhile"));
    when(storage.removeItem("changed")).thenThrow(new InvalidItemStateException("Changed meanwhile"));
    when(storage.removeItem("broken")).thenThrow(new IllegalStateException("The workspace is not available"));
    when(storage.removeItem("last")).thenReturn(List.of());

    service.purgeExpired("root");
    runHanded();

    // A purge asked for neither normalizes the trash nor recounts the bins.
    verifyNoInteractions(trashStorage);
    verify(storage, never()).getDriveTotals();
    verify(driveStorage, never()).replaceAll(any());

    verify(storage).removeItem("orphan");
    verify(storage).removeItem("last");
    // "link" left with "a" and is not removed again.
    verify(storage).getRemovableItem("link");
    verify(storage, never()).removeItem("link");
    // "a" and "last" are counted out of john's drive, "link" out of the sales
    // one; the orphan has no drive.
    verify(driveStorage, times(2)).remove(JOHN_ID, 5);
    verify(driveStorage).remove(SALES_ID, 7);
    // Three counts out: "a" and "last" from john's drive, and "link" from the list "a" returned.
    // The orphan is removed without one.
    verify(driveStorage, times(3)).remove(anyLong(), anyLong());

    // The requester is told once, with the number of items removed.
    ActionData told = toldTo(rootAcl, 1);
    assertEquals("recycle-bin-purge", told.getActionId());
    assertEquals("PERMANENTLY_DELETE", told.getActionType());
    assertEquals("DONE_SUCCESSFULLY", told.getStatus());
    assertEquals(3, told.getNumberOfItems());
    assertEquals("root", told.getUserName());
    assertSame(rootAcl, told.getIdentity());
  }

  /**
   * What is asked while a run goes on is served by the same run in a further
   * round; the trash is normalized once per run asked by the daily job.
   */
  @Test
  void aRunGoingOnServesWhatIsAskedMeanwhileInAFurtherRound() throws Exception {
    // While the first round is in its query, mary asks for a purge and the daily job runs. Both
    // wait for a second round of the same run, whose query finds nothing.
    when(storage.getIdsDeletedBefore(any())).thenAnswer(invocation -> {
      service.purgeExpired("mary");
      service.purgeExpired();
      return List.of();
    }).thenReturn(List.of());

    service.purgeExpired("root");
    service.purgeExpired("root");
    assertEquals(1, handedRuns.size());

    runHanded();

    // Two rounds in one run, each requester told once.
    verify(storage, times(2)).getIdsDeletedBefore(any());
    // Only the second round includes the daily run, so the trash is normalized once, not once per
    // round.
    verify(trashStorage, times(1)).normalizeRecycleBinItems();
    toldTo(rootAcl, 1);
    toldTo(maryAcl, 1);

    // Once the run is over, a new one is handed over.
    service.purgeExpired();
    assertEquals(1, handedRuns.size());
    runHanded();
    verify(trashStorage, times(2)).normalizeRecycleBinItems();
    // Root and mary are each told once, and the daily run tells no one; that makes two broadcasts
    // over the whole test.
    verify(listenerService, times(2)).broadcast(anyString(), any(), any());
  }

  /**
   * The daily run and the purges asked for before a round starts are all
   * served by that round, and each requester is told once.
   */
  @Test
  void theDailyRunAndThePurgesAskedForBeforeARoundStartsAreServedByThatRound() throws Exception {
    when(storage.getIdsDeletedBefore(any())).thenReturn(List.of());

    // All four calls come before the run starts, mary's twice. One round serves them all: one
    // query, one normalization for the daily run, and one message for each requester.
    service.purgeExpired("root");
    service.purgeExpired("mary");
    service.purgeExpired();
    service.purgeExpired("mary");

    // A single run is handed over.
    assertEquals(1, handedRuns.size());
    runHanded();

    verify(storage, times(1)).getIdsDeletedBefore(any());
    verify(trashStorage, times(1)).normalizeRecycleBinItems();
    toldTo(rootAcl, 1);
    toldTo(maryAcl, 1);
  }

  /**
   * A round that fails tells its requesters it failed, and the next call
   * starts a new run.
   */
  @Test
  void aRoundThatFailsTellsItsRequestersAndTheNextCallRunsAgain() throws Exception {
    // The first query fails, and any later one finds nothing.
    when(storage.getIdsDeletedBefore(any())).thenThrow(new RepositoryException("The index is not available"))
                                            .thenReturn(List.of());

    service.purgeExpired("root");
    runHanded();

    ActionData told = toldTo(rootAcl, 1);
    assertEquals("FAILED", told.getStatus());
    // A failed round tells each requester, with no item counted.
    assertEquals(0, told.getNumberOfItems());

    service.purgeExpired("mary");
    // After the failure the service is free, and a new run is handed.
    assertEquals(1, handedRuns.size());
    runHanded();
    assertEquals("DONE_SUCCESSFULLY", toldTo(maryAcl, 1).getStatus());
  }

  /**
   * A step of the daily run that fails holds neither the other step nor the
   * removal.
   */
  @Test
  void aStepOfTheDailyRunThatFailsDoesNotHoldTheOtherStepNorTheRemoval() throws Exception {
    // Every write of the totals fails. The first normalization answers 0, and every later one
    // throws.
    doThrow(new IllegalStateException("The database is not available")).when(driveStorage).replaceAll(any());
    when(trashStorage.normalizeRecycleBinItems()).thenReturn(0)
                                                 .thenThrow(new RepositoryException("The trash cannot be read"));

    // The totals cannot be written...
    service.purgeExpired();
    // Both calls fall in one round, which includes the daily run: it normalizes, fails to write
    // the totals, and still removes what is due.
    service.purgeExpired("root");
    runHanded();

    // ...and then the trash cannot be normalized either.
    service.purgeExpired();
    runHanded();

    verify(trashStorage, times(2)).normalizeRecycleBinItems();
    verify(storage, times(2)).getDriveTotals();
    verify(storage, times(2)).getIdsDeletedBefore(any());
    // Root's purge is reported as done although a daily step failed: a failing step does not fail
    // the purge.
    assertEquals("DONE_SUCCESSFULLY", toldTo(rootAcl, 1).getStatus());
  }

  /** The items of the trash are given their facts on their own. */
  @Test
  void theItemsOfTheTrashAreGivenTheirFactsOnTheirOwn() throws Exception {
    when(trashStorage.normalizeRecycleBinItems()).thenReturn(4);

    // Normalizing alone touches neither the items nor the drive totals.
    assertEquals(4, service.normalizeItems());
    verifyNoInteractions(storage, driveStorage);
  }

  /** A trash that cannot be read to give its items their facts is a failure. */
  @Test
  void aTrashThatCannotBeReadToGiveItsItemsTheirFactsIsAFailure() throws Exception {
    RepositoryException failure = new RepositoryException("The trash cannot be read");
    when(trashStorage.normalizeRecycleBinItems()).thenThrow(failure);

    IllegalStateException thrown = assertThrows(IllegalStateException.class,
                                                () -> service.normalizeItems());
    assertSame(failure, thrown.getCause());
  }

  /** The bins are counted again from the trash, on their own. */
  @Test
  void theBinsAreCountedAgainFromTheTrashOnTheirOwn() throws Exception {
    List<RecycleBinDrive> totals = List.of(new RecycleBinDrive(JOHN_ID, 15, 2));
    when(storage.getDriveTotals()).thenReturn(totals);

    service.recountDrives();

    verify(driveStorage).replaceAll(totals);
    verifyNoInteractions(trashStorage);
  }

  /** A trash that cannot be read to count the bins changes no total. */
  @Test
  void aTrashThatCannotBeReadToCountTheBinsChangesNoTotal() throws Exception {
    RepositoryException failure = new RepositoryException("The trash cannot be read");
    when(storage.getDriveTotals()).thenThrow(failure);

    IllegalStateException thrown = assertThrows(IllegalStateException.class,
                                                () -> service.recountDrives());
    assertSame(failure, thrown.getCause());
    // If the trash cannot be read, no total is replaced with a partial one.
    verify(driveStorage, never()).replaceAll(any());
  }

  /** Totals that cannot be written are a failure. */
  @Test
  void totalsThatCannotBeWrittenAreAFailure() throws Exception {
    List<RecycleBinDrive> totals = List.of(new RecycleBinDrive(JOHN_ID, 15, 2));
    when(storage.getDriveTotals()).thenReturn(totals);
    IllegalStateException failure = new IllegalStateException("The database is not available");
    doThrow(failure).when(driveStorage).replaceAll(totals);

    assertSame(failure, assertThrows(IllegalStateException.class,
                                     () -> service.recountDrives()));
  }

  /**
   * The normalization, the recount and each item of a run are each run in a
   * request of their own.
   */
  @Test
  void eachStepOfARunAndEachItemHasARequestOfItsOwn() throws Exception {
    List<String> seen = new ArrayList<>();
    // The executor runs at once, and the last argument wraps each step. Its begin and end marks
    // show which calls share a wrapped step.
    RecycleBinServiceImpl scoped =
                                 new RecycleBinServiceImpl(storage,
                                                           driveStorage,
                                                           trashStorage,
                                                           jcrDeleteFileStorage,
                                                           retentionSetting,
                                                           identityManager,
                                                           spaceService,
                                                           userAcl,
                                                           listenerService,
                                                           true,
                                                           Runnable::run,
                                                           step -> {
                                                             seen.add("begin");
                                                             step.run();
                                                             seen.add("end");
                                                           });
    when(trashStorage.normalizeRecycleBinItems()).thenAnswer(invocation -> {
      seen.add("normalize");
      return 0;
    });
    when(storage.getDriveTotals()).thenAnswer(invocation -> {
      seen.add("count");
      return List.of();
    });
    when(storage.getIdsDeletedBefore(any())).thenReturn(List.of("a", "b"));
    // No item is found at its turn, so no removal runs and only the reads are marked.
    when(storage.getRemovableItem(anyString())).thenAnswer(invocation -> {
      seen.add(invocation.getArgument(0));
      return null;
    });

    scoped.purgeExpired();

    assertEquals(List.of("begin",
                         "normalize",
                         "end",
                         "begin",
                         "count",
                         "end",
                         "begin",
                         "a",
                         "end",
                         "begin",
                         "b",
                         "end"),
                 seen);
  }

  /** An item someone else just removed or restored is not found. */
  @Test
  void anItemSomeoneElseJustRemovedOrRestoredIsNotFound() throws Exception {
    when(storage.getItem(ITEM_ID)).thenReturn(item(JOHN_ID, 5));
    when(storage.removeItem(ITEM_ID)).thenThrow(new InvalidItemStateException("Changed meanwhile"));
    when(storage.restoreItem(ITEM_ID, johnAcl, false)).thenThrow(new InvalidItemStateException("Changed meanwhile"),
                                                                 new PathNotFoundException("Gone meanwhile"));

    assertEquals("recycleBin.item.notFound",
                 assertThrows(ObjectNotFoundException.class,
                              () -> service.deleteItem(ITEM_ID, RecycleBinScope.user(), "john")).getMessage());
    assertEquals("recycleBin.item.notFound",
                 assertThrows(ObjectNotFoundException.class,
                              () -> service.restoreItem(ITEM_ID, RecycleBinScope.user(), "john")).getMessage());
    assertEquals("recycleBin.item.notFound",
                 assertThrows(ObjectNotFoundException.class,
                              () -> service.restoreItem(ITEM_ID, RecycleBinScope.user(), "john")).getMessage());
    verifyNoInteractions(driveStorage);
  }

  /** A run that breaks off or is not taken lets the next one start. */
  @Test
  void aRunThatBreaksOffOrIsNotTakenLetsTheNextOneStart() throws Exception {
    // An Error, not an Exception, escapes the run. The service must still mark the run over, or no
    // later purge would be handed.
    when(storage.getIdsDeletedBefore(any())).thenThrow(new StackOverflowError("The run breaks off"))
                                            .thenReturn(List.of());
    service.purgeExpired("root");
    Runnable run = handedRuns.remove(0);
    assertThrows(StackOverflowError.class, run::run);

    // After the run broke off, a new one is handed over.
    service.purgeExpired("root");
    assertEquals(1, handedRuns.size());
    runHanded();
    // This counts every broadcast to root in the test, the broken run's included, so the broken
    // run told no one.
    toldTo(rootAcl, 1);

    // An executor that refuses the run makes the call throw.
    List<Runnable> taken = new ArrayList<>();
    // A one-cell array lets the executor lambda read a flag the test changes later.
    boolean[] refusing = { true };
    RecycleBinServiceImpl stopping = new RecycleBinServiceImpl(storage,
                                                               driveStorage,
                                                               trashStorage,
                                                               jcrDeleteFileStorage,
                                                               retentionSetting,
                                                               identityManager,
                                                               spaceService,
                                                               userAcl,
                                                               listenerService,
                                                               true,
                                                               task -> {
                                                                 if (refusing[0])
                                                                   throw new RejectedExecutionException("The executor is stopping");
                                                                 taken.add(task);
                                                               });
    // The refusal of the executor reaches the caller, and the service must not stay marked as
    // running, as the next call shows.
    assertThrows(RejectedExecutionException.class, stopping::purgeExpired);

    // Once the executor takes runs again, the next call is handed over.
    refusing[0] = false;
    stopping.purgeExpired();
    assertEquals(1, taken.size());
  }

  /**
   * A requester who cannot be told keeps neither the others from being told
   * nor the next run from starting.
   */
  @Test
  void aRequesterWhoCannotBeToldDoesNotKeepTheOthersFromIt() throws Exception {
    when(storage.getIdsDeletedBefore(any())).thenReturn(List.of());
    // Only the broadcast to root fails; the broadcast to mary and the end of the run must not
    // depend on it.
    doThrow(new IllegalStateException("The channel is closed")).when(listenerService).broadcast(anyString(),
                                                                                               same(rootAcl),
                                                                                               any());

    service.purgeExpired("root");
    service.purgeExpired("mary");

    runHanded();

    toldTo(maryAcl, 1);
    // The run is over: the next one is handed over.
    service.purgeExpired();
    assertEquals(1, handedRuns.size());
  }

  /** A purge is asked for someone. */
  @Test
  void aPurgeIsAskedForSomeone() {
    assertThrows(IllegalArgumentException.class,
                 () -> service.purgeExpired(null));
    assertThrows(IllegalArgumentException.class,
                 () -> service.purgeExpired(" "));
    assertTrue(handedRuns.isEmpty());
  }

  /**
   * The data, ids and per-item action of the single bulk action started.
   */
  private record Started(ActionData data, List<String> itemIds, BulkItemAction action) {}

  private Started started() {
    ArgumentCaptor<ActionData> data = ArgumentCaptor.forClass(ActionData.class);
    // The raw List class needs an unchecked conversion to fit the generic captor.
    ArgumentCaptor<List<String>> itemIds = ArgumentCaptor.forClass(List.class);
    ArgumentCaptor<BulkItemAction> action = ArgumentCaptor.forClass(BulkItemAction.class);
    // verify with no count means the bulk action was started exactly once.
    verify(jcrDeleteFileStorage).executeBulkAction(data.capture(), itemIds.capture(), action.capture());
    return new Started(data.getValue(), itemIds.getValue(), action.getValue());
  }

  /**
   * Several items are restored as a bulk action of the caller, each at its
   * turn: an item gone, of another bin or unreadable is skipped, and a
   * refusal of the target is thrown.
   */
  @Test
  void severalItemsAreRestoredAsABulkActionOfTheCallerEachAtItsTurn() throws Exception {
    service.restoreItems("12", List.of(ITEM_ID, "gone", "foreign"), RecycleBinScope.user(), "john");
    Started started = started();
    assertEquals("12", started.data().getActionId());
    assertEquals("RESTORE", started.data().getActionType());
    assertSame(johnAcl, started.data().getIdentity());
    assertEquals("john", started.data().getUserName());
    // The number of items is the number of ids given, whatever their turns will skip.
    assertEquals(3, started.data().getNumberOfItems());
    assertEquals(List.of(ITEM_ID, "gone", "foreign"), started.itemIds());
    // Nothing is read before an item's turn.
    verifyNoInteractions(storage, driveStorage);

    when(storage.getItem(ITEM_ID)).thenReturn(item(JOHN_ID, 5));
    // apply answers true for an item acted on and false for one skipped.
    assertTrue(started.action().apply(ITEM_ID));
    verify(storage).restoreItem(ITEM_ID, johnAcl, false);
    verify(driveStorage).remove(JOHN_ID, 5);

    // An item gone is skipped.
    assertFalse(started.action().apply("gone"));
    // An item of another bin is skipped.
    when(storage.getItem("foreign")).thenReturn(item(SALES_ID, 1));
    assertFalse(started.action().apply("foreign"));
    // An item that cannot be read is skipped.
    when(storage.getItem("unreadable")).thenThrow(new RepositoryException("The trash cannot be read"));
    assertFalse(started.action().apply("unreadable"));

    verify(storage, times(1)).restoreItem(any(), any(), anyBoolean());

    // An item changed meanwhile is skipped...
    doThrow(new InvalidItemStateException("Changed meanwhile")).when(storage)
                                                               .restoreItem(ITEM_ID, johnAcl, false);
    // An item changed meanwhile is skipped, but a refused target stops the action and is thrown.
    assertFalse(started.action().apply(ITEM_ID));

    // ...while a refused target is thrown.
    doThrow(new IllegalAccessException("recycleBin.restore.targetForbidden")).when(storage)
                                                                              .restoreItem(ITEM_ID, johnAcl, false);
    assertEquals("recycleBin.restore.targetForbidden",
                 assertThrows(IllegalAccessException.class, () -> started.action().apply(ITEM_ID)).getMessage());
    verify(driveStorage, times(1)).remove(anyLong(), anyLong());
  }

  /**
   * The shortcuts of a restore come back after the other items, while a
   * removal keeps the order it is given.
   */
  @Test
  void theShortcutsOfARestoreComeBackAfterTheDocumentsRestoredWithThem() throws Exception {
    // Ordering a restore reads each item: shortcuts move to the end, and the others keep their
    // relative order, unreadable and missing ones included.
    service.restoreItems("17", List.of("shortcut", ITEM_ID, "unreadable", "gone"), RecycleBinScope.user(), "john");
    BulkItemAction action = started().action();

    RecycleBinItem shortcut = item(JOHN_ID, 0);
    shortcut.setShortcut(true);
    when(storage.getItem("shortcut")).thenReturn(shortcut);
    when(storage.getItem(ITEM_ID)).thenReturn(item(JOHN_ID, 5));
    when(storage.getItem("unreadable")).thenThrow(new RepositoryException("The trash cannot be read"));

    // The shortcut goes last.
    assertEquals(List.of(ITEM_ID, "unreadable", "gone", "shortcut"),
                 action.order(List.of("shortcut", ITEM_ID, "unreadable", "gone")));

    service.deleteItems("18", List.of("shortcut", ITEM_ID), RecycleBinScope.user(), "john");
    ArgumentCaptor<BulkItemAction> removal = ArgumentCaptor.forClass(BulkItemAction.class);
    // This is the second bulk action of this test, so two calls are verified and the last one is
    // kept.
    verify(jcrDeleteFileStorage, times(2)).executeBulkAction(any(), any(), removal.capture());
    // A removal keeps the order it is given.
    assertEquals(List.of("shortcut", ITEM_ID),
                 removal.getValue().order(List.of("shortcut", ITEM_ID)));
  }

  /**
   * Several items are removed for good as a bulk action; what already left,
   * belongs to another bin or cannot be read is left out.
   */
  @Test
  void severalItemsAreRemovedForGoodAsABulkActionAndWhatAlreadyLeftIsLeftOut() throws Exception {
    service.deleteItems("13", List.of(ITEM_ID, "gone"), RecycleBinScope.user(), "john");
    Started started = started();
    assertEquals("13", started.data().getActionId());
    assertEquals("PERMANENTLY_DELETE", started.data().getActionType());
    assertSame(johnAcl, started.data().getIdentity());
    assertEquals(2, started.data().getNumberOfItems());
    verifyNoInteractions(storage, driveStorage);

    when(storage.getItem(ITEM_ID)).thenReturn(item(JOHN_ID, 5));
    // The first removal succeeds, and the second finds the node gone.
    when(storage.removeItem(ITEM_ID)).thenReturn(List.of()).thenThrow(new PathNotFoundException("Removed with another item"));
    assertTrue(started.action().apply(ITEM_ID));
    verify(driveStorage).remove(JOHN_ID, 5);

    // Removed meanwhile with another item: left out.
    assertFalse(started.action().apply(ITEM_ID));

    // An item gone is left out.
    assertFalse(started.action().apply("gone"));
    // An item of another bin is left out.
    when(storage.getItem("foreign")).thenReturn(item(SALES_ID, 1));
    assertFalse(started.action().apply("foreign"));
    // An item that cannot be read is left out.
    when(storage.getItem("unreadable")).thenThrow(new IllegalStateException("The trash cannot be read"));
    assertFalse(started.action().apply("unreadable"));
    verify(storage, never()).removeItem("foreign");
    verify(storage, never()).removeItem("unreadable");
    verify(driveStorage, times(1)).remove(anyLong(), anyLong());
    verify(storage, never()).restoreItem(any(), any(), anyBoolean());
  }

  /**
   * The turn of an item that left with an earlier one is left out, and the
   * item is counted out with the earlier one.
   */
  @Test
  void theTurnOfAnItemThatLeftWithAnEarlierOneIsLeftOut() throws Exception {
    // A small bin in a map: removing "document" also takes "shortcut" and answers it, and removing
    // an absent id throws PathNotFoundException.
    Map<String, RecycleBinItem> bin = new HashMap<>();
    bin.put("document", deleted("document", JOHN_ID, 5, 1));
    bin.put("shortcut", deleted("shortcut", JOHN_ID, 1, 1));
    when(storage.getItem(anyString())).thenAnswer(invocation -> bin.get(invocation.getArgument(0)));
    when(storage.removeItem(anyString())).thenAnswer(invocation -> {
      if (bin.remove(invocation.getArgument(0)) == null) {
        throw new PathNotFoundException("Removed with another item");
      }
      // The shortcut leaves with the document.
      RecycleBinItem with = bin.remove("shortcut");
      return with == null ? List.of() : List.of(with);
    });

    service.deleteItems("15", List.of("document", "shortcut"), RecycleBinScope.user(), "john");
    Started started = started();

    assertTrue(started.action().apply("document"));
    // Already left with its document, the shortcut is not removed again.
    assertFalse(started.action().apply("shortcut"));
    // The shortcut's turn finds no item and removes nothing, but it was still counted out with the
    // document.
    verify(storage, times(1)).removeItem(anyString());
    verify(driveStorage).remove(JOHN_ID, 5);
    verify(driveStorage).remove(JOHN_ID, 1);
  }

  /** A caller who no longer holds the bin is refused at each turn. */
  @Test
  void aCallerWhoNoLongerHoldsTheBinIsRefusedAtEachTurn() throws Exception {
    service.deleteItems("14", List.of(ITEM_ID), RecycleBinScope.space(SALES_SPACE), "mary");
    Started started = started();

    // Mary loses her roles after the action starts; each turn checks again before any read.
    when(spaceService.isManager(any(Space.class), eq("mary"))).thenReturn(false);
    when(spaceService.isPublisher(any(Space.class), eq("mary"))).thenReturn(false);

    assertThrows(IllegalAccessException.class, () -> started.action().apply(ITEM_ID));
    verifyNoInteractions(storage);
  }

  /**
   * A bulk action is started only by who holds the bin, for items named and
   * under an action id; anything else is refused before any action starts.
   */
  @Test
  void aBulkActionIsStartedOnlyByWhoHoldsTheBinForItemsNamedAndUnderAnId() throws Exception {
    List<String> ids = List.of(ITEM_ID);
    RecycleBinScope salesBin = RecycleBinScope.space(SALES_SPACE);
    // Neither a manager nor a publisher of the space.
    assertThrows(IllegalAccessException.class,
                 () -> service.restoreItems("1", ids, salesBin, "john"));
    assertThrows(IllegalAccessException.class,
                 () -> service.deleteItems("1", ids, salesBin, "john"));
    assertThrows(IllegalAccessException.class,
                 () -> service.emptyBin("1", salesBin, "john"));
    // Another user's drive is refused.
    assertThrows(IllegalAccessException.class,
                 () -> service.emptyBin("1", RecycleBinScope.drive(JOHN_ID), "mary"));
    // A space that does not exist is not found.
    assertThrows(ObjectNotFoundException.class,
                 () -> service.deleteItems("1", ids, RecycleBinScope.space(99), "john"));
    verifyNoInteractions(storage);

    // No items, or a blank id among them.
    for (List<String> none : Arrays.<List<String>> asList(null, List.of(), List.of(ITEM_ID, " "))) {
      assertEquals("recycleBin.items.mandatory",
                   assertThrows(IllegalArgumentException.class,
                                () -> service.restoreItems("1", none, RecycleBinScope.user(), "john")).getMessage());
      assertEquals("recycleBin.items.mandatory",
                   assertThrows(IllegalArgumentException.class,
                                () -> service.deleteItems("1", none, RecycleBinScope.user(), "john")).getMessage());
    }

    // No action id.
    for (String noId : new String[] { null, " " }) {
      assertEquals("recycleBin.actionId.mandatory",
                   assertThrows(IllegalArgumentException.class,
                                () -> service.restoreItems(noId, ids, RecycleBinScope.user(), "john")).getMessage());
      assertEquals("recycleBin.actionId.mandatory",
                   assertThrows(IllegalArgumentException.class,
                                () -> service.deleteItems(noId, ids, RecycleBinScope.user(), "john")).getMessage());
      assertEquals("recycleBin.actionId.mandatory",
                   assertThrows(IllegalArgumentException.class,
                                () -> service.emptyBin(noId, RecycleBinScope.user(), "john")).getMessage());
    }
    // None of these calls starts a bulk action.
    verifyNoInteractions(jcrDeleteFileStorage);
  }

  /** Who holds the bin is asked again at the turn of each item. */
  @Test
  void whoHoldsTheBinIsAskedAgainAtTheTurnOfEachItem() throws Exception {
    when(storage.getItem(ITEM_ID)).thenReturn(item(SALES_ID, 1));
    service.deleteItems("1", List.of(ITEM_ID), RecycleBinScope.space(SALES_SPACE), "mary");
    Started started = started();

    // No longer a manager: the item is not removed.
    when(spaceService.isManager(sales, "mary")).thenReturn(false);
    assertThrows(IllegalAccessException.class, () -> started.action().apply(ITEM_ID));

    verify(storage, never()).removeItem(any());
  }

  /**
   * Emptying a bin reads all its items when asked, and removes them for good
   * each at its turn.
   */
  @Test
  void emptyingABinRemovesForGoodTheItemsItHoldsWhenAsked() throws Exception {
    RecycleBinItem first = item(SALES_ID, 5);
    first.setId("a");
    RecycleBinItem second = item(SALES_ID, 7);
    second.setId("b");
    // The bin holds "a" (5) and "b" (7) of the sales drive.
    when(storage.getItems(any())).thenReturn(List.of(first, second));

    // All the items of the bin are read, without a query nor a page.
    service.emptyBin("14", RecycleBinScope.space(SALES_SPACE), "mary");
    ArgumentCaptor<RecycleBinFilter> filter = ArgumentCaptor.forClass(RecycleBinFilter.class);
    verify(storage).getItems(filter.capture());
    // Emptying reads the whole bin: the sales owner, no query, and 0 for offset and limit.
    assertEquals(SALES_ID, filter.getValue().getOwnerId());
    assertNull(filter.getValue().getQuery());
    assertEquals(0, filter.getValue().getOffset());
    assertEquals(0, filter.getValue().getLimit());

    Started started = started();
    assertEquals("14", started.data().getActionId());
    assertEquals("PERMANENTLY_DELETE", started.data().getActionType());
    assertSame(maryAcl, started.data().getIdentity());
    assertEquals("mary", started.data().getUserName());
    assertEquals(2, started.data().getNumberOfItems());
    assertEquals(List.of("a", "b"), started.itemIds());
    verify(storage, never()).removeItem(any());

    when(storage.getItem("a")).thenReturn(first);
    // Removing "a" also takes "b", so both are counted out at "a"'s turn.
    when(storage.removeItem("a")).thenReturn(List.of(second));
    assertTrue(started.action().apply("a"));
    verify(driveStorage).remove(SALES_ID, 5);
    // "b" left with "a": its turn is left out.
    verify(driveStorage).remove(SALES_ID, 7);
    // getItem("b") is not stubbed, so "b"'s turn finds nothing and is skipped.
    assertFalse(started.action().apply("b"));
  }

  /**
   * A bin that cannot be read is not emptied, and an empty one still starts
   * an action that reports its end.
   */
  @Test
  void aBinThatCannotBeReadIsNotEmptiedAndAnEmptyOneStillReportsItsEnd() throws Exception {
    when(storage.getItems(any())).thenThrow(new RepositoryException("The index is not available"))
                                 .thenReturn(List.of());

    // A bin that cannot be read is a failure, not an empty bin.
    assertThrows(IllegalStateException.class,
                 () -> service.emptyBin("15", RecycleBinScope.user(), "john"));
    verifyNoInteractions(jcrDeleteFileStorage);

    service.emptyBin("15", RecycleBinScope.user(), "john");
    Started started = started();
    assertEquals(0, started.data().getNumberOfItems());
    assertTrue(started.itemIds().isEmpty());
  }

  /**
   * An administrator acts in bulk on the bin of a drive only while the
   * platform lets them, and as themselves.
   */
  @Test
  void anAdministratorActsInBulkOnTheBinOfADriveOnlyWhileThePlatformLetsThem() throws Exception {
    List<String> ids = List.of(ITEM_ID);
    RecycleBinScope johnDrive = RecycleBinScope.drive(JOHN_ID);
    // The administrators' access is closed.
    assertThrows(IllegalAccessException.class,
                 () -> service(false).restoreItems("1", ids, johnDrive, "root"));
    verifyNoInteractions(jcrDeleteFileStorage);
    // The administrators' access is open.
    service.restoreItems("16", ids, johnDrive, "root");

    Started started = started();
    assertSame(rootAcl, started.data().getIdentity());
    when(storage.getItem(ITEM_ID)).thenReturn(item(JOHN_ID, 5));
    assertTrue(started.action().apply(ITEM_ID));
    // The administrator restores as root, with the administrator flag set.
    verify(storage).restoreItem(ITEM_ID, rootAcl, true);
  }

  /**
   * Builds the service with its runs handed to handedRuns; this constructor takes no step wrapper.
   */
  private RecycleBinServiceImpl service(boolean administratorAccessEnabled) {
    return new RecycleBinServiceImpl(storage,
                                     driveStorage,
                                     trashStorage,
                                     jcrDeleteFileStorage,
                                     retentionSetting,
                                     identityManager,
                                     spaceService,
                                     userAcl,
                                     listenerService,
                                     administratorAccessEnabled,
                                     handedRuns::add);
  }

  /**
   * Runs the handed runs until none is left, taking the oldest first; a run handed while another
   * one runs is run in the same call.
   */
  private void runHanded() {
    while (!handedRuns.isEmpty()) {
      handedRuns.remove(0).run();
    }
  }

  /** An item deleted the given number of days ago. */
  private static RecycleBinItem deleted(String id, Long ownerId, long size, int daysAgo) {
    RecycleBinItem item = new RecycleBinItem();
    item.setId(id);
    item.setOwnerId(ownerId);
    item.setSize(size);
    item.setDeletedDate(Instant.now().minus(Duration.ofDays(daysAgo)).toEpochMilli());
    return item;
  }

  /**
   * Verifies the bulk action event was broadcast the given number of times
   * to the user, and returns the last data told.
   */
  private ActionData toldTo(Identity user, int times) throws Exception {
    ArgumentCaptor<ActionData> told = ArgumentCaptor.forClass(ActionData.class);
    verify(listenerService, times(times)).broadcast(eq("bulk_actions_document_event"),
                                                    same(user),
                                                    told.capture());
    return told.getValue();
  }

  /**
   * Every item carries ITEM_ID. The owner is a Long so that it can be null, for an item of no
   * drive.
   */
  private static RecycleBinItem item(Long ownerId, long size) {
    RecycleBinItem item = new RecycleBinItem();
    item.setId(ITEM_ID);
    item.setOwnerId(ownerId);
    item.setSize(size);
    return item;
  }

  /**
   * The id is kept as a string, as getIdentity above is looked up.
   */
  private static org.welvelix.social.core.identity.model.Identity identity(String provider, String remoteId, long id) {
    org.welvelix.social.core.identity.model.Identity identity =
                                                                 new org.welvelix.social.core.identity.model.Identity(provider,
                                                                                                                         remoteId);
    identity.setId(String.valueOf(id));
    return identity;
  }

}
