package org.welvelix.documents.storage.jcr.search;

import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Writes the stripped PDF text and records the text offset at which each page starts.
 */
class PageStartRecordingStripper extends PDFTextStripper {

  private final CountingWriter out;

  private final List<Long>     pageStarts;

  PageStartRecordingStripper(CountingWriter out, List<Long> pageStarts) throws IOException {
    this.out = out;
    this.pageStarts = pageStarts;
  }

  @Override
  protected void startPage(PDPage page) throws IOException {
    // The page number is 1-based. Filling before super.startPage writes anything makes the offset
    // the page's first character, and gives any skipped pages the same offset.
    fillUpTo(getCurrentPageNo());

    super.startPage(page);
  }

  /**
   * Records the current offset for every page up to {@code pageNumber} that has none yet; the page at
   * index {@code x} starts at the offset of the element at index {@code x}.
   * 
   * @param pageNumber
   *          a 1-based page number
   */
  void fillUpTo(int pageNumber) {
    // Nothing happens when pageNumber is at most the size, so a recorded start never moves. Size 2
    // with fillUpTo(5) adds three equal offsets.
    while (pageStarts.size() < pageNumber) {
      pageStarts.add(out.count());
    }
  }
}
