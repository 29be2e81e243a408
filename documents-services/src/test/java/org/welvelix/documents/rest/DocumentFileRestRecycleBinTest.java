package org.welvelix.documents.rest;

import static org.welvelix.documents.model.RecycleBinScope.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import io.meeds.portal.thumbnail.model.FileContent;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.documents.constant.RecycleBinSortField;
import org.welvelix.documents.model.RecycleBinDrive;
import org.welvelix.documents.model.RecycleBinFilter;
import org.welvelix.documents.model.RecycleBinItem;
import org.welvelix.documents.model.RecycleBinScope;
import org.welvelix.documents.rest.model.RecycleBinDriveEntity;
import org.welvelix.documents.rest.model.RecycleBinItemEntity;
import org.welvelix.documents.rest.model.RecycleBinSettingsEntity;
import org.welvelix.documents.service.RecycleBinService;
import org.welvelix.portal.rest.CollectionEntity;
import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.spi.SpaceService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

/**
 * Unit tests of the "Recycle Bin" REST endpoints of the {@link DocumentFileRest}: the listing of the
 * items of a bin with its filter, ordering and paging, the content of an item, the restore and the
 * deletion of one item or of a bulk of them, the emptying of a bin, the listing of the drives and the
 * retention settings. Every endpoint resolves the acting user from the current conversation state and
 * delegates to the {@link RecycleBinService}; a refusal of the service is translated into an HTTP
 * status, and every answer is marked as not to be cached.
 *
 * @see RecycleBinService
 * @see DocumentFileRest
 */
class DocumentFileRestRecycleBinTest {

  private static final String ITEM_ID = "11111111-1111-1111-1111-111111111111";

  private RecycleBinService    service;

  private IdentityManager      identityManager;

  private SpaceService         spaceService;

  private DocumentFileRest     rest;

  @SuppressWarnings("unchecked")
  @BeforeEach
  void setUp() {
    service = mock(RecycleBinService.class);
    identityManager = mock(IdentityManager.class);
    spaceService = mock(SpaceService.class);
    // The override only compiles from the same package, because getRecycleBinService is
    // package-private. It routes every endpoint to the mocked service. The other constructor
    // arguments stay null, so these tests reach only the service, the space manager and the
    // identity manager.
    rest = new DocumentFileRest(null, spaceService, identityManager, null, null, null, null, null) {
      @Override
      RecycleBinService getRecycleBinService() {
        return service;
      }
    };
    // Every verification expects the caller "john", taken from this conversation state.
    ConversationState.setCurrent(new ConversationState(new Identity("john")));
  }

  @AfterEach
  void tearDown() {
    // The current state is static, so it is cleared here to keep it from carrying over into the
    // next test.
    ConversationState.setCurrent(null);
  }

  @Test
  void aPageOfTheItemsOfTheUsersBinIsListedWithItsSize() throws Exception {
    // Given
    RecycleBinItem item = new RecycleBinItem();
    item.setId(ITEM_ID);
    item.setDocumentId("document-id");
    item.setName("Report.docx");
    RecycleBinFilter filter = new RecycleBinFilter(0L, "rep", RecycleBinSortField.SIZE, true, 40, 10);
    // This stub matches only if the filter the endpoint builds is equal to this one.
    // RecycleBinFilter must therefore compare by value. The request asks for "size" and "ASC", so
    // the sort field is SIZE, ascending is true, the offset is 40 and the limit is 10.
    when(service.getItems(user(), filter, "john")).thenReturn(List.of(item));
    // The page size is the total count, not the page length. With 41 items, offset 40 and limit
    // 10, the page holds one entity but reports a size of 41.
    when(service.countItems(user(), filter, "john")).thenReturn(41);

    // When
    Response response = rest.getRecycleBinItems(null, null, null, "rep", "size", "ASC", 40, 10);

    // Then
    assertEquals(200, response.getStatus());
    assertNotCached(response);
    CollectionEntity<RecycleBinItemEntity> page = (CollectionEntity<RecycleBinItemEntity>) response.getEntity();
    assertEquals(41, page.getSize());
    assertEquals(40, page.getOffset());
    assertEquals(10, page.getLimit());
    assertEquals(1, page.getEntities().size());
    assertEquals(ITEM_ID, page.getEntities().get(0).getId());
    // An item of the user bin can be viewed.
    assertTrue(page.getEntities().get(0).isCanView());
    assertEquals("document-id", page.getEntities().get(0).getDocumentId());
  }

