/*
 * Checks that the trash methods of DocumentFileServiceImpl hand their work to a mocked recycle bin
 * service and storage for the acting user. setUp builds the mocks, injects them through an
 * anonymous subclass, and makes "john" the current user, whom tearDown clears. An item's holder is
 * resolved from its owner id: 7 is john's user identity, giving the user scope, and 20 is the
 * "sales" space identity, giving space scope 3. The tests cover refusals without a user, how
 * filters map onto bin filters, and how bin exceptions become repository exceptions. They also
 * cover bulk actions, whose per-item callbacks are captured and run afterwards.
 */
package org.welvelix.documents.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.AccessDeniedException;
import javax.jcr.PathNotFoundException;

import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.documents.constant.DocumentSortField;
import org.welvelix.documents.constant.RecycleBinSortField;
import org.welvelix.documents.model.AbstractNode;
import org.welvelix.documents.model.ActionData;
import org.welvelix.documents.model.RecycleBinFilter;
import org.welvelix.documents.model.RecycleBinItem;
import org.welvelix.documents.model.RecycleBinScope;
import org.welvelix.documents.model.TrashElementNode;
import org.welvelix.documents.model.TrashElementNodeFilter;
import org.welvelix.documents.storage.BulkItemAction;
import org.welvelix.documents.storage.JCRDeleteFileStorage;
import org.welvelix.documents.storage.RecycleBinStorage;
import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.Identity;
import org.welvelix.services.security.IdentityRegistry;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

/**
 * The former trash entry points of {@link DocumentFileServiceImpl}, answered
 * by the recycle bin.
 */
class DocumentFileServiceRecycleBinTest {

    /** Path of a deleted document in the former trash. */
    private static final String PATH = "/Trash/Users/j___/jo___/joh___/john/report.docx";

    /**
     * Every item built by item() carries this id, so each verify expects restoreItem or deleteItem
     * to receive it whatever bin the item sits in.
     */
    private static final String ITEM_ID = "11111111-1111-1111-1111-111111111111";

    private RecycleBinService recycleBinService;

    private RecycleBinStorage recycleBinStorage;

    private IdentityManager identityManager;

    private JCRDeleteFileStorage jcrDeleteFileStorage;

    private IdentityRegistry identityRegistry;

    /**
     * The registry hands back this exact instance for "john", and the bulk tests check with
     * assertSame that it is the one placed in ActionData.
     */
    private final Identity johnAcl = new Identity("john");

    private DocumentFileServiceImpl service;

    @BeforeEach
    void setUp() {
        recycleBinService = mock(RecycleBinService.class);
        recycleBinStorage = mock(RecycleBinStorage.class);
        identityManager = mock(IdentityManager.class);
        SpaceService spaceService = mock(SpaceService.class);
        org.welvelix.social.core.identity.model.Identity johnIdentity = new org.welvelix.social.core.identity.model.Identity("organization",
                                                                                                                                    "john");
        org.welvelix.social.core.identity.model.Identity spaceIdentity = new org.welvelix.social.core.identity.model.Identity("space",
                                                                                                                                    "sales");
        // The string lookups serve the owner id of a bin item: 20 is stubbed only in this form,
        // yet items owned by 20 resolve to the space. The long lookup serves the user id passed to
        // the bulk actions.
        when(identityManager.getIdentity("7")).thenReturn(johnIdentity);
        when(identityManager.getIdentity("20")).thenReturn(spaceIdentity);
        when(identityManager.getIdentity(7L)).thenReturn(johnIdentity);
        jcrDeleteFileStorage = mock(JCRDeleteFileStorage.class);
        identityRegistry = mock(IdentityRegistry.class);
        when(identityRegistry.getIdentity("john")).thenReturn(johnAcl);
        // The space's id "3" is what turns an item held by the "sales" identity into
        // RecycleBinScope.space(3L).
        Space sales = new Space();
        sales.setId("3");
        when(spaceService.getSpaceByPrettyName("sales")).thenReturn(sales);

        // Only the storage, space, identity manager and identity registry collaborators are given.
        // The overrides make the service read the mocked bin service and storage instead of its
        // own.
        service = new DocumentFileServiceImpl(null,
                                              jcrDeleteFileStorage,
                                              null,
                                              spaceService,
                                              identityManager,
                                              identityRegistry,
                                              null,
                                              null,
                                              null,
                                              null,
                                              null,
                                              null) {
            @Override
            RecycleBinService getRecycleBinService() {
                return recycleBinService;
            }

            @Override
            RecycleBinStorage getRecycleBinStorage() {
                return recycleBinStorage;
            }
        };

        // The acting user's name, "john", is the last argument every bin call is verified with.
        ConversationState.setCurrent(new ConversationState(new Identity("john")));
    }

