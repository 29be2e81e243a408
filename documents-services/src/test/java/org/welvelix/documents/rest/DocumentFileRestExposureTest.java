/*
 * Tests two DocumentFileRest endpoints: the public-link counts of a space and its paged list of
 * documents that have public links. Each test stubs a mocked SpaceDocumentsExposureService. The
 * mock reaches the resource through an overridden getter, and the current conversation identity
 * supplies the user name that the stubs expect. Successful results are checked as mapped REST
 * entities. Service exceptions are checked as status codes: IllegalAccessException gives 403,
 * ObjectNotFoundException 404, IllegalArgumentException 400 and IllegalStateException 500. Every
 * answer, good or bad, must carry a Cache-Control header with both private and no-store.
 */
package org.welvelix.documents.rest;

import java.util.List;

import javax.ws.rs.core.Response;

import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.documents.model.ExposedDocument;
import org.welvelix.documents.model.ExposedDocumentPage;
import org.welvelix.documents.model.SpaceDocumentsExposure;
import org.welvelix.documents.rest.model.ExposedDocumentEntity;
import org.welvelix.documents.rest.model.ExposedDocumentsEntity;
import org.welvelix.documents.rest.model.SpaceDocumentsExposureEntity;
import org.welvelix.documents.service.DocumentFileService;
import org.welvelix.documents.service.ExternalDownloadService;
import org.welvelix.documents.service.PublicDocumentAccessService;
import org.welvelix.documents.service.SpaceDocumentsExposureService;
import org.welvelix.documents.webdav.service.DocumentWebDavService;
import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.spi.SpaceService;
import org.welvelix.social.metadata.MetadataService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

/**
 * Guards the space exposure endpoints of {@link DocumentFileRest} against
 * cacheable answers: the public-link counts and the public-link document list
 * are always answered with a private, no-store Cache-Control header.
 */
class DocumentFileRestExposureTest {

  /**
   * Only this id reaches the stubbed outcome of each test; ids 9 and 5 are stubbed with other
   * failures, so each id chooses one path.
   */
  private static final long SPACE_ID = 3L;

  /**
   * Must match the identity set in setUp, because the stubs only answer for this user name and an
   * unmatched call returns the mock default.
   */
  private static final String MANAGER = "manager";

  private SpaceDocumentsExposureService exposureService;

  private DocumentFileRest             documentFileRest;

  @BeforeEach
  void setUp() {
    exposureService = Mockito.mock(SpaceDocumentsExposureService.class);
    // The other collaborators are plain mocks the constructor requires; none is stubbed in these
    // tests.
    documentFileRest = new DocumentFileRest(Mockito.mock(DocumentFileService.class),
                                            Mockito.mock(SpaceService.class),
                                            Mockito.mock(IdentityManager.class),
                                            Mockito.mock(MetadataService.class),
                                            Mockito.mock(SettingService.class),
                                            Mockito.mock(PublicDocumentAccessService.class),
                                            Mockito.mock(ExternalDownloadService.class),
                                            Mockito.mock(DocumentWebDavService.class)) {
      // Overriding this getter is the only path by which the test's exposure service reaches the
      // resource.
      @Override
      protected SpaceDocumentsExposureService getSpaceDocumentsExposureService() {
        return exposureService;
      }
    };
    // The endpoints take no user argument, so the user name in the stubs must come from this
    // current identity.
    ConversationState.setCurrent(new ConversationState(new Identity(MANAGER)));
  }

  @AfterEach
  void tearDown() {
    // Clearing the identity keeps it from reaching code that runs after this test.
    ConversationState.setCurrent(null);
  }

  @Test
  void theExposureCountsAreAnsweredNoStore() throws Exception {
    // The counts 2 and 5 must reach the entity unchanged and in the same order.
    Mockito.when(exposureService.getExposure(SPACE_ID, MANAGER)).thenReturn(new SpaceDocumentsExposure(2, 5));

    Response response = documentFileRest.getSpaceDocumentsExposure(SPACE_ID);

    Assertions.assertEquals(200, response.getStatus());
    // assertEquals uses equals, so the entity must compare by value.
    Assertions.assertEquals(new SpaceDocumentsExposureEntity(2, 5), response.getEntity());
    assertNoStore(response);
  }