  @Test
  void theNewestDeletionComesFirstAndAPageHoldsTwentyItemsWhenNothingElseIsAsked() throws Exception {
    // Given an empty request, When listing the items, Then the user bin is asked newest first, twenty
    // items a page
    rest.getRecycleBinItems(" user ", null, null, null, null, null, 0, 0);
    verify(service).getItems(user(), new RecycleBinFilter(0L, null, RecycleBinSortField.DELETED_DATE, false, 0, 20), "john");

    // When each sort field name is asked, Then it maps to its field, surrounding blanks are ignored
    // and an unknown name falls back on the deletion date
    String[] requestedSortFields = { "name", "originalLocation", "deletedBy", "size", "deletedDate", "unknown", " name " };
    RecycleBinSortField[] expectedSortFields = { RecycleBinSortField.NAME, RecycleBinSortField.ORIGINAL_LOCATION,
      RecycleBinSortField.DELETED_BY, RecycleBinSortField.SIZE, RecycleBinSortField.DELETED_DATE,
      RecycleBinSortField.DELETED_DATE, RecycleBinSortField.NAME };
    for (int i = 0; i < requestedSortFields.length; i++) {
      ArgumentCaptor<RecycleBinFilter> filter = ArgumentCaptor.forClass(RecycleBinFilter.class);
      // Each pass uses its own space id, 100 to 106. verify checks for exactly one call by
      // default, so reusing one bin would count the earlier passes too and fail.
      RecycleBinScope bin = RecycleBinScope.space(100L + i);
      rest.getRecycleBinItems("SPACE", 100L + i, null, null, requestedSortFields[i], "desc", 0, 5);
      verify(service).getItems(eq(bin), filter.capture(), eq("john"));
      assertSame(expectedSortFields[i], filter.getValue().getSortField(), requestedSortFields[i]);
      assertFalse(filter.getValue().isAscending());
    }
  }

  @Test
  void theItemsOfTheBinOfADriveAreListedWithoutWhatOpensThem() throws Exception {
    // Given one item returned for the bin of a drive and for the bin of a space
    RecycleBinItem item = new RecycleBinItem();
    item.setId(ITEM_ID);
    item.setDocumentId("document-id");
    // eq is needed because Mockito refuses to mix a matcher such as any() with raw values in one
    // call.
    when(service.getItems(eq(RecycleBinScope.drive(7L)), any(), eq("john"))).thenReturn(List.of(item));
    when(service.getItems(eq(RecycleBinScope.space(3L)), any(), eq("john"))).thenReturn(List.of(item));

    // When the items of each bin are listed
    CollectionEntity<RecycleBinItemEntity> ofDrive =
                                                   (CollectionEntity<RecycleBinItemEntity>) rest.getRecycleBinItems("drive",
                                                                                                                    null,
                                                                                                                    7L,
                                                                                                                    null,
                                                                                                                    null,
                                                                                                                    null,
                                                                                                                    0,
                                                                                                                    10)
                                                                .getEntity();
    CollectionEntity<RecycleBinItemEntity> ofSpace =
                                                   (CollectionEntity<RecycleBinItemEntity>) rest.getRecycleBinItems("space",
                                                                                                                    3L,
                                                                                                                    null,
                                                                                                                    null,
                                                                                                                    null,
                                                                                                                    null,
                                                                                                                    0,
                                                                                                                    10)
                                                                .getEntity();

    // Then an item of a drive bin is not viewable and carries no document id, while an item of a
    // space bin is viewable
    assertFalse(ofDrive.getEntities().get(0).isCanView());
    // An item of a drive bin hides its document id and cannot be viewed. A space bin and the user
    // bin keep both.
    assertNull(ofDrive.getEntities().get(0).getDocumentId());
    assertTrue(ofSpace.getEntities().get(0).isCanView());
  }

