/*
 * Wraps a writer so that at most maxChars characters reach it, checking a nanoTime deadline and
 * thread interruption before each array write and signalling both as InterruptedIOException;
 * callers read count() and isTruncated() after the writing stops.
 */
package org.welvelix.documents.storage.jcr.search;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Writer;

/**
 * Writes at most the configured number of characters, throwing a TextLimitReachedException once
 * the limit is reached, and checks the deadline when writing.
 */
class CountingWriter extends Writer {

  private final Writer out;

  private final long    maxChars;

  private final long    deadlineNanos;

  private long          count;

  private boolean       truncated;

  CountingWriter(Writer out, long maxChars, long deadlineNanos) {
    this.out = out;
    this.maxChars = maxChars;
    this.deadlineNanos = deadlineNanos;
  }

  long count() {
    return count;
  }

  boolean isTruncated() {
    return truncated;
  }

  void checkDeadline() throws InterruptedIOException {
    if (System.nanoTime() > deadlineNanos) {
      throw new InterruptedIOException("Reading the file took too long");
    }
    if (Thread.currentThread().isInterrupted()) {
      throw new InterruptedIOException("Text extraction interrupted");
    }
  }

  @Override
  public void write(char[] chars, int offset, int length) throws IOException {
    checkDeadline();
    // Room left under the limit; for example maxChars 10, count 8 and length 5 give written 2 and
    // count 10, then the exception.
    long room = maxChars - count;
    int written = (int) Math.min(room, length);
    if (written > 0) {
      out.write(chars, offset, written);
      count += written;
    }
    // A partial chunk is still written before throwing, so the kept text ends exactly at the limit
    // and isTruncated() reports the cut.
    if (written < length) {
      truncated = true;
      throw new TextLimitReachedException();
    }
  }

  @Override
  public void flush() throws IOException {
    out.flush();
  }

  @Override
  public void close() throws IOException {
    out.close();
  }
}
