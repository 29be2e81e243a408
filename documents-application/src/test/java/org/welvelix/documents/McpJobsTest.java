/*
 * Runs the transcript excerpt MCP tool and the document space scope resolver as a chosen user on
 * sample recordings. Each test picks its user through actAs, which sets the current
 * ConversationState, and the after-each hook clears it. The excerpt checks pin the tool's exact
 * text: the chapter list when no argument is given, one chapter, a time range, the messages for
 * bad arguments, and a refusal to read.
 */
package org.welvelix.documents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.welvelix.documents.StartedApplication.bean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.welvelix.documents.mcp.DocumentSpaceScopeResolver;
import org.welvelix.documents.mcp.TranscriptExcerptMcpTool;
import org.welvelix.portal.config.UserACL;
import org.welvelix.services.security.ConversationState;
import org.welvelix.social.core.space.spi.SpaceService;

/**
 * The MCP server's calls of the transcript excerpt tool and of the document scope resolver, as a
 * user, on the sample recordings of stubs/src/main/resources/jcr/sample-content.xml.
 */
class McpJobsTest {

  /** john's, done, with two chapters, speaker 2 named after the guest Ann Lee. */
  private static final String TEAM_CALL       = "7a5c0000000000000000000000000001";

  /** The marketing space's. */
  private static final String LAUNCH_BRIEFING = "7a5c0000000000000000000000000003";

  @AfterEach
  void signOut() {
    // Clears the user set by actAs so that no test starts as the previous test's user.
    ConversationState.setCurrent(null);
  }

  @Test
  void theChaptersOfATranscriptAreListed() throws Exception {
    // With no chapter and no range, the tool lists the chapters with their start times and ends
    // with a hint on how to read one.
    assertEquals("""
        Chapters of "team-call.mp3":
        1. [00:00 · 0s] The spring launch: The teaser is ready for March.
        2. [00:48 · 48s] The budget: The venue costs more; the total stays within the quarter.

        Read one with chapter (its number), or a part by time with from and to.""", excerpt("john", null, null, null));
  }

  @Test
  void theLastChapterIsReadToTheEndOfTheRecording() throws Exception {
    // Chapter 2 is the last one, so its range runs from its start, 00:48, to the recording's end,
    // 01:35, and includes every segment from there on.
    assertEquals("""
        Transcript of "team-call.mp3", chapter 2 "The budget", from 00:48 to 01:35:
        [00:48 · 48s] Speaker 1: Now the budget.
        [00:52 · 52s] Ann Lee: The event venue costs more than planned.
        [01:11 · 71s] Speaker 1: We keep the total within the quarter.""", excerpt("john", 2, null, null));
  }

  @Test
  void aTimeRangeIsRead() throws Exception {
    // Bounds accept mm:ss and plain seconds: 0:13 and 50 give 00:13 to 00:50. The segment starting
    // at 00:12, before the range's start, is still listed.
    assertEquals("""
        Transcript of "team-call.mp3" from 00:13 to 00:50:
        [00:12 · 12s] Ann Lee: The teaser is ready for March.
        [00:48 · 48s] Speaker 1: Now the budget.""", excerpt("john", null, "0:13", "50"));
  }

  @Test
  void badInputGetsTheToolsMessages() {
    // A chapter passed together with from and to is refused with the tool's own message, carried
    // by IllegalArgumentException.
    assertEquals("Pass either chapter (its number, 1 for the first listed), or from and to (a time range), not both.",
                 assertThrows(IllegalArgumentException.class, () -> excerpt("john", 1, "0:00", "0:30")).getMessage());
    // A bound that is neither mm:ss, h:mm:ss nor seconds, here 1:2x, gets a message that quotes it
    // back.
    assertEquals("'1:2x' is not a moment of the recording: write it mm:ss (23:00), h:mm:ss (1:02:30) or in seconds (1380).",
                 assertThrows(IllegalArgumentException.class, () -> excerpt("john", null, "1:2x", "2:00")).getMessage());
  }

  @Test
  void aUserWhoMayNotReadTheRecordingIsRefused() {
    // A user without read access to the recording gets IllegalAccessException from the tool
    // instead of a text.
    assertThrows(IllegalAccessException.class, () -> excerpt("mary", 1, null, null));
  }

  @Test
  void aSpaceDocumentIsScopedToItsSpaceAndAPersonalOneToNone() {
    // spaceOf returns a boxed space id for a document in a space library and null for one in a
    // personal drive.
    actAs("james");
    assertEquals(Long.valueOf(bean(SpaceService.class).getSpaceByGroupId("/spaces/marketing").getId()),
                 bean(DocumentSpaceScopeResolver.class).spaceOf(LAUNCH_BRIEFING));
    assertNull(bean(DocumentSpaceScopeResolver.class).spaceOf(TEAM_CALL));
  }

  /** As the host's MCP server calls the tool for a user. */
  private static String excerpt(String user, Integer chapter, String from, String to) throws Exception {
    actAs(user);
    // Chapter, from and to are passed through as given, with null meaning not set.
    return bean(TranscriptExcerptMcpTool.class).getTranscriptExcerpt(TEAM_CALL, chapter, from, to);
  }

  private static void actAs(String user) {
    // Builds the user's identity through UserACL and makes it the current conversation state, so
    // the calls that follow run as that user.
    ConversationState.setCurrent(new ConversationState(bean(UserACL.class).getUserIdentity(user)));
  }
}
