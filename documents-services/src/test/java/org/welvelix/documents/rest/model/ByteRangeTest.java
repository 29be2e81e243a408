/*
 * Checks how ByteRange.parse turns a range header and a content length into an inclusive byte
 * range, sorted by outcome: a clamped range, the shared NOT_SATISFIABLE instance, or null.
 */
package org.welvelix.documents.rest.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class ByteRangeTest {

  @Test
  void closedRangeIsServedWithinTheContent() {
    assertEquals(new ByteRange(2, 5), ByteRange.parse("bytes=2-5", 10));
    // An end past the content is clamped to the last byte, index 9 of 10.
    assertEquals(new ByteRange(2, 9), ByteRange.parse("bytes=2-50", 10));
    // Both ends count, so 5 - 2 + 1 = 4.
    assertEquals(4, ByteRange.parse("bytes=2-5", 10).length());
    assertEquals(new ByteRange(9, 9), ByteRange.parse("bytes=9-9", 10));
  }

  @Test
  void openAndSuffixRangesRunToTheEnd() {
    assertEquals(new ByteRange(3, 9), ByteRange.parse("bytes=3-", 10));
    assertEquals(new ByteRange(0, 9), ByteRange.parse("bytes=0-", 10));
    // A suffix takes the last bytes: 10 - 3 = 7 through 9.
    assertEquals(new ByteRange(7, 9), ByteRange.parse("bytes=-3", 10));
    assertEquals(new ByteRange(0, 9), ByteRange.parse("bytes=-30", 10));
  }

  @Test
  void rangeBeyondTheContentIsNotSatisfiable() {
    // Start 10 equals the content length, so no byte lies in the range.
    assertSame(ByteRange.NOT_SATISFIABLE, ByteRange.parse("bytes=10-", 10));
    assertSame(ByteRange.NOT_SATISFIABLE, ByteRange.parse("bytes=12-20", 10));
    assertSame(ByteRange.NOT_SATISFIABLE, ByteRange.parse("bytes=-0", 10));
  }

  @Test
  void anythingElseServesTheWholeContent() {
    // null means "no range": the whole content is served.
    assertNull(ByteRange.parse(null, 10));
    assertNull(ByteRange.parse("bytes=0-1", 0));
    assertNull(ByteRange.parse("bytes=5-2", 10));
    assertNull(ByteRange.parse("bytes=-", 10));
    assertNull(ByteRange.parse("items=0-1", 10));
    assertNull(ByteRange.parse("bytes=0-1,4-5", 10));
    // A start too large for a long gives null, not NOT_SATISFIABLE.
    assertNull(ByteRange.parse("bytes=99999999999999999999-", 10));
  }
}
