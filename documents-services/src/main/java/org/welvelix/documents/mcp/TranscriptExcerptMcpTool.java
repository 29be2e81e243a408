package org.welvelix.documents.mcp;

import io.meeds.mcp.server.plugin.McpToolPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.documents.model.AbstractNode;
import org.welvelix.documents.model.TranscriptSpeakers;
import org.welvelix.documents.model.TranscriptionState;
import org.welvelix.documents.service.DocumentFileService;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * MCP tool reading a part of an audio or video recording's transcript: one
 * chapter, or a time range.
 *
 * <p>
 * Called with neither a chapter nor a range, it lists the chapters of the
 * transcript. The lines it returns are labelled by speaker and time.
 */
@Service
@Profile("mcp-server")
public class TranscriptExcerptMcpTool implements McpToolPlugin {

  /** A time range reads at most half an hour. */
  public static final long MAX_RANGE_SECONDS = 30 * 60;

  // h:mm:ss, or mm:ss where the minutes may go past 59
  private static final Pattern CLOCK_MOMENT = Pattern.compile("(?:(\\d{1,3}):([0-5]\\d)|(\\d{1,5})):([0-5]\\d)");

  // Plain seconds, with up to three decimals
  private static final Pattern SECONDS_MOMENT = Pattern.compile("\\d{1,7}(?:\\.\\d{1,3})?");

  private static final String MSG_BAD_MOMENT =
                                             "'%s' is not a moment of the recording: write it mm:ss (23:00), h:mm:ss (1:02:30) or in seconds (1380).";

  private static final String MSG_ONE_MODE =
                                           "Pass either chapter (its number, 1 for the first listed), or from and to (a time range), not both.";

  private static final String MSG_BAD_RANGE = "'to' (%s) must come after 'from' (%s).";

  private static final String MSG_NO_CHAPTERS =
                                              "The transcript of this file has no chapters: read a part of it by time, with from and to.";

  private static final String MSG_BAD_CHAPTER =
                                              "The transcript of this file has %d chapters: pass a chapter from 1 to %d.";

  private static final String MSG_NOT_TIMED =
                                            "The transcript of this file has no timed lines, so no part of it can be read by chapter or by time. Read it whole with get_document_transcription_by_id, which also says why when there is no transcript.";

  /**
   * A single mapper is shared by all calls. It is only used for reading trees and is never
   * reconfigured.
   */
  private static final ObjectMapper MAPPER = JsonMapper.builder().build();

  private final DocumentFileService documentFileService;

  private final IdentityManager     identityManager;

  public TranscriptExcerptMcpTool(DocumentFileService documentFileService, IdentityManager identityManager) {
    this.documentFileService = documentFileService;
    this.identityManager = identityManager;
  }

