package org.welvelix.documents.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.meeds.mcp.server.model.SimpleToolDefinition;
import io.meeds.mcp.server.util.McpToolUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.documents.model.FileNode;
import org.welvelix.documents.model.TranscriptionState;
import org.welvelix.documents.service.DocumentFileService;
import org.welvelix.services.security.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.manager.IdentityManager;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Tests of the transcript excerpt tool: the time references that are accepted
 * and the ones that are refused, the bounds of a range, the speakers, the
 * chapters, the access check before any read, the per-call limit, then the
 * shape of the tool itself.
 */
@ExtendWith(MockitoExtension.class)
class TranscriptExcerptMcpToolTest {

  private static final String USERNAME = "john";

  private static final long   USER     = 100L;

  private static final String DOC      = "be0688cd7f00010134384ab7e1b15a48";

  @Mock
  private DocumentFileService documentFileService;

  @Mock
  private IdentityManager     identityManager;

  private TranscriptExcerptMcpTool tool;

  @BeforeEach
  void setUp() throws Exception {
    // the calling identity is fixed for the tests
    tool = new TranscriptExcerptMcpTool(documentFileService, identityManager) {
      @Override
      public Identity getCurrentUserAclIdentity() {
        return new Identity(USERNAME);
      }
    };
    // Stubs are lenient because each test uses only some of them, and the strict stubbing of
    // MockitoExtension fails on unused ones.
    lenient().when(identityManager.getOrCreateUserIdentity(USERNAME))
             .thenReturn(new org.welvelix.social.core.identity.model.Identity(String.valueOf(USER)));
    FileNode file = new FileNode();
    file.setName("Office hours.mp4");
    lenient().when(documentFileService.getDocumentById(DOC, USERNAME)).thenReturn(file);
    lenient().when(documentFileService.getTranscriptionSegments(DOC, USER)).thenReturn(SEGMENTS);
    // speaker 1 is a platform identity, speaker 2 is only called by its name
    lenient().when(documentFileService.getTranscriptionSpeakers(DOC, USER))
             .thenReturn(Map.of("1", "11", "2", "name:Alice"));
    org.welvelix.social.core.identity.model.Identity john =
        new org.welvelix.social.core.identity.model.Identity("11");
    Profile profile = new Profile(john);
    profile.setProperty("fullName", "John Smith");
    john.setProfile(profile);
    // Speaker 1 maps to "11", so its name comes from this identity's full name.
    lenient().when(identityManager.getIdentity(11L)).thenReturn(john);
  }

  @Test
  void aRangeGivesTheLinesSaidInItWithTheirMomentAndSpeaker() throws Exception {
    // 23:00 to 31:00 is 1380s to 1860s. The line starting at 1370.4 is kept because it runs on
    // past 1380, and the line starting at 1860 is not. Each moment shows whole seconds (1370.4
    // gives 1370s), and text is trimmed of blanks.
    assertEquals("Transcript of \"Office hours.mp4\" from 23:00 to 31:00:\n"
                     + "[22:50 · 1370s] John Smith: Let's talk pricing.\n"
                     + "[23:02 · 1382s] Alice: Per seat, I think.\n"
                     + "[23:20 · 1400s] Agreed.\n"
                     + "[25:00 · 1500s] Speaker 3: Next point.",
                 tool.getTranscriptExcerpt(DOC, null, "23:00", "31:00"));
  }

  @Test
  void theRangeBoundsAreStrict() throws Exception {
    // a line said at from is kept, one said before it is not
    String excerpt = tool.getTranscriptExcerpt(DOC, null, "1382", "1501");
    assertFalse(excerpt.contains("pricing"));
    assertTrue(excerpt.contains("Per seat"));
    assertTrue(excerpt.contains("Next point"));
    // a line said before from is left out
    assertFalse(tool.getTranscriptExcerpt(DOC, null, "1501", "1800").contains("Next point"));
  }