    @AfterEach
    void tearDown() {
        ConversationState.setCurrent(null);
    }

    @Test
    void withNoUserActingEveryFormerTrashMethodIsRefusedAndNothingIsRead() {
        // A missing session and a session of the "__anonim" user both count as nobody acting, so
        // each method is refused for both.
        ConversationState[] anonymousSessions = { null, new ConversationState(new Identity("__anonim")) };

        for (ConversationState session : anonymousSessions) {
            ConversationState.setCurrent(session);
            assertThrows(AccessDeniedException.class, () -> service.getDeletedDocuments(new TrashElementNodeFilter()));

            // countDeletedDocuments reports the refusal as an IllegalStateException whose cause is
            // the AccessDeniedException, unlike the other three methods, which throw it directly.
            IllegalStateException countError = assertThrows(IllegalStateException.class, () -> service.countDeletedDocuments());
            assertTrue(countError.getCause() instanceof AccessDeniedException);

            assertThrows(AccessDeniedException.class, () -> service.restoreDocumentFromTrash(PATH));
            assertThrows(AccessDeniedException.class, () -> service.deleteDocumentPermanently(PATH));
        }
        // Refusals happen before any bin lookup: neither mock is touched across both sessions.
        verifyNoInteractions(recycleBinService, recycleBinStorage);
    }

    @Test
    void theDeletedDocumentsListedAndCountedAreTheOnesOfTheUsersOwnBin() throws Exception {
        RecycleBinItem deleted = item(7L);
        deleted.setDocumentId("document-id");
        deleted.setName("Report.docx");
        deleted.setRestorePath("/Users/j___/jo___/joh___/john/Private/report.docx");
        deleted.setMimeType("application/msword");
        deleted.setSize(5L);
        deleted.setDeletedDate(1234L);

        // The old filter (NAME, true, 10, 20) must reach the bin as sort NAME ascending with its
        // two numbers in swapped order, 20 then 10. The list is limited to the user's own bin, and
        // the first two arguments are 0 and null.
        RecycleBinFilter firstPage = new RecycleBinFilter(0L, null, RecycleBinSortField.NAME, true, 20, 10);
        // MODIFIED_DATE maps to DELETED_DATE, and (5, 0) again arrives swapped as (0, 5). This is
        // the stub for the second call, which yields an empty page.
        RecycleBinFilter spentPage = new RecycleBinFilter(0L, null, RecycleBinSortField.DELETED_DATE, false, 0, 5);
        when(recycleBinService.getItems(RecycleBinScope.user(), firstPage, "john")).thenReturn(List.of(deleted));
        when(recycleBinService.getItems(RecycleBinScope.user(), spentPage, "john")).thenReturn(List.of());
        when(recycleBinService.countItems(RecycleBinScope.user(), null, "john")).thenReturn(4);

        List<TrashElementNode> nodes = service.getDeletedDocuments(new TrashElementNodeFilter(DocumentSortField.NAME, true, 10, 20));

        assertEquals(1, nodes.size());
        TrashElementNode node = nodes.get(0);
        assertEquals("document-id", node.getId());
        assertEquals("Report.docx", node.getName());
        // The node's path is the item's path in the bin (PATH, set by item()), while its restore
        // path is where the document came from.
        assertEquals(PATH, node.getPath());
        assertEquals("/Users/j___/jo___/joh___/john/Private/report.docx", node.getRestorePath());
        assertEquals("application/msword", node.getMimeType());
        assertEquals(5L, node.getSize());
        // The modified date of the old node carries the item's deleted date, 1234.
        assertEquals(1234L, node.getModifiedDate());
        assertFalse(node.isFolder());
        assertTrue(service.getDeletedDocuments(new TrashElementNodeFilter(DocumentSortField.MODIFIED_DATE, false, 5, 0)).isEmpty());
        verify(recycleBinService).getItems(RecycleBinScope.user(), spentPage, "john");
        // The count asks the user bin with a null filter, so it gives the stubbed 4 even though
        // only one item was listed.
        assertEquals(4, service.countDeletedDocuments());
    }