  /**
   * Returns what is said in a chapter of a recording's transcript, or a part of
   * it designated by time. With neither, lists the transcript's chapters.
   *
   * @param documentId recording to read
   * @param chapter 1-based number of the chapter, exclusive with the time range
   * @param from start of the asked range, in {@code mm:ss}, {@code h:mm:ss} or
   *          seconds, exclusive with the chapter number
   * @param to end of the asked range, same shapes as {@code from}
   * @return the lines said in the range, labelled by speaker and time,
   *         announcing a next range when the asked range is longer than one
   *         call reads
   * @throws IllegalAccessException when the current user cannot read the
   *           document
   * @throws ObjectNotFoundException when no document matches
   */
  public String getTranscriptExcerpt(String documentId,
                                     Integer chapter,
                                     String from,
                                     String to) throws IllegalAccessException, ObjectNotFoundException {
    if (StringUtils.isBlank(documentId)) {
      throw new IllegalArgumentException("The 'document_id' parameter is mandatory: the recording's documentId.");
    }
    // A blank from or to counts as absent. Giving only one of them still selects a range, and
    // parseMoment then refuses the missing one.
    boolean byRange = StringUtils.isNotBlank(from) || StringUtils.isNotBlank(to);
    if (chapter != null && byRange) {
      throw new IllegalArgumentException(MSG_ONE_MODE);
    }

    // Neither a chapter nor a range: list the chapters
    if (chapter == null && !byRange) {
      return listChapters(documentId);
    }

    double start = 0;
    double end = 0;
    if (byRange) {
      start = parseMoment(from, "from");
      end = parseMoment(to, "to");
      // An empty range, where to equals from, is refused along with a reversed one.
      if (end <= start) {
        throw new IllegalArgumentException(MSG_BAD_RANGE.formatted(to, from));
      }
    } else if (chapter < 1) {
      throw new IllegalArgumentException("'chapter' is a chapter's number, 1 for the first listed.");
    }

    // The document is fetched for the current user before any transcript data, so an unknown or
    // unreadable document fails first.
    AbstractNode document = documentFileService.getDocumentById(documentId, getCurrentUserName());

    long identityId = getCurrentUserIdentityId();
    // Chapter and range reads both need timed lines. A missing, unparsable or non-array transcript
    // is refused here, before chapters are looked at.
    JsonNode segments = readTimedLines(documentId, identityId);
    // The transcript ends at the latest moment of its timed lines
    double transcriptEnd = 0;
    // Invalid times read as -1 and so never raise the end. With no valid line, the end stays 0.
    for (JsonNode segment : segments) {
      transcriptEnd = Math.max(transcriptEnd, Math.max(readSeconds(segment, "start"), readSeconds(segment, "end")));
    }

    String part = "";
    if (!byRange) {
      List<JsonNode> chapters = readChapters(documentId, identityId);
      if (chapters.isEmpty()) {
        throw new IllegalArgumentException(MSG_NO_CHAPTERS);
      }
      // Chapters are numbered 1-based in the order listChapters shows them. Only the upper bound
      // is checked here, since chapter < 1 was refused earlier.
      if (chapter > chapters.size()) {
        throw new IllegalArgumentException(MSG_BAD_CHAPTER.formatted(chapters.size(), chapters.size()));
      }
      JsonNode selected = chapters.get(chapter - 1);
      start = selected.get("start").asDouble();
      // A chapter runs to the next one, to the end of the recording for the last
      end = chapter < chapters.size() ? chapters.get(chapter).get("start").asDouble()
                                      : getRecordingEnd(documentId, identityId, transcriptEnd);
      // The next chapter may start at or before this one, or the recording end may be 0. The range
      // is then widened to the transcript's end, and to at least one second, so it is never empty.
      if (end <= start) {
        end = Math.max(transcriptEnd, start + 1);
      }
      part = ", chapter %d \"%s\",".formatted(chapter, StringUtils.trim(selected.get("title")
                                                                                                        .asString()));
    }

    double wantedEnd = end;
    // The asked end is kept in wantedEnd before capping, so the follow-up hint can cover the rest
    // of the request rather than only the next half hour.
    boolean capped = (end - start) > MAX_RANGE_SECONDS;
    if (capped) {
      end = start + MAX_RANGE_SECONDS;
    }

    Map<String, String> speakers = documentFileService.getTranscriptionSpeakers(documentId, identityId);
    List<String> lines = new ArrayList<>();
    for (JsonNode segment : segments) {
      double instant = readSeconds(segment, "start");
      String text = segment.hasNonNull("text") ? StringUtils.trimToNull(segment.get("text").asString()) : null;
      // Lines without text, or without a valid start, are skipped even when their end falls in the
      // range.
      if (text == null || instant < 0 || !overlaps(instant, readSeconds(segment, "end"), start, end)) {
        continue;
      }
      String speaker = segment.hasNonNull("speaker") ? segment.get("speaker").asString() : null;
      lines.add(TranscriptSpeakers.formatLine(instant, TranscriptSpeakers.speakerName(speaker, speakers, this::getFullName), text));
    }

    // The range shows the capped end, not the asked one.
    String range = "from %s to %s".formatted(TranscriptSpeakers.formatMoment(start), TranscriptSpeakers.formatMoment(end));
    if (lines.isEmpty()) {
      // When no chapter is named, a lone comma keeps the sentence punctuated as it is with a
      // chapter.
      return "Nothing is said %s in the transcript of \"%s\"%s which ends at %s.".formatted(range,
                                                                                            document.getName(),
                                                                                            part.isEmpty() ? "," : part,
                                                                                            TranscriptSpeakers.formatMoment(transcriptEnd));
    }
    StringBuilder excerpt = new StringBuilder("Transcript of \"%s\"%s %s:\n".formatted(document.getName(), part, range));
    excerpt.append(String.join("\n", lines));
    // The rest stops at the asked end or the transcript's last moment, whichever comes first,
    // rounded up to whole seconds. For example, asking 0 to 3600 on a transcript ending at 2400.4
    // reads 0 to 1800 and proposes 1800 to 2401.
    double restEnd = Math.ceil(Math.min(wantedEnd, transcriptEnd));
    // A follow-up is proposed only when the range was cut, the cut falls before the transcript
    // ends, and at least a whole second remains past the cut. This avoids pointing to an empty
    // range.
    if (capped && end < transcriptEnd && restEnd > Math.floor(end)) {
      String next = TranscriptSpeakers.formatMoment(end);
      String rest = TranscriptSpeakers.formatMoment(restEnd);
      excerpt.append("\n\nThe excerpt stops at %s: one call reads %d minutes at most. Call again with from %s and to %s for what follows.".formatted(next,
                                                                                                                             MAX_RANGE_SECONDS
                                                                                                                                              / 60,
                                                                                                                             next,
                                                                                                                             rest));
    }
    return excerpt.toString();
  }