  @Test
  void aMomentIsReadInThreeForms() {
    // 23 × 60 = 1380. Below, 1 × 3600 + 2 × 60 + 30 = 3750, read after trimming the blanks.
    assertEquals(1380D, TranscriptExcerptMcpTool.parseMoment("23:00", "from"));
    assertEquals(3750D, TranscriptExcerptMcpTool.parseMoment(" 1:02:30 ", "from"));
    assertEquals(1380D, TranscriptExcerptMcpTool.parseMoment("1380", "from"));
    assertEquals(1380.5D, TranscriptExcerptMcpTool.parseMoment("1380.5", "from"));
    // 1:05 is read as mm:ss, two fields as in the displayed moments
    assertEquals(65D, TranscriptExcerptMcpTool.parseMoment("1:05", "from"));
    // out-of-range fields, not a time, a negative, fields of one digit,
    // a bare seconds count too long, four fields
    for (String bad : List.of("23:60", "1:60:00", "abc", "-5", "1:2:3", "12345678",
                              "1:02:30:00")) {
      IllegalArgumentException refusal = assertThrows(IllegalArgumentException.class,
                                                      () -> TranscriptExcerptMcpTool
                                                          .parseMoment(bad, "from"),
                                                      bad);
      assertTrue(refusal.getMessage().contains("mm:ss"), bad);
    }
    assertThrows(IllegalArgumentException.class,
                 () -> TranscriptExcerptMcpTool.parseMoment(" ", "to"));
  }

  @Test
  void aRangeEndingBeforeItStartsIsRefused() throws Exception {
    assertThrows(IllegalArgumentException.class,
                 () -> tool.getTranscriptExcerpt(DOC, null, "31:00", "23:00"));
    // an empty range
    assertThrows(IllegalArgumentException.class,
                 () -> tool.getTranscriptExcerpt(DOC, null, "23:00", "1380"));
    // a blank document id
    assertThrows(IllegalArgumentException.class,
                 () -> tool.getTranscriptExcerpt(" ", null, "23:00", "31:00"));
    // and no file is read for any of them
    verify(documentFileService, never()).getDocumentById(anyString(), anyString());
  }

  @Test
  void aLongRangeStopsAtTheMostOneCallReads() throws Exception {
    // The cap is 1800s from the start: 1300 + 1800 = 3100, that is 51:40. "Out of range." at 1860
    // fits, while "Bye." at 3590 does not.
    String capped = tool.getTranscriptExcerpt(DOC, null, "1300", "3600");
    // the range is longer than the 30 minutes one call reads: the excerpt stops
    // there and says how to read what follows
    assertTrue(capped.startsWith("Transcript of \"Office hours.mp4\" from 21:40 to 51:40:"));
    assertTrue(capped.contains("Out of range."));
    assertFalse(capped.contains("Bye."));
    assertTrue(capped.endsWith("The excerpt stops at 51:40: one call reads 30 minutes at most. "
        + "Call again with from 51:40 and to 1:00:00 for what follows."));
    // a fractional end is rounded up in the note
    String fractional = tool.getTranscriptExcerpt(DOC, null, "0", "1800.5");
    assertTrue(fractional.endsWith("Call again with from 30:00 and to 30:01 for what follows."),
               fractional);
    // a range whose first 30 minutes reach past the last line ends without the note
    String last = tool.getTranscriptExcerpt(DOC, null, "3000", "9000");
    assertTrue(last.endsWith("[59:50 · 3590s] John Smith: Bye."));
  }

  @Test
  void aRangeWithNothingSaidSaysWhereTheTranscriptEnds() throws Exception {
    // a range past the last line of the transcript
    assertEquals("Nothing is said from 1:10:00 to 1:20:00 in the transcript of "
                     + "\"Office hours.mp4\", which ends at 1:00:00.",
                 tool.getTranscriptExcerpt(DOC, null, "1:10:00", "1:20:00"));
  }