  @Test
  void aBinThatIsNotNamedInFullOrAPageThatIsNoneIsRefusedBeforeTheServiceIsAsked() {
    String invalidScope = "recycleBin.scope.invalid";
    String invalidPage = "recycleBin.page.invalid";

    // Then a space bin needs its space id, a drive bin its drive id, an unknown scope is refused, and
    // a negative offset or limit is refused
    assertRefused(invalidScope, rest.getRecycleBinItems("SPACE", null, 7L, null, null, null, 0, 10));
    assertRefused(invalidScope, rest.getRecycleBinItems("DRIVE", 3L, null, null, null, null, 0, 10));
    assertRefused(invalidScope, rest.getRecycleBinItems("EVERYONE", 3L, 7L, null, null, null, 0, 10));
    // A negative offset or limit gives 400. Zero is accepted, and a zero limit means the default
    // page.
    assertRefused(invalidPage, rest.getRecycleBinItems(null, null, null, null, null, null, -1, 10));
    assertRefused(invalidPage, rest.getRecycleBinItems(null, null, null, null, null, null, 0, -1));

    // Then neither may the page of the drives be out of range,
    assertRefused(invalidPage, rest.getRecycleBinDrives(-1, 10));
    assertRefused(invalidPage, rest.getRecycleBinDrives(0, -1));

    // nor may an item be acted on in a bin that is incompletely named or unknown
    assertRefused(invalidScope, rest.restoreRecycleBinItem(ITEM_ID, "SPACE", null, null));
    assertRefused(invalidScope, rest.deleteRecycleBinItem(ITEM_ID, "DRIVE", null, null));
    // The first argument is the action id. The scope "nowhere" is unknown, so it is refused even
    // though the id list is valid.
    assertRefused(invalidScope, rest.restoreRecycleBinItems("1", "nowhere", null, null, List.of(ITEM_ID)));
    assertRefused(invalidScope, rest.deleteRecycleBinItems("1", "SPACE", null, null, List.of(ITEM_ID)));
    assertRefused(invalidScope, rest.emptyRecycleBin("1", "DRIVE", null, null));

    // Then nothing is asked of the service
    verifyNoInteractions(service);
  }

  @Test
  void anItemIsRestoredAndRemovedInTheBinTheRequestNames() throws Exception {
    // When one item is restored in a space bin and removed from a drive one
    Response restored = rest.restoreRecycleBinItem(ITEM_ID, "SPACE", 3L, null);
    Response removed = rest.deleteRecycleBinItem(ITEM_ID, "DRIVE", null, 7L);

    // Then each action is applied in the bin the request names and its answer is not kept in a cache
    assertEquals(204, restored.getStatus());
    assertEquals(204, removed.getStatus());
    assertNotCached(restored);
    assertNotCached(removed);
    verify(service).restoreItem(ITEM_ID, RecycleBinScope.space(3L), "john");
    verify(service).deleteItem(ITEM_ID, RecycleBinScope.drive(7L), "john");
  }

  @Test
  void theBulkActionsAndTheEmptyingAreStartedInTheBinTheRequestNames() throws Exception {
    // Given the items a bulk action is asked of
    List<String> items = List.of(ITEM_ID, "other");

    // When the three actions are asked
    Response restored = rest.restoreRecycleBinItems("12", null, null, null, items);
    Response removed = rest.deleteRecycleBinItems("13", "SPACE", 3L, null, items);
    Response emptied = rest.emptyRecycleBin("14", "DRIVE", null, 7L);

    // Then each is answered without content, the emptying is not kept in a cache and the service is
    // asked with the action id, the items and the bin the request names
    assertEquals(204, restored.getStatus());
    assertEquals(204, removed.getStatus());
    assertEquals(204, emptied.getStatus());
    assertNotCached(emptied);
    // A null scope on a bulk action means the user bin, just as it does for the listing.
    verify(service).restoreItems("12", items, user(), "john");
    verify(service).deleteItems("13", items, RecycleBinScope.space(3L), "john");
    verify(service).emptyBin("14", RecycleBinScope.drive(7L), "john");
  }

