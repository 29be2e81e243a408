/*
 * Tests the filter step that lets a request to the editor page through the chain or redirects it
 * to the same page with mode=view. The handler gets its services from the container context, so
 * each test replaces that lookup with a static mock opened in setUp and closed in tearDown.
 * Request parameters come from a map that each test fills, read through one lenient stub.
 * Anonymous requests and requests already in view mode are expected to pass exactly once without
 * touching the services. A signed-in user's identity id is handed to the edit-permission check,
 * and a user without that right is redirected.
 */
package org.welvelix.documents.filter;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import jakarta.servlet.FilterChain;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

import org.welvelix.container.ExoContainerContext;
import org.welvelix.documents.service.DocumentFileService;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.junit.jupiter.MockitoExtension;

/**
 * MockitoExtension uses strict stubbing, so a stub that a test never reads fails that test; stubs
 * that only some code paths read are marked lenient().
 */
@ExtendWith(MockitoExtension.class)
class DocumentModeRedirectHandlerTest {

  private static final String DOCUMENT_ID  = "123";

  private static final String EDITOR_URL   = "http://localhost:8080/portal/public/oeditor";

  @Mock
  private DocumentFileService documentFileService;

  @Mock
  private IdentityManager     identityManager;

  @Mock
  private HttpServletRequest  request;

  @Mock
  private HttpServletResponse response;

  @Mock
  private FilterChain         chain;

  /**
   * JUnit 5 creates a new test instance for each test, so this map starts empty every time and
   * parameters from one test never leak into another.
   */
  private final Map<String, String>        parameters       = new HashMap<>();

  /**
   * A static mock stays registered on its thread until it is closed, so a second mockStatic of the
   * same class in the next test would fail if tearDown did not close it.
   */
  private MockedStatic<ExoContainerContext> containerContext;

  private DocumentModeRedirectHandler       handler = new DocumentModeRedirectHandler();

  @BeforeEach
  void setUp() {
    // The handler looks its services up through the container context, so they are provided
    // through a static mock of it.
    containerContext = mockStatic(ExoContainerContext.class);
    containerContext.when(() -> ExoContainerContext.getService(DocumentFileService.class))
                    .thenReturn(documentFileService);
    containerContext.when(() -> ExoContainerContext.getService(IdentityManager.class))
                    .thenReturn(identityManager);
    // Lenient: not every test reads the request parameters.
    lenient().when(request.getParameter(anyString())).thenAnswer(invocation -> parameters.get(invocation.getArgument(0)));
  }

  @AfterEach
  void tearDown() {
    containerContext.close();
  }

  @Test
  void testAnonymousVisitorInViewModePassesThroughOnce() throws Exception {
    when(request.getRemoteUser()).thenReturn(null);
    parameters.put("mode", "view");
    // Lenient because a request that only passes through need not read its URL.
    lenient().when(request.getRequestURL()).thenReturn(new StringBuffer(EDITOR_URL));

    handler.redirectToViewModeWhenNotEditable(request, response, chain);

    verify(chain, times(1)).doFilter(request, response);
    verify(response, never()).sendRedirect(any());
    // Proves an anonymous request never resolves an identity or asks for a permission.
    verifyNoInteractions(documentFileService, identityManager);
  }

  @Test
  void testAnonymousRequestWithoutModePassesThroughUnchanged() throws Exception {
    when(request.getRemoteUser()).thenReturn(null);
    parameters.put("docId", DOCUMENT_ID);
    lenient().when(request.getRequestURL()).thenReturn(new StringBuffer(EDITOR_URL));
    lenient().when(request.getQueryString()).thenReturn("docId=123");

    handler.redirectToViewModeWhenNotEditable(request, response, chain);

    verify(chain, times(1)).doFilter(request, response);
    verify(response, never()).sendRedirect(any());
    verifyNoInteractions(documentFileService, identityManager);
  }

  @Test
  void testUserWithoutEditRightIsRedirectedToViewMode() throws Exception {
    mockUser(false);
    // Stubbed strictly: the redirect has to build its target from both the URL and the query
    // string, and the test fails if either is left unread.
    when(request.getRequestURL()).thenReturn(new StringBuffer(EDITOR_URL));
    when(request.getQueryString()).thenReturn("docId=123");

    handler.redirectToViewModeWhenNotEditable(request, response, chain);

    // The expected target is the request URL, then "?", then the original query "docId=123", with
    // "&mode=view" appended after it.
    verify(response).sendRedirect("http://localhost:8080/portal/public/oeditor?docId=123&mode=view");
    verify(chain, never()).doFilter(any(), any());
  }

  @Test
  void testUserWithoutEditRightInViewModePassesThroughOnce() throws Exception {
    mockUser(false);
    // A user without edit right who is already in view mode is let through, so the redirect does
    // not send the same request back to itself again and again.
    parameters.put("mode", "view");
    lenient().when(request.getRequestURL()).thenReturn(new StringBuffer(EDITOR_URL));

    handler.redirectToViewModeWhenNotEditable(request, response, chain);

    verify(chain, times(1)).doFilter(request, response);
    verify(response, never()).sendRedirect(any());
  }

  @Test
  void testUserWithEditRightPassesThroughOnce() throws Exception {
    mockUser(true);
    lenient().when(request.getRequestURL()).thenReturn(new StringBuffer(EDITOR_URL));

    handler.redirectToViewModeWhenNotEditable(request, response, chain);

    verify(chain, times(1)).doFilter(request, response);
    verify(response, never()).sendRedirect(any());
  }

  /**
   * Signs in a user and sets docId, and makes the permission check answer canEdit. The identity id
   * "1" must be turned into 1L to match the stubbed call; under strict stubbing, a call with any
   * other arguments is reported as a mismatch.
   */
  private void mockUser(boolean canEdit) throws Exception {
    when(request.getRemoteUser()).thenReturn("user");
    parameters.put("docId", DOCUMENT_ID);
    Identity identity = mock(Identity.class);
    when(identity.getId()).thenReturn("1");
    when(identityManager.getOrCreateUserIdentity("user")).thenReturn(identity);
    when(documentFileService.hasEditPermissionOnDocument(DOCUMENT_ID, 1L)).thenReturn(canEdit);
  }

}