  @Test
  void aTranscriptWithoutTimedLinesPointsToTheWholeOne() throws Exception {
    // No segments, unreadable JSON or a non-array all raise IllegalStateException rather than
    // giving an empty excerpt.
    when(documentFileService.getTranscriptionSegments(DOC, USER)).thenReturn(null);
    IllegalStateException none = assertThrows(IllegalStateException.class,
                                              () -> tool.getTranscriptExcerpt(DOC, null, "0", "60"));
    assertTrue(none.getMessage().contains("get_document_transcription_by_id"));
    // a transcript that cannot be read is as good as none
    when(documentFileService.getTranscriptionSegments(DOC, USER)).thenReturn("{not json");
    assertThrows(IllegalStateException.class,
                 () -> tool.getTranscriptExcerpt(DOC, null, "0", "60"));
    // so is an object that is not a list of lines
    when(documentFileService.getTranscriptionSegments(DOC, USER)).thenReturn("{\"start\":0}");
    assertThrows(IllegalStateException.class,
                 () -> tool.getTranscriptExcerpt(DOC, null, "0", "60"));
  }

  @Test
  void aUserWhoCannotReadTheFileReadsNothing() throws Exception {
    // whether the file is denied or gone, the tool goes no further
    when(documentFileService.getDocumentById(DOC, USERNAME))
        .thenThrow(new IllegalAccessException("denied"))
        .thenThrow(new ObjectNotFoundException("gone"));
    assertThrows(IllegalAccessException.class,
                 () -> tool.getTranscriptExcerpt(DOC, null, "0", "60"));
    assertThrows(ObjectNotFoundException.class,
                 () -> tool.getTranscriptExcerpt(DOC, null, "0", "60"));
    verify(documentFileService, never()).getTranscriptionSegments(anyString(), anyLong());
  }

  @Test
  void aChapterRunsToTheNextOne() throws Exception {
    // Of the five entries, only Welcome (0), Pricing (1380) and Wrap-up (1860) count. Chapter 2
    // thus runs from 1380 to 1860, and its title is trimmed.
    when(documentFileService.getTranscriptionChapters(DOC, USER)).thenReturn(CHAPTERS);
    // chapters with a blank title or no start are left out of the count: the
    // second chapter is Pricing, read until the next one begins
    assertEquals("Transcript of \"Office hours.mp4\", chapter 2 \"Pricing\", from 23:00 to 31:00:\n"
                     + "[22:50 · 1370s] John Smith: Let's talk pricing.\n"
                     + "[23:02 · 1382s] Alice: Per seat, I think.\n"
                     + "[23:20 · 1400s] Agreed.\n"
                     + "[25:00 · 1500s] Speaker 3: Next point.",
                 tool.getTranscriptExcerpt(DOC, 2, null, ""));
  }

  @Test
  void theLastChapterRunsToTheEndOfTheRecording() throws Exception {
    when(documentFileService.getTranscriptionChapters(DOC, USER)).thenReturn(CHAPTERS);
    // Without a measured duration, the last chapter ends at the last line's end, 3600.
    String last = tool.getTranscriptExcerpt(DOC, 3, null, null);
    assertTrue(last.startsWith("Transcript of \"Office hours.mp4\", chapter 3 \"Wrap-up\", "
                                   + "from 31:00 to 1:00:00:"), last);
    assertTrue(last.contains("Out of range.") && last.endsWith("Bye."), last);
    // with a measured duration the last chapter runs to it, within the 30
    // minutes one call reads
    when(documentFileService.getTranscriptionState(DOC, USER))
        .thenReturn(TranscriptionState.builder().durationSeconds(5400L).build());
    String measured = tool.getTranscriptExcerpt(DOC, 3, null, null);
    assertTrue(measured.startsWith("Transcript of \"Office hours.mp4\", chapter 3 \"Wrap-up\", "
                                       + "from 31:00 to 1:01:00:"), measured);
    assertTrue(measured.endsWith("Bye."), measured);
    // a chapter bigger than 30 minutes is read in parts like another range
    when(documentFileService.getTranscriptionChapters(DOC, USER))
        .thenReturn("[{\"start\":0,\"title\":\"All\"}]");
    // The chapter starts at 0, so the cap falls at 1800, that is 30:00.
    String capped = tool.getTranscriptExcerpt(DOC, 1, null, null);
    assertTrue(capped.startsWith("Transcript of \"Office hours.mp4\", chapter 1 \"All\", "
                                     + "from 00:00 to 30:00:"), capped);
    assertTrue(capped.endsWith("Call again with from 30:00 and to 1:00:00 for what follows."),
               capped);
  }