  @Test
  void whatTheServiceRefusesIsToldByItsStatusWithTheCodeAScreenHasALabelForAndNothingElse()
                                                                                         throws Exception {
    // Given a service that refuses each restore in a different way
    doThrow(new ObjectNotFoundException("recycleBin.item.notFound"))
                                                                    .doThrow(new IllegalAccessException("recycleBin.restore.targetForbidden"))
                                                                    .doThrow(new IllegalArgumentException("recycleBin.restore.locationMissing"))
                                                                    .doThrow(new IllegalAccessException("User john neither manages nor publishes in the space 3"))
                                                                    .doThrow(new ObjectNotFoundException("Space with id 3 is not found"))
                                                                    .doThrow(new IllegalStateException("The item cannot be restored"))
                                                                    .when(service)
                                                                    .restoreItem(anyString(), any(), anyString());

    // When each restore is asked, Then the status tells the kind of refusal, and only a message that
    // is a label code is sent back
    int[] statuses = { 404, 403, 400, 403, 404, 500 };
    String[] codes = { "recycleBin.item.notFound", "recycleBin.restore.targetForbidden", "recycleBin.restore.locationMissing",
      null, null, null };
    // The stubbed exceptions are consumed one per call, in order. The status mapping is
    // ObjectNotFoundException to 404, IllegalAccessException to 403, IllegalArgumentException to
    // 400 and anything else to 500. Only the first three messages come back as the body. Free text
    // such as "Space with id 3 is not found" is dropped, so the body is null.
    for (int i = 0; i < statuses.length; i++) {
      Response refused = rest.restoreRecycleBinItem(ITEM_ID, null, null, null);
      assertEquals(statuses[i], refused.getStatus());
      assertEquals(codes[i], refused.getEntity());
      assertNotCached(refused);
    }
  }

  @Test
  void aRequestOfNoUserNamesNoCallerToTheService() throws Exception {
    // Given a request that holds no user
    ConversationState.setCurrent(null);
    // isNull() matches only a null caller. The stub therefore proves that the endpoint passes null
    // on and does not substitute some default user name.
    doThrow(new IllegalAccessException("A Recycle Bin is opened by a user of the platform only"))
                                                                                                 .when(service)
                                                                                                 .deleteItem(any(), any(), isNull());

    // When its Recycle Bin is acted on, Then the call is passed on with no caller and the refusal of
    // the service is answered with its status
    assertEquals(403, rest.deleteRecycleBinItem(ITEM_ID, null, null, null).getStatus());
    verify(service).deleteItem(ITEM_ID, RecycleBinScope.user(), null);
  }

  @Test
  void theContentOfAnItemIsServedWithItsNameAndItsTypeAndIsNotKept() throws Exception {
    // Given an item content with a name and a type, then one with neither
    InputStream data = new ByteArrayInputStream(new byte[] { 1, 2, 3 });
    // The two consecutive answers share one stream. The test never reads it, only checks that it
    // is passed through.
    when(service.getItemContent(ITEM_ID, "john")).thenReturn(new FileContent("document-id",
                                                                             "Bilan 2026 \u00e9.docx",
                                                                             "application/msword",
                                                                             data,
                                                                             null),
                                                             new FileContent("document-id", null, " ", data, null));

    // When its content is served, Then its encoded name and its type are sent with it, the type is not
    // to be sniffed and the answer is not cached
    Response download = rest.getRecycleBinItemContent(ITEM_ID);
    assertEquals(200, download.getStatus());
    // The stream is handed over as is, not copied into a buffer.
    assertSame(data, download.getEntity());
    assertEquals("application/msword", String.valueOf(download.getMetadata().getFirst(HttpHeaders.CONTENT_TYPE)));
    // Both filename forms carry the percent-encoded UTF-8 name. A space becomes %20, and é
    // (U+00E9) becomes the bytes C3 A9, giving %C3%A9.
    assertEquals("filename=\"Bilan%202026%20%C3%A9.docx\"; filename*=UTF-8''Bilan%202026%20%C3%A9.docx",
                 download.getMetadata().getFirst("Content-Disposition"));
    assertEquals("nosniff", download.getMetadata().getFirst("X-Content-Type-Options"));
    assertNotCached(download);
    // With no ETag, Last-Modified or Expires, no cache holds a validator to revalidate the content
    // with.
    assertNull(download.getMetadata().getFirst(HttpHeaders.ETAG));
    assertNull(download.getMetadata().getFirst(HttpHeaders.LAST_MODIFIED));
    assertNull(download.getMetadata().getFirst(HttpHeaders.EXPIRES));

    // Then a blank type falls back on the generic binary type and a missing name is sent empty
    Response anonymous = rest.getRecycleBinItemContent(ITEM_ID);
    // A blank type such as " " counts as missing, just like null. A null name is sent as an empty
    // quoted filename, not omitted.
    assertEquals("application/octet-stream", String.valueOf(anonymous.getMetadata().getFirst(HttpHeaders.CONTENT_TYPE)));
    assertEquals("filename=\"\"; filename*=UTF-8''",
                 anonymous.getMetadata().getFirst("Content-Disposition"));
  }

