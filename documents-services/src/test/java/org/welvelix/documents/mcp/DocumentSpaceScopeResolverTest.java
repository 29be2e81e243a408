package org.welvelix.documents.mcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import org.welvelix.documents.service.DocumentFileService;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Tests {@link DocumentSpaceScopeResolver}: a document node gives the space
 * whose group its drive belongs to; a node of no space, a group of no usable
 * space, a failing lookup and an id that is not a node id all give none.
 */
public class DocumentSpaceScopeResolverTest {

  /**
   * A canonical node id is 32 lowercase hexadecimal characters. The last test alters each part of
   * that shape in turn.
   */
  private static final String NODE_ID = "0123456789abcdef0123456789abcdef";

  private DocumentFileService documentFileService;

  private SpaceService        spaceService;

  private DocumentSpaceScopeResolver resolver;

  @Before
  public void setUp() {
    documentFileService = mock(DocumentFileService.class);
    spaceService = mock(SpaceService.class);
    // Each test gets new mocks and a new resolver, so stubs from one test never answer in another.
    resolver = new DocumentSpaceScopeResolver(documentFileService, spaceService);
  }

  @Test
  public void nameIsTheOneTheToolDefinitionsGiveAndTheBeanIsWired() {
    // given the resolver name the tool definitions refer to
    assertEquals("document", resolver.getName());

    // and the bean is a service under the same profile as the tools
    assertTrue(DocumentSpaceScopeResolver.class.isAnnotationPresent(Service.class));
    assertEquals("mcp-server", DocumentSpaceScopeResolver.class.getAnnotation(Profile.class).value()[0]);
    // Comparing with the tool class's own profile means changing the profile on only one of the
    // two classes fails here.
    assertEquals(TranscriptExcerptMcpTool.class.getAnnotation(Profile.class).value()[0],
                 DocumentSpaceScopeResolver.class.getAnnotation(Profile.class).value()[0]);
  }

  @Test
  public void aNodeOfASpaceDriveGivesTheSpace() {
    when(documentFileService.getDocumentSpaceGroupId(NODE_ID)).thenReturn("/spaces/team");
    Space space = new Space();
    space.setId("12");
    when(spaceService.getSpaceByGroupId("/spaces/team")).thenReturn(space);

    // The space id "12" comes back as the Long 12. A non-numeric id gives none instead (shown
    // below).
    assertEquals(Long.valueOf(12), resolver.spaceOf(NODE_ID));
  }

  @Test
  public void aNodeOfNoSpaceGivesNone() {
    // given a node that belongs to no space group
    when(documentFileService.getDocumentSpaceGroupId(NODE_ID)).thenReturn(null);

    // when the resolver answers, then that is "no space" - never a guessed one
    assertNull(resolver.spaceOf(NODE_ID));

    // and no space is looked up without a group
    verify(spaceService, never()).getSpaceByGroupId(any());

    // and a group that isn't (or isn't any longer) a space group is the same
    when(documentFileService.getDocumentSpaceGroupId(NODE_ID)).thenReturn("/spaces/gone");
    // The mock answers null for the group, just as it would for a space that no longer exists.
    when(spaceService.getSpaceByGroupId("/spaces/gone")).thenReturn(null);
    assertNull(resolver.spaceOf(NODE_ID));

    // and a space without an identifier gives none
    Space noId = new Space();
    // This space is built with no id set.
    when(documentFileService.getDocumentSpaceGroupId(NODE_ID)).thenReturn("/spaces/noid");
    when(spaceService.getSpaceByGroupId("/spaces/noid")).thenReturn(noId);
    assertNull(resolver.spaceOf(NODE_ID));

    // and an identifier that isn't numeric gives none either
    Space notNumeric = mock(Space.class);
    // A non-numeric id must give none, and no parse exception may escape the resolver.
    when(notNumeric.getId()).thenReturn("abc");
    when(documentFileService.getDocumentSpaceGroupId(NODE_ID)).thenReturn("/spaces/abc");
    when(spaceService.getSpaceByGroupId("/spaces/abc")).thenReturn(notNumeric);
    assertNull(resolver.spaceOf(NODE_ID));
  }

  @Test
  public void aFailingLookupGivesNone() {
    // given documents' own service breaks
    when(documentFileService.getDocumentSpaceGroupId(NODE_ID)).thenThrow(new IllegalStateException("repository down"));

    // when the resolver answers, then it reports any failure as an absent space
    assertNull(resolver.spaceOf(NODE_ID));

    // and spaces' own service breaks the same way
    doReturn("/spaces/team").when(documentFileService).getDocumentSpaceGroupId(NODE_ID);
    // The group lookup was stubbed to throw, so it is re-stubbed with doReturn: calling it inside
    // when() would throw while stubbing. Only the space lookup fails now.
    when(spaceService.getSpaceByGroupId("/spaces/team")).thenThrow(new IllegalStateException("database down"));

    assertNull(resolver.spaceOf(NODE_ID));
  }

  @Test
  public void anIdThatIsNotANodeIdIsNotLookedUp() {
    // given lookups that would answer with a space id
    when(documentFileService.getDocumentSpaceGroupId(anyString())).thenReturn("/spaces/team");
    Space space = new Space();
    space.setId("12");
    when(spaceService.getSpaceByGroupId("/spaces/team")).thenReturn(space);

    // when the resolver is asked with anything that is not a canonical node id,
    // then none is ever answered, and the documents service is never reached
    assertNull(resolver.spaceOf(null));
    assertNull(resolver.spaceOf(""));
    // A short numeric id could be a space id. It must never be taken for a node id.
    assertNull(resolver.spaceOf("7"));                                // a space id, not a node id
    assertNull(resolver.spaceOf(NODE_ID.toUpperCase()));              // upper case
    assertNull(resolver.spaceOf(NODE_ID + "0"));                      // too long
    assertNull(resolver.spaceOf(" " + NODE_ID));                      // padded
    assertNull(resolver.spaceOf(NODE_ID.substring(1)));               // too short
    // This input keeps the length at 32, so only the hexadecimal check can refuse it.
    assertNull(resolver.spaceOf(NODE_ID.substring(1) + "g"));         // not hexadecimal

    // The shape is checked before any lookup. The anyString stub would otherwise answer space 12
    // for every input above.
    verify(documentFileService, never()).getDocumentSpaceGroupId(anyString());
  }
}