    @Test
    void anItemIsRestoredAndRemovedThroughTheBinItsHolderNames() throws Exception {
        // Consecutive lookups yield owners 7, 20, 7, 20, so the two restores and the two removals
        // each hit the user bin first and space bin 3 second.
        when(recycleBinStorage.getItemAt(PATH)).thenReturn(item(7L),
                                                           item(20L),
                                                           item(7L),
                                                           item(20L));

        service.restoreDocumentFromTrash(PATH);
        service.restoreDocumentFromTrash(PATH);
        service.deleteDocumentPermanently(PATH);
        service.deleteDocumentPermanently(PATH);

        verify(recycleBinService).restoreItem(ITEM_ID, RecycleBinScope.user(), "john");
        verify(recycleBinService).restoreItem(ITEM_ID, RecycleBinScope.space(3L), "john");
        verify(recycleBinService).deleteItem(ITEM_ID, RecycleBinScope.user(), "john");
        verify(recycleBinService).deleteItem(ITEM_ID, RecycleBinScope.space(3L), "john");
    }

    @Test
    void aPathThatIsNoItemOfABinAndAnItemOfNoBinAUserHoldsAreNotActedOn() throws Exception {
        // The six lookups pair with the six calls below. Two get no item, two get an item without
        // an owner, and two get an item owned by 99, for which no identity is stubbed.
        when(recycleBinStorage.getItemAt(PATH)).thenReturn(null,
                                                           null,
                                                           item(null),
                                                           item(null),
                                                           item(99L),
                                                           item(99L));

        // A path with no item is reported differently by the two methods: restore throws
        // PathNotFoundException, removal throws ObjectNotFoundException.
        assertThrows(PathNotFoundException.class, () -> service.restoreDocumentFromTrash(PATH));
        assertThrows(ObjectNotFoundException.class, () -> service.deleteDocumentPermanently(PATH));
        assertThrows(AccessDeniedException.class, () -> service.restoreDocumentFromTrash(PATH));
        assertThrows(AccessDeniedException.class, () -> service.deleteDocumentPermanently(PATH));
        assertThrows(AccessDeniedException.class, () -> service.restoreDocumentFromTrash(PATH));
        assertThrows(AccessDeniedException.class, () -> service.deleteDocumentPermanently(PATH));
        verify(recycleBinService, never()).restoreItem(anyString(), any(), anyString());
        verify(recycleBinService, never()).deleteItem(anyString(), any(), anyString());
    }