  @Test
  void aContentTheCallerMayNotReadOrThatIsGoneIsRefused() throws Exception {
    // Given an item whose content the caller may not read, then one that is gone
    when(service.getItemContent(ITEM_ID, "john")).thenThrow(new IllegalAccessException("User john may not read the item"))
                                                 .thenThrow(new ObjectNotFoundException("recycleBin.item.notFound"));

    // When its content is asked for, Then no content is served and the answer is not cached
    Response forbidden = rest.getRecycleBinItemContent(ITEM_ID);
    assertEquals(403, forbidden.getStatus());
    // The refusal message is free text, not a label code, so no body is sent.
    assertNull(forbidden.getEntity());
    assertNotCached(forbidden);
    assertEquals(404, rest.getRecycleBinItemContent(ITEM_ID).getStatus());
  }

  @Test
  void theDrivesAreListedByPageWithWhatThePlatformLetsItsAdministratorsDo() throws Exception {
    // Given the drives stored, one of them among those listed
    RecycleBinDrive drive = new RecycleBinDrive(7L, 150L, 3L);
    // The offset reaches the service as a long, 20L, and the limit as an int.
    when(service.getDrives(20L, 10, "john")).thenReturn(List.of(drive));
    // Requesting offset 0 with limit 0 asks the service for 20 drives.
    when(service.getDrives(0L, 20, "john")).thenReturn(List.of());
    // countDrives returns a long, and it is reported as the page size, 21.
    when(service.countDrives("john")).thenReturn(21L);
    // The first listing sees true and the second sees false. This shows the flag is read again on
    // every request.
    when(service.isAdministratorAccessEnabled()).thenReturn(true, false);
    Response response = rest.getRecycleBinDrives(20, 10);

    // Then the page reports its size, offset and limit, the drive its owner and its size, and the page
    // whether administrator access is enabled
    assertEquals(200, response.getStatus());
    assertNotCached(response);
    CollectionEntity<RecycleBinDriveEntity> page = (CollectionEntity<RecycleBinDriveEntity>) response.getEntity();
    assertEquals(21, page.getSize());
    assertEquals(20, page.getOffset());
    assertEquals(10, page.getLimit());
    assertEquals(1, page.getEntities().size());
    assertEquals(7L, page.getEntities().get(0).getOwnerIdentityId());
    assertEquals(150L, page.getEntities().get(0).getSize());
    assertEquals(Boolean.TRUE, page.get("administratorAccessEnabled"));

    // Then a zero limit falls back on twenty items a page, and a refusal of the service is answered
    // as forbidden
    CollectionEntity<RecycleBinDriveEntity> first = (CollectionEntity<RecycleBinDriveEntity>) rest.getRecycleBinDrives(0, 0)
                                                                                                  .getEntity();
    assertEquals(20, first.getLimit());
    assertEquals(Boolean.FALSE, first.get("administratorAccessEnabled"));
    // This later stubbing covers any arguments, so it overrides the earlier answers for the next
    // call.
    when(service.getDrives(anyLong(), anyInt(), anyString())).thenThrow(new IllegalAccessException("User john is no administrator of the platform"));
    assertEquals(403, rest.getRecycleBinDrives(0, 10).getStatus());
  }