  /**
   * Lists the chapters of a recording's transcript, numbered as the chapter
   * parameter reads them, with their start and summary.
   */
  private String listChapters(String documentId) throws IllegalAccessException, ObjectNotFoundException {
    AbstractNode document = documentFileService.getDocumentById(documentId, getCurrentUserName());
    List<JsonNode> chapters = readChapters(documentId, getCurrentUserIdentityId());

    if (chapters.isEmpty()) {
      // No chapters is not a dead end: the whole reading stays within reach
      return ("The transcript of \"%s\" has no chapters: read a part of it by time with from and to, or the whole of it with"
          + " get_document_transcription_by_id.")
                                                         .formatted(document.getName());
    }
    StringBuilder list = new StringBuilder("Chapters of \"%s\":".formatted(document.getName()));
    for (int i = 0; i < chapters.size(); i++) {
      JsonNode chapter = chapters.get(i);
      list.append("\n%d. %s %s".formatted(i + 1,
                                          TranscriptSpeakers.formatMarker(chapter.get("start").asDouble()),
                                          StringUtils.trim(chapter.get("title").asString())));
      String summary = chapter.hasNonNull("summary") ? StringUtils.trimToNull(chapter.get("summary").asString()) : null;
      if (summary != null) {
        list.append(": ").append(summary);
      }
    }
    return list.append("\n\nRead one with chapter (its number), or a part by time with from and to.").toString();
  }

  /**
   * Reads a moment of the recording. In {@code mm:ss}, {@code h:mm:ss}, or
   * seconds.
   *
   * @param value the moment as the model wrote it
   * @param name the parameter, to word a refusal
   * @return the moment in seconds
   */
  static double parseMoment(String value, String name) {
    String moment = StringUtils.trimToNull(value);
    if (moment == null) {
      throw new IllegalArgumentException("The '%s' parameter is mandatory: %s".formatted(name, MSG_BAD_MOMENT.formatted("")));
    }
    // Only the plain-seconds form accepts decimals, for example "1380.5". The clock forms are
    // whole seconds.
    if (SECONDS_MOMENT.matcher(moment).matches()) {
      return Double.parseDouble(moment);
    }
    Matcher clock = CLOCK_MOMENT.matcher(moment);
    if (!clock.matches()) {
      throw new IllegalArgumentException(MSG_BAD_MOMENT.formatted(moment));
    }
    // Group 4 is always the seconds. Groups 1 and 2 hold hours and minutes, while group 3 alone
    // holds minutes. For example, "1:02:30" gives 3750 and "75:10" gives 4510.
    long seconds = Long.parseLong(clock.group(4));
    if (clock.group(1) != null) {
      return Long.parseLong(clock.group(1)) * 3600 + Long.parseLong(clock.group(2)) * 60 + seconds;
    }
    return Long.parseLong(clock.group(3)) * 60 + seconds;
  }