  @Test
  void aChapterTheTranscriptDoesNotHaveIsRefused() throws Exception {
    // Chapters count from 1. A chapter given with from or to, even only to, is refused too.
    assertThrows(IllegalArgumentException.class,
                 () -> tool.getTranscriptExcerpt(DOC, 0, null, null));
    assertThrows(IllegalArgumentException.class,
                 () -> tool.getTranscriptExcerpt(DOC, 1, "23:00", "31:00"));
    assertThrows(IllegalArgumentException.class,
                 () -> tool.getTranscriptExcerpt(DOC, 1, null, "31:00"));
    // and none of them reads the file
    verify(documentFileService, never()).getDocumentById(anyString(), anyString());
    // the message says how far the chapters reach
    when(documentFileService.getTranscriptionChapters(DOC, USER)).thenReturn(CHAPTERS).thenReturn(null);
    IllegalArgumentException beyond = assertThrows(IllegalArgumentException.class,
                                                   () -> tool.getTranscriptExcerpt(DOC, 4, null, null));
    assertEquals("The transcript of this file has 3 chapters: pass a chapter from 1 to 3.",
                 beyond.getMessage());
    // a transcript without chapters points to a range by time
    IllegalArgumentException none = assertThrows(IllegalArgumentException.class,
                                                 () -> tool.getTranscriptExcerpt(DOC, 1, null, null));
    assertTrue(none.getMessage().contains("from and to"), none.getMessage());
  }

  @Test
  void calledAloneTheToolListsTheChapters() throws Exception {
    // The first call lists the chapters and the second finds none. In the listing, 3919.4 shows as
    // 1:05:19 · 3919s, summaries are trimmed and a chapter without one has no colon. Blank titles
    // and missing starts are left out, as in the numbering.
    when(documentFileService.getTranscriptionChapters(DOC, USER)).thenReturn(CHAPTERS_WITH_SUMMARIES)
                                                                   .thenReturn(null);
    // a blank from or to is read as absent
    assertEquals("Chapters of \"Office hours.mp4\":\n"
                     + "1. [00:00 · 0s] Welcome: Hello all.\n"
                     + "2. [23:00 · 1380s] Pricing: Per seat or flat.\n"
                     + "3. [1:05:19 · 3919s] Wrap-up\n"
                     + "\n"
                     + "Read one with chapter (its number), or a part by time with from and to.",
                 tool.getTranscriptExcerpt(DOC, null, null, " "));
    // a transcript without chapters leads to the whole one
    assertEquals("The transcript of \"Office hours.mp4\" has no chapters: read a part of it by "
                     + "time with from and to, or the whole of it with get_document_transcription_by_id.",
                 tool.getTranscriptExcerpt(DOC, null, "", null));
    // and the listing reads no line of the transcript
    verify(documentFileService, never()).getTranscriptionSegments(anyString(), anyLong());
  }

  @Test
  void aUserWhoCannotReadTheFileListsNoChapters() throws Exception {
    when(documentFileService.getDocumentById(DOC, USERNAME))
        .thenThrow(new IllegalAccessException("denied"));
    assertThrows(IllegalAccessException.class,
                 () -> tool.getTranscriptExcerpt(DOC, null, null, null));
    // A refused file never reaches the chapters either.
    verify(documentFileService, never()).getTranscriptionChapters(anyString(), anyLong());
  }