    @Test
    void whatTheRecycleBinRefusesIsToldAsARefusalOfTheRepository() throws Exception {
        when(recycleBinStorage.getItemAt(PATH)).thenReturn(item(7L));
        // The first restore is refused and the second finds the item gone. This checks both
        // translations in turn.
        doThrow(new IllegalAccessException("recycleBin.restore.targetForbidden"),
                new ObjectNotFoundException("recycleBin.item.notFound")).when(recycleBinService)
                                                                        .restoreItem(ITEM_ID, RecycleBinScope.user(), "john");
        ObjectNotFoundException gone = new ObjectNotFoundException("recycleBin.item.notFound");
        doThrow(new IllegalAccessException("not the holder"), gone).when(recycleBinService).deleteItem(ITEM_ID, RecycleBinScope.user(),
                                                                                                       "john");
        when(recycleBinService.getItems(any(), any(), anyString())).thenThrow(new IllegalAccessException("no identity"));
        when(recycleBinService.countItems(any(), any(), anyString())).thenThrow(new ObjectNotFoundException("no identity"));

        AccessDeniedException forbidden = assertThrows(AccessDeniedException.class,
                                                       () -> service.restoreDocumentFromTrash(PATH));
        // The bin's refusal keeps its message when it becomes an AccessDeniedException.
        assertEquals("recycleBin.restore.targetForbidden", forbidden.getMessage());
        // An item that vanished before restore is reported as a missing path.
        assertThrows(PathNotFoundException.class, () -> service.restoreDocumentFromTrash(PATH));
        assertThrows(AccessDeniedException.class, () -> service.deleteDocumentPermanently(PATH));
        // For removal, a vanished item is not translated: the very same ObjectNotFoundException
        // instance comes out.
        assertEquals(gone, assertThrows(ObjectNotFoundException.class, () -> service.deleteDocumentPermanently(PATH)));
        // A null filter is accepted and still reaches the bin, whose refusal becomes
        // AccessDeniedException. The count's not-found error becomes IllegalStateException.
        assertThrows(AccessDeniedException.class, () -> service.getDeletedDocuments(null));
        assertThrows(IllegalStateException.class, () -> service.countDeletedDocuments());
    }

    @Test
    void theFormerBulkActionsActOnEachItemAtItsTurnThroughTheBinItsHolderNames() throws Exception {
        String missing = "/Trash/Users/j___/jo___/joh___/john/plan.docx";

        // The second node has no id, so its path, missing, is its key. Only this key's lookup
        // stays unstubbed.
        service.restoreDocuments(5, nodes("document-id", PATH, null, missing), 7L);

        ArgumentCaptor<ActionData> data = ArgumentCaptor.forClass(ActionData.class);
        ArgumentCaptor<List<String>> keys = ArgumentCaptor.forClass(List.class);
        ArgumentCaptor<BulkItemAction> action = ArgumentCaptor.forClass(BulkItemAction.class);
        verify(jcrDeleteFileStorage).executeBulkAction(data.capture(), keys.capture(), action.capture());
        assertEquals("5", data.getValue().getActionId());
        assertEquals("RESTORE", data.getValue().getActionType());
        assertSame(johnAcl, data.getValue().getIdentity());
        assertEquals("john", data.getValue().getUserName());
        assertEquals(2, data.getValue().getNumberOfItems());
        // Each node gives one key, its id or else its path, so two nodes give ["document-id",
        // missing] and a count of 2.
        assertEquals(List.of("document-id", missing), keys.getValue());
        // Starting the bulk action only hands work to the storage. The bin is first touched when
        // the captured action runs per item.
        verifyNoInteractions(recycleBinService, recycleBinStorage);

        // The four lookups are used in turn by the four applies on "document-id": user bin, space
        // bin 3, the refused item without owner, and finally the user bin again, where restore
        // fails.
        when(recycleBinStorage.getItemAt(PATH)).thenReturn(item(7L), item(20L), item(null), item(7L));

        // The action maps the key back to its node's path and looks the item up there, so applying
        // "document-id" reads getItemAt(PATH).
        assertTrue(action.getValue().apply("document-id"));
        verify(recycleBinService).restoreItem(ITEM_ID, RecycleBinScope.user(), "john");
        assertTrue(action.getValue().apply("document-id"));
        verify(recycleBinService).restoreItem(ITEM_ID, RecycleBinScope.space(3L), "john");
        // A refusal is not turned into false: it escapes the action as AccessDeniedException.
        assertThrows(AccessDeniedException.class, () -> action.getValue().apply("document-id"));
        // No item is stubbed at the missing path, so the lookup yields null and the action answers
        // false rather than throwing.
        assertFalse(action.getValue().apply(missing));
        // An item gone from the bin is reported as not restored.
        doThrow(new ObjectNotFoundException("recycleBin.item.notFound")).when(recycleBinService)
                                                                        .restoreItem(ITEM_ID, RecycleBinScope.user(), "john");
        assertFalse(action.getValue().apply("document-id"));
        verify(recycleBinService, never()).deleteItem(anyString(), any(), anyString());
    }