  @Test
  void theExposureCountsAreRefusedNoStore() throws Exception {
    Mockito.when(exposureService.getExposure(SPACE_ID, MANAGER))
           .thenThrow(new IllegalAccessException("documents.space.exposure.notAllowed"));
    Mockito.when(exposureService.getExposure(9L, MANAGER)).thenThrow(new ObjectNotFoundException("space"));
    Mockito.when(exposureService.getExposure(5L, MANAGER)).thenThrow(new IllegalStateException("unreadable"));

    Response forbidden = documentFileRest.getSpaceDocumentsExposure(SPACE_ID);
    Response notFound = documentFileRest.getSpaceDocumentsExposure(9L);
    Response failed = documentFileRest.getSpaceDocumentsExposure(5L);

    // Only the 403 answer is checked for its body: the exception message is sent back as the
    // entity. The 404 and 500 answers are checked by status alone.
    Assertions.assertEquals(403, forbidden.getStatus());
    Assertions.assertEquals("documents.space.exposure.notAllowed", forbidden.getEntity());
    assertNoStore(forbidden);
    Assertions.assertEquals(404, notFound.getStatus());
    assertNoStore(notFound);
    Assertions.assertEquals(500, failed.getStatus());
    assertNoStore(failed);
  }

  @Test
  void thePublicLinkDocumentsAreAnsweredPagedNoStore() throws Exception {
    // The two paging arguments pass straight through to the service, and the page reports seven
    // matches in all while holding two documents.
    Mockito.when(exposureService.getPublicLinkDocuments(SPACE_ID, 2, 2, MANAGER))
           .thenReturn(new ExposedDocumentPage(List.of(
                                                       new ExposedDocument("doc",
                                                                           "Report",
                                                                           "application/pdf",
                                                                           false,
                                                                           "owner"),
                                                       new ExposedDocument("folder",
                                                                           "Shared",
                                                                           null,
                                                                           true,
                                                                           "owner")),
                                               7));

    Response response = documentFileRest.getSpacePublicLinkDocuments(SPACE_ID, 2, 2);

    Assertions.assertEquals(200, response.getStatus());
    // The file keeps its MIME type as its type, while the folder, with a null MIME type and the
    // folder flag set, is reported as "folder". The owner is not part of the entity. The total 7
    // is followed by the two paging values 2 and 2 echoed from the request.
    Assertions.assertEquals(new ExposedDocumentsEntity(List.of(new ExposedDocumentEntity("doc", "Report", "application/pdf"),
                                                               new ExposedDocumentEntity("folder", "Shared", "folder")),
                                                       7,
                                                       2,
                                                       2),
                            response.getEntity());
    assertNoStore(response);
  }

  @Test
  void thePublicLinkDocumentsAreRefusedNoStore() throws Exception {
    Mockito.when(exposureService.getPublicLinkDocuments(SPACE_ID, 0, 20, MANAGER))
           .thenThrow(new IllegalAccessException("documents.space.exposure.notAllowed"));
    Mockito.when(exposureService.getPublicLinkDocuments(9L, 0, 20, MANAGER)).thenThrow(new ObjectNotFoundException("space"));
    // A negative first paging argument is refused by the service; the resource turns that into 400
    // and returns the message as the body.
    Mockito.when(exposureService.getPublicLinkDocuments(SPACE_ID, -1, 20, MANAGER))
           .thenThrow(new IllegalArgumentException("documents.space.exposure.invalidPage"));

    Response forbidden = documentFileRest.getSpacePublicLinkDocuments(SPACE_ID, 0, 20);
    Response notFound = documentFileRest.getSpacePublicLinkDocuments(9L, 0, 20);
    Response invalid = documentFileRest.getSpacePublicLinkDocuments(SPACE_ID, -1, 20);

    Assertions.assertEquals(403, forbidden.getStatus());
    assertNoStore(forbidden);
    Assertions.assertEquals(404, notFound.getStatus());
    assertNoStore(notFound);
    Assertions.assertEquals(400, invalid.getStatus());
    Assertions.assertEquals("documents.space.exposure.invalidPage", invalid.getEntity());
    assertNoStore(invalid);
  }

  /**
   * Reads the first Cache-Control value. A missing header becomes the text "null", which fails
   * both checks and shows in the failure message. Only substrings are tested, so directive order
   * and any extra directives are allowed.
   */
  private static void assertNoStore(Response response) {
    Object cacheControl = response.getMetadata().getFirst("Cache-Control");
    String value = String.valueOf(cacheControl);
    Assertions.assertTrue(value.contains("no-store"), value);
    Assertions.assertTrue(value.contains("private"), value);
  }
}