  @Test
  void theOnlyToolIsTheExcerpt() {
    // the excerpt is the only public method of the tool
    List<String> tools = Arrays.stream(TranscriptExcerptMcpTool.class.getDeclaredMethods())
                               .filter(m -> Modifier.isPublic(m.getModifiers()))
                               .map(Method::getName)
                               .toList();
    // parseMoment is called from this test, so it must stay non-public or this list would hold two
    // names.
    assertEquals(List.of("getTranscriptExcerpt"), tools);
  }

  @Test
  void theDefinitionArgumentsAreTheMethodParameters() throws Exception {
    // the definition is read from where the class runs from
    java.net.URL classes = TranscriptExcerptMcpTool.class.getProtectionDomain()
                                                         .getCodeSource()
                                                         .getLocation();
    // The location is taken as a directory holding the definitions file, as when the tests run
    // from compiled classes.
    java.net.URL url = new File(new File(classes.toURI()), "ai-tool-definitions.json")
        .toURI()
        .toURL();
    SimpleToolDefinition definition = McpToolUtils.parseToolDefinitions(url)
                                                  .stream()
                                                  .filter(t -> "get_transcript_excerpt".equals(t.getName()))
                                                  .findFirst()
                                                  .orElseThrow();
    JsonNode schema = JsonMapper.builder().build().readTree(definition.getInputSchema());
    // Schema names are snake_case and parameters camelCase: document_id becomes documentId before
    // comparing.
    List<String> arguments = schema.get("properties").propertyNames().stream()
                                   .map(name -> java.util.regex.Pattern.compile("_([a-z])")
                                                                       .matcher(name)
                                                                       .replaceAll(m -> m.group(1).toUpperCase()))
                                   .toList();
    Method method =
        TranscriptExcerptMcpTool.class.getMethod("getTranscriptExcerpt",
                                                 String.class,
                                                 Integer.class,
                                                 String.class,
                                                 String.class);
    // Parameter names come out as arg0, arg1… unless the class is compiled keeping parameter
    // names. Order counts too, since two lists are compared.
    assertEquals(Stream.of(method.getParameters()).map(java.lang.reflect.Parameter::getName).toList(),
                 arguments);
    // only the document id is required
    assertEquals(List.of("document_id"),
                 schema.get("required").valueStream().map(JsonNode::asString).toList());
  }

  /**
   * Timed lines of the transcript: speaker 1 is a platform identity, speaker 2
   * is only known by its name, speaker 3 has no mapping, one line has no speaker
   * and one has no end.
   */
  private static final String SEGMENTS = """
      [{"start":1370.4,"end":1382,"text":" Let's talk pricing. ","speaker":"1"},
       {"start":1382,"end":1400,"text":"Per seat, I think.","speaker":"2"},
       {"start":1400,"end":1410,"text":"Agreed."},
       {"start":1500,"text":"Next point.","speaker":"3"},
       {"start":1860,"end":1870,"text":"Out of range.","speaker":"1"},
       {"start":3590,"end":3600,"text":"Bye.","speaker":"1"}]
      """;

  /**
   * Chapters, one with a blank title and one without a start.
   */
  private static final String CHAPTERS = """
      [{"start":0,"index":0,"title":"Welcome"},
       {"start":600,"index":1,"title":"  "},
       {"start":1380,"index":2,"title":" Pricing "},
       {"index":3,"title":"No start"},
       {"start":1860,"index":4,"title":"Wrap-up"}]
      """;

  /**
   * Chapters with summaries, one of them padded with blanks, some without a
   * summary.
   */
  private static final String CHAPTERS_WITH_SUMMARIES = """
      [{"start":0,"title":"Welcome","summary":" Hello all. "},
       {"start":600,"title":"  "},
       {"start":1380,"title":" Pricing ","summary":"Per seat or flat."},
       {"title":"No start"},
       {"start":3919.4,"title":"Wrap-up"}]
      """;

}