    @Test
    void theFormerBulkRemovalRemovesEachItemForGoodThroughItsBin() throws Exception {
        // Same launch as the restore case, with action id 6 and type PERMANENTLY_DELETE. The
        // callback removes instead of restoring.
        service.deleteDocumentsPermanently(6, nodes("document-id", PATH), 7L);

        ArgumentCaptor<ActionData> data = ArgumentCaptor.forClass(ActionData.class);
        ArgumentCaptor<BulkItemAction> action = ArgumentCaptor.forClass(BulkItemAction.class);
        verify(jcrDeleteFileStorage).executeBulkAction(data.capture(), any(), action.capture());
        assertEquals("6", data.getValue().getActionId());
        assertEquals("PERMANENTLY_DELETE", data.getValue().getActionType());

        when(recycleBinStorage.getItemAt(PATH)).thenReturn(item(20L));
        // Owner 20 resolves to the sales space, so removal goes to space bin 3. Once that bin
        // reports the item gone, the action answers false.
        assertTrue(action.getValue().apply("document-id"));
        verify(recycleBinService).deleteItem(ITEM_ID, RecycleBinScope.space(3L), "john");
        doThrow(new ObjectNotFoundException("recycleBin.item.notFound")).when(recycleBinService)
                                                                        .deleteItem(ITEM_ID, RecycleBinScope.space(3L), "john");
        assertFalse(action.getValue().apply("document-id"));
        verify(recycleBinService, never()).restoreItem(anyString(), any(), anyString());
    }

    @Test
    void theFormerBulkActionsAreStartedForAUserOfThePlatformOnly() throws Exception {
        org.welvelix.social.core.identity.model.Identity anonymous = new org.welvelix.social.core.identity.model.Identity("organization",
                                                                                                                                "__anonim");
        when(identityManager.getIdentity(9L)).thenReturn(anonymous);
        when(identityRegistry.getIdentity("__anonim")).thenReturn(new Identity("__anonim"));

        // User 99 has no identity, and user 9 is "__anonim". All four launches are refused with
        // IllegalAccessException before the storage or the bin is touched.
        assertThrows(IllegalAccessException.class,
                     () -> service.restoreDocuments(5,
                                                    nodes("document-id", PATH),
                                                    99L));
        assertThrows(IllegalAccessException.class,
                     () -> service.deleteDocumentsPermanently(5,
                                                              nodes("document-id", PATH),
                                                              99L));
        assertThrows(IllegalAccessException.class,
                     () -> service.restoreDocuments(5,
                                                    nodes("document-id", PATH),
                                                    9L));
        assertThrows(IllegalAccessException.class,
                     () -> service.deleteDocumentsPermanently(5,
                                                              nodes("document-id", PATH),
                                                              9L));
        verifyNoInteractions(jcrDeleteFileStorage, recycleBinService, recycleBinStorage);
    }

    /**
     * The arguments are read as id, path pairs, one TrashElementNode per pair. An odd count fails
     * on the last index.
     */
    private static List<AbstractNode> nodes(String... idsAndPaths) {
        List<AbstractNode> nodes = new ArrayList<>();
        for (int i = 0; i < idsAndPaths.length; i += 2) {
            TrashElementNode node = new TrashElementNode();
            node.setId(idsAndPaths[i]);
            node.setPath(idsAndPaths[i + 1]);
            nodes.add(node);
        }
        return nodes;
    }

    /**
     * Builds the item stubbed as lying at PATH with the shared ITEM_ID. The owner id picks the
     * bin, and null stands for an item no identity holds.
     */
    private static RecycleBinItem item(Long ownerId) {
        RecycleBinItem item = new RecycleBinItem();
        item.setId(ITEM_ID);
        item.setOwnerId(ownerId);
        item.setPath(PATH);
        return item;
    }

}
