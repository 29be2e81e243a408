package org.welvelix.documents.model;

import java.util.Map;
import java.util.function.Function;

/**
 * Shared rules for speaker identity inside a transcript.
 *
 * <p>A speaker assignment value is either an <b>identity id</b> or a
 * <b>guest name</b>, stored prefixed {@value #GUEST_PREFIX}.</p>
 */
public final class TranscriptSpeakers {

  /** Prefix marking an assignment value as a guest name. */
  public static final String GUEST_PREFIX = "name:";

  /** Fallback label prefix for a speaker nobody has named. */
  public static final String SPEAKER_LABEL = "Speaker";

  private TranscriptSpeakers() {
    // Utility class
  }

  /**
   * @param value an assignment value as stored
   * @return true when it names a guest rather than points at an identity
   */
  public static boolean isGuest(String value) {
    // Null is never a guest.
    return value != null && value.startsWith(GUEST_PREFIX);
  }

  /**
   * @param value an assignment value as stored
   * @return the bare guest name, or null when it is not a guest name
   */
  public static String guestName(String value) {
    // "name:Alice" gives "Alice". The prefix on its own gives an empty name, which speakerName
    // turns into the placeholder.
    return isGuest(value) ? value.substring(GUEST_PREFIX.length()) : null;
  }

  /**
   * The human label for a diarized speaker.
   *
   * @param speaker            the diarization label
   * @param speakers           the speaker assignments map (may be null)
   * @param fullNameOfIdentity resolves an identity id to its full name
   * @return the guest name, else the participant's full name, else the
   *         placeholder {@code "Speaker N"}; null for a blank/null speaker
   */
  public static String speakerName(String speaker, Map<String, String> speakers, Function<String, String> fullNameOfIdentity) {
    // A blank label resolves to no name, so formatTurn prints the text alone.
    if (speaker == null || speaker.isBlank()) {
      return null;
    }
    // A null map or an unassigned label leaves the value null, and the placeholder is used.
    String value = speakers == null ? null : speakers.get(speaker);
    String name = null;
    // The guest check comes first, so a guest value is never passed to the identity resolver.
    if (isGuest(value)) {
      name = guestName(value);
    } else if (value != null && !value.isBlank() && fullNameOfIdentity != null) {
      name = fullNameOfIdentity.apply(value);
    }
    // A resolver that returns null or blank also falls back. For example, label "2" with no
    // assignment gives "Speaker 2".
    return (name == null || name.isBlank()) ? SPEAKER_LABEL + " " + speaker : name;
  }

  /**
   * Formats a relative moment as {@code mm:ss} / {@code h:mm:ss} (hours only
   * when non-zero).
   *
   * @param seconds the moment in seconds
   * @return the moment as duration
   */
  public static String formatMoment(double seconds) {
    // 3725.9 seconds floors to 3725, giving "1:02:05". 125 seconds gives "02:05", because hours
    // are dropped when zero.
    long whole = wholeSeconds(seconds);
    long hours = whole / 3600;
    long minutes = (whole % 3600) / 60;
    long remainder = whole % 60;
    return hours > 0 ? "%d:%02d:%02d".formatted(hours, minutes, remainder)
                     : "%02d:%02d".formatted(minutes, remainder);
  }

  /**
   * The bracketed moment marker ({@code [mm:ss · Ns]}), adding the whole
   * seconds offset to the formatted moment.
   *
   * @param seconds the moment offset, seconds from the start of the audio
   * @return the formatted marker
   */
  public static String formatMarker(double seconds) {
    // Both parts use the same floored seconds. For example, 125.7 gives "[02:05 · 125s]".
    return "[%s \u00b7 %ds]".formatted(formatMoment(seconds), wholeSeconds(seconds));
  }

  /**
   * One transcript line: moment marker, speaker name, text.
   *
   * @param start   the utterance start, seconds
   * @param name    the resolved speaker name (null for an unlabelled turn)
   * @param text    the utterance text
   * @return the formatted line
   */
  public static String formatLine(double start, String name, String text) {
    return formatMarker(start) + " " + formatTurn(name, text);
  }

  /**
   * A turn's body with the speaker-name prefix.
   *
   * @param name the resolved speaker name (null for an unlabelled turn)
   * @param text the utterance text
   * @return {@code "Name: text"}, or the text alone without a name
   */
  public static String formatTurn(String name, String text) {
    // Only null omits the prefix, so an empty name still yields ": text".
    return name == null ? text : name + ": " + text;
  }

  /**
   * Floors to whole seconds; negative or non-finite offsets collapse to 0.
   */
  private static long wholeSeconds(double seconds) {
    // The cast truncates toward zero, which is a floor for positive values. NaN, infinities and
    // negatives all become 0, so -3.2 gives "00:00".
    return Double.isFinite(seconds) && seconds > 0 ? (long) seconds : 0;
  }
}
