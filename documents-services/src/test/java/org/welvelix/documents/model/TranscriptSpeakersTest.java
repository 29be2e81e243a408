package org.welvelix.documents.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

class TranscriptSpeakersTest {

  /**
   * Id 42 has a full name, 43 has a blank one, and any other id, such as 41, gets null, like a
   * person who no longer exists.
   */
  private static final Function<String, String> FULL_NAMES = Map.of("42", "Julien Dupont", "43", " ")::get;

  @Test
  void aGuestIsTheLowerCaseNamePrefixOnly() {
    assertTrue(TranscriptSpeakers.isGuest("name:Jean-Luc"));
    assertEquals("Jean-Luc", TranscriptSpeakers.guestName("name:Jean-Luc"));
    // Only the first colon separates
    assertEquals("a=b:c", TranscriptSpeakers.guestName("name:a=b:c"));
    // A person id, another case, a leading blank or a missing colon is no guest
    for (String notGuest : new String[] { null, "42", "Name:Jean", "NAME:Jean", " name:Jean", "name" }) {
      assertFalse(TranscriptSpeakers.isGuest(notGuest), "Expected '" + notGuest + "' to be no guest");
      assertNull(TranscriptSpeakers.guestName(notGuest));
    }
  }

  @Test
  void aSpeakerIsNamedAfterThePersonTheGuestOrItsNumber() {
    // Speaker 3 points at an id with no full name, 4 at a blank full name, and 5 at a guest prefix
    // with nothing after it. Speaker 6 has no entry at all.
    Map<String, String> speakers = Map.of("1", "42", "2", "name:Jean-Luc", "3", "41", "4", "43", "5", "name:");
    // A known person is named after their full name
    assertEquals("Julien Dupont", TranscriptSpeakers.speakerName("1", speakers, FULL_NAMES));
    // A guest is named after the name it carries
    assertEquals("Jean-Luc", TranscriptSpeakers.speakerName("2", speakers, FULL_NAMES));
    // A person who no longer exists is unnamed
    assertEquals("Speaker 3", TranscriptSpeakers.speakerName("3", speakers, FULL_NAMES),
                 "Expected a gone person unnamed");
    // A person without a full name is unnamed
    assertEquals("Speaker 4", TranscriptSpeakers.speakerName("4", speakers, FULL_NAMES),
                 "Expected a blank full name unnamed");
    // A guest without a name is unnamed
    assertEquals("Speaker 5", TranscriptSpeakers.speakerName("5", speakers, FULL_NAMES),
                 "Expected an empty guest name unnamed");
    // An unknown speaker is unnamed
    assertEquals("Speaker 6", TranscriptSpeakers.speakerName("6", speakers, FULL_NAMES));
    // No mapping is unnamed too
    assertEquals("Speaker 1", TranscriptSpeakers.speakerName("1", null, FULL_NAMES));
    // And no speaker is no name
    assertNull(TranscriptSpeakers.speakerName(null, speakers, FULL_NAMES), "Expected a sentence with no speaker to have no name");
    // A blank speaker counts as no speaker, not as speaker " ".
    assertNull(TranscriptSpeakers.speakerName(" ", speakers, FULL_NAMES));
    // No lookup function is unnamed too
    assertEquals("Speaker 1", TranscriptSpeakers.speakerName("1", speakers, null));
    // A guest is never handed to the lookup function
    assertEquals("Jean-Luc", TranscriptSpeakers.speakerName("2", speakers, id -> {
      throw new AssertionError("A guest is never looked up: " + id);
    }));
  }

  @Test
  void aMomentIsWrittenInMinutesThenHours() {
    assertEquals("00:00", TranscriptSpeakers.formatMoment(0));
    // Fractions are cut off, not rounded: 59.99 gives 00:59, not 01:00.
    assertEquals("00:59", TranscriptSpeakers.formatMoment(59.99));
    assertEquals("59:59", TranscriptSpeakers.formatMoment(3599));
    // Hours show only from 3600 on, and they are not zero-padded.
    assertEquals("1:00:00", TranscriptSpeakers.formatMoment(3600));
    // 3725.4 s is 1 h 2 min 5.4 s, so 1:02:05.
    assertEquals("1:02:05", TranscriptSpeakers.formatMoment(3725.4));
    // Whatever cannot be located is the beginning
    assertEquals("00:00", TranscriptSpeakers.formatMoment(-3));
    assertEquals("00:00", TranscriptSpeakers.formatMoment(Double.NaN));
    // Infinity is treated like NaN, not written as a huge hour count.
    assertEquals("00:00", TranscriptSpeakers.formatMoment(Double.POSITIVE_INFINITY));
  }

  @Test
  void aMarkerCarriesTheMomentAndItsWholeSeconds() {
    assertEquals("[00:07 · 7s]", TranscriptSpeakers.formatMarker(7.9));
    // The seconds count is the whole total, 3725, not the seconds field.
    assertEquals("[1:02:05 · 3725s]", TranscriptSpeakers.formatMarker(3725));
    // A negative moment is the beginning, and so are its seconds
    assertEquals("[00:00 · 0s]", TranscriptSpeakers.formatMarker(-1));
  }

  @Test
  void aLineCarriesItsMarkerThenWhoSaidIt() {
    assertEquals("[01:05 · 65s] Julien Dupont: Hello.", TranscriptSpeakers.formatLine(65.2, "Julien Dupont", "Hello."));
    // No speaker is no name
    assertEquals("[01:05 · 65s] Hello.", TranscriptSpeakers.formatLine(65.2, null, "Hello."));
    // A turn carries who said it without a marker
    assertEquals("Speaker 2: Yes.", TranscriptSpeakers.formatTurn("Speaker 2", "Yes."));
    assertEquals("Yes.", TranscriptSpeakers.formatTurn(null, "Yes."));
  }
}