  @Test
  void theRetentionPeriodIsReadAndChanged() throws Exception {
    // When the period is read
    when(service.getRetentionDays()).thenReturn(45L);
    Response read = rest.getRecycleBinSettings();

    // Then it is answered and not cached
    assertEquals(200, read.getStatus());
    assertNotCached(read);
    // The period is carried as a Long, 45.
    assertEquals(Long.valueOf(45L), assertInstanceOf(RecycleBinSettingsEntity.class, read.getEntity()).getRetentionDays());

    // When it is changed, Then the service is asked with the new period and the request is answered
    // without content
    Response changed = rest.updateRecycleBinSettings(new RecycleBinSettingsEntity(10L));
    assertEquals(204, changed.getStatus());
    assertNotCached(changed);
    verify(service).setRetentionDays(10L, "john");
  }

  @Test
  void aPeriodThatIsMissingOrRefusedIsToldWithItsCode() throws Exception {
    // Then nothing is changed when the request sends no settings or no period,
    Response missing = rest.updateRecycleBinSettings(null);
    assertEquals(400, missing.getStatus());
    assertEquals("recycleBin.retention.invalid", missing.getEntity());
    // A settings entity without a period is refused the same way as a missing entity, and the
    // service is never asked.
    assertEquals(400, rest.updateRecycleBinSettings(new RecycleBinSettingsEntity()).getStatus());
    verifyNoInteractions(service);

    // Then a period the service refuses is told with its code, and a caller that is no administrator
    // is forbidden
    doThrow(new IllegalArgumentException("recycleBin.retention.invalid")).doThrow(new IllegalAccessException("User john is no administrator of the platform"))
                                                                          .when(service)
                                                                          .setRetentionDays(anyLong(), anyString());
    // The service decides that 400 days is invalid. The endpoint passes the value on without
    // checking a range itself.
    Response refused = rest.updateRecycleBinSettings(new RecycleBinSettingsEntity(400L));
    assertEquals(400, refused.getStatus());
    assertEquals("recycleBin.retention.invalid", refused.getEntity());
    assertEquals(403, rest.updateRecycleBinSettings(new RecycleBinSettingsEntity(10L)).getStatus());
  }

  @Test
  void theDrivesAndTheChangeOfTheSettingsAreOpenToTheAdministratorsAndTheRestToTheUsers() throws Exception {
    // Then the drives are listed and the settings changed by administrators only, and the other
    // endpoints are open to users
    assertRole("administrators", "getRecycleBinDrives", int.class, int.class);
    assertRole("administrators", "updateRecycleBinSettings", RecycleBinSettingsEntity.class);
    assertRole("users", "getRecycleBinSettings");
    assertRole("users", "getRecycleBinItems", String.class, Long.class, Long.class, String.class,
               String.class, String.class, int.class, int.class);
    assertRole("users", "getRecycleBinItemContent", String.class);
    assertRole("users", "restoreRecycleBinItem", String.class, String.class, Long.class, Long.class);
    assertRole("users", "deleteRecycleBinItem", String.class, String.class, Long.class, Long.class);
    assertRole("users", "restoreRecycleBinItems", String.class, String.class, Long.class, Long.class, List.class);
    assertRole("users", "deleteRecycleBinItems", String.class, String.class, Long.class, Long.class, List.class);
    assertRole("users", "emptyRecycleBin", String.class, String.class, Long.class, Long.class);
  }

  private static void assertRole(String role, String method, Class<?>... parameters) throws Exception {
    // getMethod needs the exact public signature. A change of parameter types makes this throw,
    // and a missing annotation leaves allowed null.
    RolesAllowed allowed = DocumentFileRest.class.getMethod(method, parameters).getAnnotation(RolesAllowed.class);
    // Exactly one role is expected. An added second role fails this check.
    assertEquals(List.of(role), List.of(allowed.value()), method);
  }

  private static void assertRefused(String code, Response response) {
    assertEquals(400, response.getStatus());
    assertEquals(code, response.getEntity());
    assertNotCached(response);
  }

  private static void assertNotCached(Response response) {
    CacheControl cacheControl = (CacheControl) assertInstanceOf(CacheControl.class,
                                                                response.getMetadata().getFirst(HttpHeaders.CACHE_CONTROL));
    // An answer must be both no-store and private. Either one alone fails.
    assertTrue(cacheControl.isNoStore());
    assertTrue(cacheControl.isPrivate());
  }

}