  /**
   * Reads the transcript as timed lines. A transcript that is missing or not
   * stored as a list of timed lines cannot be read by chapter or by time.
   */
  private JsonNode readTimedLines(String documentId, long identityId) throws IllegalAccessException, ObjectNotFoundException {
    String segments = documentFileService.getTranscriptionSegments(documentId, identityId);
    if (StringUtils.isBlank(segments)) {
      throw new IllegalStateException(MSG_NOT_TIMED);
    }
    JsonNode timedLines;
    try {
      timedLines = MAPPER.readTree(segments);
    } catch (JacksonException e) {
      throw new IllegalStateException(MSG_NOT_TIMED, e);
    }
    if (!timedLines.isArray()) {
      throw new IllegalStateException(MSG_NOT_TIMED);
    }
    return timedLines;
  }

  /**
   * The chapters of a transcript that have a title and a start, in the order
   * they were written.
   *
   * Malformed chapters read as no chapters.
   */
  private List<JsonNode> readChapters(String documentId, long identityId) throws IllegalAccessException, ObjectNotFoundException {
    String chapters = documentFileService.getTranscriptionChapters(documentId, identityId);
    if (StringUtils.isBlank(chapters)) {
      return List.of();
    }
    List<JsonNode> result = new ArrayList<>();
    try {
      for (JsonNode chapter : MAPPER.readTree(chapters)) {
        String title = chapter.hasNonNull("title") ? StringUtils.trimToNull(chapter.get("title").asString()) : null;
        // Chapters without a title or a valid start are dropped. The remaining ones keep their
        // stored order, not start order, and this order defines the chapter numbers.
        if (title != null && readSeconds(chapter, "start") >= 0) {
          result.add(chapter);
        }
      }
    } catch (JacksonException e) {
      return List.of();
    }
    return result;
  }

  /**
   * The end of the recording, so that the last chapter can be read.
   *
   * The last timed word fills in when nothing has been measured, or answers a
   * transcript that runs longer than the file reads.
   */
  private double getRecordingEnd(String documentId, long identityId, double transcriptEnd) throws IllegalAccessException,
                                                                                           ObjectNotFoundException {
    TranscriptionState state = documentFileService.getTranscriptionState(documentId, identityId);
    Long duration = (state == null) ? null : state.durationSeconds();
    // A measured duration shorter than the last timed line is raised to that line, so the last
    // chapter never ends before its own words.
    return (duration != null && duration > 0) ? Math.max(duration, transcriptEnd) : transcriptEnd;
  }

  // A line belongs to the part when it starts before its end and ends after its
  // start; a line without an end belongs when it starts within the part
  private static boolean overlaps(double lineStart, double lineEnd, double start, double end) {
    // Ends are exclusive on both sides. In a part from 20 to 40, a line from 10 to 20 is left out
    // and a line starting at 40 is left out. A line from 1790 to 1810 shows in both halves of a
    // capped read split at 1800.
    return lineStart < end && (lineEnd >= 0 ? lineEnd > start : lineStart >= start);
  }

  // -1 when the field is missing, not a number, not finite or negative
  private static double readSeconds(JsonNode node, String field) {
    JsonNode value = node.get(field);
    // -1 marks an unusable time. Callers test for >= 0 rather than for presence.
    return (value != null && value.isNumber() && Double.isFinite(value.asDouble()) && value.asDouble() >= 0) ? value.asDouble() : -1;
  }

  /**
   * The full name of a speaker attributed on the transcript, when it is an
   * identity of the platform: an anonymous label like {@code speaker_0} names
   * nobody and reads as it is written, and so does an account that was deleted.
   *
   * @param identityId identity attributed to a line, as the model recorded it
   * @return the identity's full name, {@code null} when it names nobody
   */
  private String getFullName(String identityId) {
    // Labels that are not positive numbers, such as "speaker_0", parse to 0 and name nobody.
    long id = NumberUtils.toLong(identityId, 0);
    if (id <= 0) {
      return null;
    }
    Identity identity = identityManager.getIdentity(id);
    return (identity == null || identity.isDeleted() || identity.getProfile() == null) ? null :
                                                                                        StringUtils.trimToNull(identity.getProfile()
                                                                                                                       .getFullName());
  }

  private long getCurrentUserIdentityId() {
    return identityManager.getOrCreateUserIdentity(getCurrentUserName()).getIdentityId();
  }

}
