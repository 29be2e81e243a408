/*
 * Tests DocumentTextStructureParser by building Word, PowerPoint, Excel and PDF files with POI and
 * PDFBox in a temporary directory, parsing them into a StringWriter, and checking both the text
 * written and the outline entries collected beside it. Each entry carries a title, a level, a page
 * (slide, sheet or PDF page number, or null for Word) and an offset that indexes into the written
 * text, so tests check headings by taking a substring at the offset. The parser writes through a
 * CountingWriter that enforces a character cap and a System.nanoTime deadline. Reaching the cap
 * raises TextLimitReachedException but keeps the outline entries already collected, and passing
 * the deadline raises InterruptedIOException.
 */
package org.welvelix.documents.storage.jcr.search;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xslf.usermodel.SlideLayout;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFSlideLayout;
import org.apache.poi.xslf.usermodel.XSLFSlideMaster;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFComment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFStyle;
import org.apache.poi.xwpf.usermodel.XWPFStyles;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.welvelix.documents.model.DocumentOutlineEntry;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTString;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyle;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STStyleType;

/**
 * Each test builds its own input file, so tests share no state beyond the per-test temporary
 * directory.
 */
class DocumentTextStructureParserTest {

  /**
   * JUnit injects a fresh directory for each test, so the fixed file names used below never
   * collide between tests.
   */
  @TempDir
  Path directory;

  /**
   * Builds a .docx whose three headings are marked in three different ways: a style named "heading
   * 1", a direct outline level with no style, and a style with the French name "Titre 2". Plain
   * paragraphs and a table sit between them, so offsets and document order are both exercised.
   */
  private File wordDocument() throws IOException {
    File file = directory.resolve("thesis.docx").toFile();
    try (XWPFDocument document = new XWPFDocument(); FileOutputStream out = new FileOutputStream(file)) {
      XWPFStyles styles = document.createStyles();
      // The style ids carry no heading word, so any level the parser finds for these paragraphs
      // has to come from the style names.
      styles.addStyle(paragraphStyle("Style7", "heading 1"));
      styles.addStyle(paragraphStyle("StyleFr", "Titre 2"));

      document.createParagraph().createRun().setText("Introduction");
      // The style is applied after the run is added; paragraph 0 is the one just created.
      document.getParagraphs().get(0).setStyle("Style7");

      document.createParagraph().createRun().setText("Why this thesis exists.");

      // Heading declared with no style, only an outline level.
      XWPFParagraph direct = document.createParagraph();
      direct.createRun().setText("Context");
      // Word outline levels count from zero, so the value ONE here is expected back as level 2.
      direct.getCTP().addNewPPr().addNewOutlineLvl().setVal(BigInteger.ONE);

      // The table sits between "Context" and "Méthode", and the Word test checks that its text
      // comes out before the "Méthode" offset.
      XWPFTable table = document.createTable(1, 2);
      table.getRow(0).getCell(0).setText("Criterion");
      table.getRow(0).getCell(1).setText("Weight");

      XWPFParagraph french = document.createParagraph();
      french.createRun().setText("Méthode");
      french.setStyle("StyleFr");

      document.createParagraph().createRun().setText("We read everything.");
      // Writing inside the try block means the document and the stream are both closed only after
      // the file is complete.
      document.write(out);
    }
    return file;
  }

  /**
   * Builds a bare paragraph style with only an id, a display name and a type, with no outline
   * level and no base style.
   */
  private static XWPFStyle paragraphStyle(String id, String name) {
    CTStyle style = CTStyle.Factory.newInstance();
    style.setStyleId(id);
    CTString styleName = CTString.Factory.newInstance();
    styleName.setVal(name);
    style.setName(styleName);
    style.setType(STStyleType.PARAGRAPH);
    return new XWPFStyle(style);
  }

  /**
   * Wraps the caller's StringWriter in a CountingWriter with the given character cap and a
   * deadline of Long.MAX_VALUE, which the clock never reaches. It returns the entries the parser
   * added to a fresh list, so callers can read the outline and the text separately.
   */
  private static List<DocumentOutlineEntry> parse(File file, String mimeType, StringWriter text, long maxChars) throws
                                                                                                               IOException {
    List<DocumentOutlineEntry> outline = new ArrayList<>();
    DocumentTextStructureParser.parse(file, mimeType, new CountingWriter(text, maxChars, Long.MAX_VALUE), outline);
    return outline;
  }

  /**
   * Checks only that each title appears somewhere at or after its offset, not that the text starts
   * there. Slide and sheet text may put a prefix such as "Sheet 2: " before the title. Offsets are
   * longs, and the int cast assumes test texts are short; an offset past the end makes substring
   * throw.
   */
  private static void assertHeadingsAtTheirOffsets(String text, List<DocumentOutlineEntry> outline) {
    for (DocumentOutlineEntry entry : outline) {
      Assertions.assertTrue(text.substring((int) entry.offset()).contains(entry.title()),
                            () -> "heading '" + entry.title() + "' not found from its offset " + entry.offset());
    }
  }

  /**
   * Expects the titles in document order with levels 1, 2, 2, matching the style name, the outline
   * level and the localized style name in turn.
   */
  @Test
  void aWordDocumentsHeadingsStartTheirParagraphsInTheText() throws IOException {
    StringWriter text = new StringWriter();
    List<DocumentOutlineEntry> outline =
                               parse(wordDocument(),
                                     "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                                     text,
                                     Long.MAX_VALUE);
    String written = text.toString();

    Assertions.assertEquals(List.of("Introduction", "Context", "Méthode"),
                            outline.stream().map(DocumentOutlineEntry::title).toList());
    // A "heading 1" style is level 1; outline level 1 and a "Titre 2" style are
    // level 2.
    Assertions.assertEquals(List.of(1, 2, 2), outline.stream().map(DocumentOutlineEntry::level).toList());
    // The body opens with the first heading, so its offset must be zero.
    Assertions.assertEquals(0, outline.get(0).offset());

    // Each heading paragraph is written whole and followed by a newline, so the text at its offset
    // begins with the title and "\n".
    Assertions.assertTrue(written.substring((int) outline.get(1).offset()).startsWith("Context\n"));
    Assertions.assertTrue(written.substring((int) outline.get(2).offset()).startsWith("Méthode\n"));
    // A table is read where it stands, one row per line.
    Assertions.assertTrue(written.contains("Criterion | Weight\n"));
    // Table text is written where the table stands, so it precedes the heading that follows it.
    Assertions.assertTrue(written.indexOf("Criterion") < outline.get(2).offset());
    // A Word document has no pages.
    Assertions.assertNull(outline.get(0).page());
  }

  /**
   * Traces the 40-character cap: "Introduction\n" takes 13 characters and "Why this thesis
   * exists.\n" takes 24, so "Context" starts at 37 and only "Con" fits. Its entry is kept because
   * it was recorded at offset 37 before its text ran into the cap. "Méthode" is never reached and
   * is left out.
   */
  @Test
  void aCutTextKeepsTheHeadingsWrittenBeforeTheCut() throws IOException {
    StringWriter text = new StringWriter();
    List<DocumentOutlineEntry> outline = new ArrayList<>();
    CountingWriter writer = new CountingWriter(text, 40, Long.MAX_VALUE);

    Assertions.assertThrows(TextLimitReachedException.class,
                            () -> DocumentTextStructureParser.parse(wordDocument(),
                                                                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                                                                    writer,
                                                                    outline));

    // The writer fills exactly up to the cap before throwing, so the count and the text length are
    // both 40, not the length of the last whole paragraph.
    Assertions.assertTrue(writer.isTruncated());
    Assertions.assertEquals(40, writer.count());
    Assertions.assertEquals(40, text.toString().length());
    Assertions.assertEquals(List.of("Introduction", "Context"),
                            outline.stream().map(DocumentOutlineEntry::title).toList());
  }

  /**
   * The first slide uses the master's title-and-content layout: placeholder 0 is its title and
   * placeholder 1 its body.
   */
  @Test
  void aPresentationsSlidesAreItsOutline() throws IOException {
    File file = directory.resolve("deck.pptx").toFile();
    try (XMLSlideShow show = new XMLSlideShow(); FileOutputStream out = new FileOutputStream(file)) {
      XSLFSlideLayout layout = show.getSlideMasters().get(0).getLayout(SlideLayout.TITLE_AND_CONTENT);

      XSLFSlide first = show.createSlide(layout);
      first.getPlaceholder(0).setText("Budget 2026");
      first.getPlaceholder(1).setText("Up 4%");

      // A slide with no title placeholder.
      show.createSlide().createTextBox().setText("Questions?");

      show.write(out);
    }

    StringWriter text = new StringWriter();
    List<DocumentOutlineEntry> outline =
                               parse(file,
                                     "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                                     text,
                                     Long.MAX_VALUE);
    String written = text.toString();

    Assertions.assertEquals(List.of("Budget 2026", "Slide 2"), outline.stream().map(DocumentOutlineEntry::title).toList());
    // For presentations the page field holds the 1-based slide number.
    Assertions.assertEquals(List.of(1, 2), outline.stream().map(DocumentOutlineEntry::page).toList());
    assertHeadingsAtTheirOffsets(written, outline);

    Assertions.assertTrue(written.contains("Up 4%"));
    Assertions.assertTrue(written.contains("Questions?"));
    // The title is written only once.
    Assertions.assertEquals(written.indexOf("Budget 2026"), written.lastIndexOf("Budget 2026"));
  }

  /**
   * Checks that a text box nested in a group shape is reached as well as one placed directly on
   * the slide.
   */
  @Test
  void aPresentationsGroupedShapesAreRead() throws IOException {
    File file = directory.resolve("grouped.pptx").toFile();
    try (XMLSlideShow show = new XMLSlideShow(); FileOutputStream out = new FileOutputStream(file)) {
      XSLFSlide slide = show.createSlide();
      slide.createTextBox().setText("Plain box");
      slide.createGroup().createTextBox().setText("Grouped box");
      show.write(out);
    }

    StringWriter text = new StringWriter();
    // Shapes inside a group are read as well as the top-level ones.
    parse(file, "application/vnd.openxmlformats-officedocument.presentationml.presentation", text, Long.MAX_VALUE);

    Assertions.assertTrue(text.toString().contains("Plain box"));
    Assertions.assertTrue(text.toString().contains("Grouped box"));
  }

  /**
   * The control is added through the low-level body bean because POI's high-level API offers no
   * way to create one.
   */
  @Test
  void aWordDocumentsContentControlsAreRead() throws IOException {
    // A content control is neither a paragraph nor a table of the body.
    File file = directory.resolve("template.docx").toFile();
    try (XWPFDocument document = new XWPFDocument(); FileOutputStream out = new FileOutputStream(file)) {
      document.createParagraph().createRun().setText("Before the control");
      document.getDocument().getBody().addNewSdt().addNewSdtContent().addNewP().addNewR().addNewT()
              .setStringValue("Inside the control");
      document.write(out);
    }

    StringWriter text = new StringWriter();
    parse(file, "application/vnd.openxmlformats-officedocument.wordprocessingml.document", text, Long.MAX_VALUE);

    // The exact-match assertion also shows that each paragraph ends in one newline and that a
    // document with no headers, footers or comments adds nothing after its body.
    Assertions.assertEquals("Before the control\nInside the control\n", text.toString());
  }

  /**
   * Covers three placements that a walk over rows, cells and paragraphs alone would miss: a
   * control inside a cell, a table nested in a cell, and a control holding a cell directly in the
   * row.
   */
  @Test
  void aWordTablesContentControlsAreRead() throws IOException {
    // Controls and nested tables inside a table, in a cell or between a row and a
    // cell, are read too.
    File file = directory.resolve("form.docx").toFile();
    try (XWPFDocument document = new XWPFDocument(); FileOutputStream out = new FileOutputStream(file)) {
      XWPFTable table = document.createTable(1, 1);
      table.getRow(0).getCell(0).getCTTc().addNewSdt().addNewSdtContent().addNewP().addNewR().addNewT()
           .setStringValue("Field in a cell");
      table.getRow(0).getCell(0).getCTTc().addNewTbl().addNewTr().addNewTc().addNewP().addNewR().addNewT()
           .setStringValue("Table in a cell");
      table.getRow(0).getCtRow().addNewSdt().addNewSdtContent().addNewTc().addNewP().addNewR().addNewT()
           .setStringValue("Cell in a field");
      document.write(out);
    }

    StringWriter text = new StringWriter();
    parse(file, "application/vnd.openxmlformats-officedocument.wordprocessingml.document", text, Long.MAX_VALUE);

    // The full text is passed as the failure message, so a failing run shows what was written.
    Assertions.assertTrue(text.toString().contains("Field in a cell"), text.toString());
    Assertions.assertTrue(text.toString().contains("Cell in a field"), text.toString());
    Assertions.assertTrue(text.toString().contains("Table in a cell"), text.toString());
  }

  /**
   * The DEFAULT and FIRST headers carry the same text, and the expected output shows it once.
   * Headers come first, then footers, then comments, each line prefixed with its kind and, for
   * comments, the author.
   */
  @Test
  void aWordDocumentsHeadersFootersAndCommentsFollowItsBody() throws IOException {
    // Headers, footers and comments are written after the body; a repeated header
    // is written once.
    File file = directory.resolve("reviewed.docx").toFile();
    try (XWPFDocument document = new XWPFDocument(); FileOutputStream out = new FileOutputStream(file)) {
      XWPFParagraph heading = document.createParagraph();
      heading.createRun().setText("Chapter");
      // Outline level ZERO marks a level 1 heading, which lets this paragraph open the outline at
      // offset 0.
      heading.getCTP().addNewPPr().addNewOutlineLvl().setVal(BigInteger.ZERO);
      document.createParagraph().createRun().setText("Body text");

      document.createHeader(HeaderFooterType.DEFAULT).createParagraph().createRun().setText("Confidential");
      document.createHeader(HeaderFooterType.FIRST).createParagraph().createRun().setText("Confidential");
      document.createFooter(HeaderFooterType.DEFAULT).createParagraph().createRun().setText("Page footer");

      XWPFComment comment = document.createComments().createComment(BigInteger.ONE);
      comment.setAuthor("Reviewer");
      comment.createParagraph().createRun().setText("Check this figure");

      document.write(out);
    }

    StringWriter text = new StringWriter();
    List<DocumentOutlineEntry> outline =
                               parse(file,
                                     "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                                     text,
                                     Long.MAX_VALUE);

    Assertions.assertEquals("Chapter\n"
        + "Body text\n"
        + "Header: Confidential\n"
        + "Footer: Page footer\n"
        + "Comment by Reviewer: Check this figure\n", text.toString());
    Assertions.assertEquals(0, outline.get(0).offset());
  }

  /**
   * For spreadsheets the page field holds the 1-based sheet number, and each sheet's entry points
   * at the line that opens the sheet.
   */
  @Test
  void aSpreadsheetsSheetsAreItsOutline() throws IOException {
    File file = directory.resolve("budget.xlsx").toFile();
    try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
      XSSFSheet costs = workbook.createSheet("Costs");
      XSSFRow header = costs.createRow(0);
      header.createCell(0).setCellValue("Item");
      header.createCell(1).setCellValue("Amount");
      XSSFRow line = costs.createRow(1);
      line.createCell(0).setCellValue("Servers");
      // A whole-number double is expected back as "1200", not "1200.0", so numeric cells are
      // formatted rather than printed with Double.toString.
      line.createCell(1).setCellValue(1200D);

      workbook.createSheet("Notes").createRow(0).createCell(0).setCellValue("Reviewed in March");
      workbook.write(out);
    }

    StringWriter text = new StringWriter();
    List<DocumentOutlineEntry> outline =
                               parse(file,
                                     "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                                     text,
                                     Long.MAX_VALUE);
    String written = text.toString();

    Assertions.assertEquals(List.of("Costs", "Notes"), outline.stream().map(DocumentOutlineEntry::title).toList());
    Assertions.assertEquals(List.of(1, 2), outline.stream().map(DocumentOutlineEntry::page).toList());
    assertHeadingsAtTheirOffsets(written, outline);

    // Each row on its own line, each sheet opening on its number and name.
    Assertions.assertTrue(written.contains("Item | Amount\nServers | 1200\n"), written);
    // The second sheet's text opens on a "Sheet N: name" line, followed directly by its first row.
    Assertions.assertTrue(written.substring((int) outline.get(1).offset()).startsWith("Sheet 2: Notes\nReviewed in March"),
                          written);
  }

  /**
   * A deadline one nanosecond in the past is already over when the test runs.
   */
  @Test
  void aSpreadsheetsBlankRowsStopAtTheDeadline() {
    // Even an empty row checks the deadline.
    CountingWriter late = new CountingWriter(new StringWriter(), Long.MAX_VALUE, System.nanoTime() - 1L);
    SpreadsheetRowWriter rows = new SpreadsheetRowWriter(late);

    // startRow is called outside assertThrows, so the test also requires that starting a row does
    // not check the deadline.
    rows.startRow(0);
    // The row callback cannot throw a checked exception, so the deadline's InterruptedIOException
    // reaches the caller wrapped in UncheckedIOException. An empty row with no cells must still
    // raise it.
    UncheckedIOException e = Assertions.assertThrows(UncheckedIOException.class, () -> rows.endRow(0));
    Assertions.assertTrue(e.getCause() instanceof InterruptedIOException);
  }

  @Test
  void aCutSpreadsheetKeepsTheSheetsWrittenBeforeTheCut() throws IOException {
    File file = directory.resolve("large.xlsx").toFile();
    try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
      XSSFSheet first = workbook.createSheet("First");
      // Each "Row number i" line is 13 or more characters, so 50 rows run well past the
      // 100-character cap used below and the cut falls inside the first sheet.
      for (int i = 0; i < 50; i++) {
        first.createRow(i).createCell(0).setCellValue("Row number " + i);
      }
      workbook.createSheet("Second").createRow(0).createCell(0).setCellValue("Never reached");
      workbook.write(out);
    }

    List<DocumentOutlineEntry> outline = new ArrayList<>();
    CountingWriter writer = new CountingWriter(new StringWriter(), 100, Long.MAX_VALUE);
    Assertions.assertThrows(TextLimitReachedException.class,
                            () -> DocumentTextStructureParser.parse(file,
                                                                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                                                                    writer,
                                                                    outline));

    // The cut stops the parser before the second sheet starts, so "Second" never gets an entry
    // while "First", recorded earlier, is kept.
    Assertions.assertEquals(List.of("First"), outline.stream().map(DocumentOutlineEntry::title).toList());
    Assertions.assertTrue(writer.isTruncated());
  }

  /**
   * Three one-line pages with "Chapter 1" on page 2 and "1.1 Scope" nested under it on page 3; the
   * cover page has no bookmark.
   */
  @Test
  void aPdfsBookmarksStartTheirPagesInTheText() throws IOException {
    File file = directory.resolve("book.pdf").toFile();
    try (PDDocument document = new PDDocument()) {
      List<PDPage> pages = new ArrayList<>();
      for (String line : List.of("Cover page", "Chapter one starts", "Section one dot one")) {
        PDPage page = new PDPage();
        document.addPage(page);
        pages.add(page);
        try (PDPageContentStream stream = new PDPageContentStream(document, page)) {
          stream.beginText();
          stream.setFont(PDType1Font.HELVETICA, 12);
          stream.newLineAtOffset(72, 700);
          stream.showText(line);
          stream.endText();
        }
      }

      PDDocumentOutline bookmarks = new PDDocumentOutline();
      document.getDocumentCatalog().setDocumentOutline(bookmarks);

      PDOutlineItem chapter = bookmark("Chapter 1", pages.get(1));
      bookmarks.addLast(chapter);
      chapter.addLast(bookmark("1.1 Scope", pages.get(2)));

      document.save(file);
    }

    StringWriter text = new StringWriter();
    // Each bookmark points at the start of its page's text.
    List<DocumentOutlineEntry> outline = parse(file, "application/pdf", text, Long.MAX_VALUE);
    String written = text.toString();

    Assertions.assertEquals(List.of("Chapter 1", "1.1 Scope"), outline.stream().map(DocumentOutlineEntry::title).toList());
    // For PDFs the level comes from nesting depth and the page is 1-based, so the chapter on pages
    // index 1 is reported as page 2.
    Assertions.assertEquals(List.of(1, 2), outline.stream().map(DocumentOutlineEntry::level).toList());
    Assertions.assertEquals(List.of(2, 3), outline.stream().map(DocumentOutlineEntry::page).toList());

    Assertions.assertTrue(written.substring((int) outline.get(0).offset()).startsWith("Chapter one starts"));
    Assertions.assertTrue(written.substring((int) outline.get(1).offset()).startsWith("Section one dot one"));
    // The offset has to skip the cover page's text, not fall at the start of the document.
    Assertions.assertFalse(written.substring((int) outline.get(0).offset()).startsWith("Cover"));
  }

  /**
   * The 30-second timeout turns an endless walk over the looping links into a test failure instead
   * of a hang.
   */
  @Test
  @Timeout(30)
  void aPdfsLoopingBookmarksAreEachReadOnce() throws IOException {
    // Bookmarks whose links loop back onto earlier ones are each listed once.
    File file = directory.resolve("looping.pdf").toFile();
    try (PDDocument document = new PDDocument()) {
      PDPage page = new PDPage();
      document.addPage(page);

      PDDocumentOutline bookmarks = new PDDocumentOutline();
      document.getDocumentCatalog().setDocumentOutline(bookmarks);

      PDOutlineItem first = bookmark("A", page);
      PDOutlineItem second = bookmark("B", page);
      PDOutlineItem third = bookmark("C", page);
      bookmarks.addLast(first);
      bookmarks.addLast(second);
      bookmarks.addLast(third);
      // C's next link points back to B, so a walk that only follows next links would cycle B, C, B
      // forever.
      third.getCOSObject().setItem(COSName.NEXT, second);

      PDOutlineItem nested = bookmark("A.1", page);
      first.addLast(nested);
      // A.1's next link points at its own parent, so after A.1 the walk would restart at A.
      // Skipping bookmarks already seen gives A, A.1, B, C.
      nested.getCOSObject().setItem(COSName.NEXT, first); // brings the walk back onto A

      document.save(file);
    }

    List<DocumentOutlineEntry> outline = parse(file, "application/pdf", new StringWriter(), Long.MAX_VALUE);

    Assertions.assertEquals(List.of("A", "A.1", "B", "C"), outline.stream().map(DocumentOutlineEntry::title).toList());
  }

  /**
   * Pages 2 and 4 carry no content stream, so no text is written for them.
   */
  @Test
  void aPdfsBookmarksKeepTheirPagesPastABlankPage() throws IOException {
    // A page that carries no text stops nothing.
    File file = directory.resolve("blank-page.pdf").toFile();
    try (PDDocument document = new PDDocument()) {
      List<PDPage> pages = new ArrayList<>();
      // Arrays.asList is used because List.of rejects null elements.
      for (String line : Arrays.asList("Page one", null, "Page three", null)) {
        PDPage page = new PDPage();
        document.addPage(page);
        pages.add(page);
        if (line != null) {
          try (PDPageContentStream stream = new PDPageContentStream(document, page)) {
            stream.beginText();
            stream.setFont(PDType1Font.HELVETICA, 12);
            stream.newLineAtOffset(72, 700);
            stream.showText(line);
            stream.endText();
          }
        }
      }

      PDDocumentOutline bookmarks = new PDDocumentOutline();
      document.getDocumentCatalog().setDocumentOutline(bookmarks);
      bookmarks.addLast(bookmark("Blank", pages.get(1)));
      bookmarks.addLast(bookmark("Third", pages.get(2)));
      bookmarks.addLast(bookmark("Last", pages.get(3)));

      document.save(file);
    }

    StringWriter text = new StringWriter();
    List<DocumentOutlineEntry> outline = parse(file, "application/pdf", text, Long.MAX_VALUE);
    String written = text.toString();

    Assertions.assertEquals(List.of(2, 3, 4), outline.stream().map(DocumentOutlineEntry::page).toList());
    Assertions.assertTrue(written.substring((int) outline.get(1).offset()).startsWith("Page three"));
    // A bookmark on a blank page takes the offset of the next text; one on a
    // trailing blank page takes the end of the text.
    Assertions.assertEquals(outline.get(1).offset(), outline.get(0).offset());
    // "Last" on trailing blank page 4 is placed at the end of the text, equal to its length.
    Assertions.assertEquals(written.length(), outline.get(2).offset());
  }

  /**
   * One valid bookmark is followed by two that cannot be resolved to a page. The test checks that
   * only the valid one is kept and that the body text is still written in full.
   */
  @Test
  void aPdfsBrokenBookmarksAreLeftOut() throws IOException {
    // Bookmarks that point at nothing, a bare page number or a page past the end,
    // are left out without taking the rest of the outline or the body text.
    File file = directory.resolve("broken-bookmarks.pdf").toFile();
    try (PDDocument document = new PDDocument()) {
      PDPage page = new PDPage();
      document.addPage(page);
      try (PDPageContentStream stream = new PDPageContentStream(document, page)) {
        stream.beginText();
        stream.setFont(PDType1Font.HELVETICA, 12);
        stream.newLineAtOffset(72, 700);
        stream.showText("Hello body text");
        stream.endText();
      }

      PDDocumentOutline bookmarks = new PDDocumentOutline();
      document.getDocumentCatalog().setDocumentOutline(bookmarks);

      bookmarks.addLast(bookmark("Good", page));

      PDOutlineItem number = new PDOutlineItem();
      number.setTitle("Bare number");
      // The destination is a bare integer instead of an array or a named destination.
      number.getCOSObject().setInt(COSName.DEST, 7);
      bookmarks.addLast(number);

      PDOutlineItem pastTheEnd = new PDOutlineItem();
      pastTheEnd.setTitle("Past the end");
      COSArray destination = new COSArray();
      // The destination array's first element is the number 5 rather than a page object, while the
      // document has only one page.
      destination.add(COSInteger.get(5));
      destination.add(COSName.getPDFName("Fit"));
      pastTheEnd.getCOSObject().setItem(COSName.DEST, destination);
      bookmarks.addLast(pastTheEnd);

      document.save(file);
    }

    StringWriter text = new StringWriter();
    List<DocumentOutlineEntry> outline = parse(file, "application/pdf", text, Long.MAX_VALUE);

    Assertions.assertTrue(text.toString().contains("Hello body text"));
    Assertions.assertEquals(List.of("Good"), outline.stream().map(DocumentOutlineEntry::title).toList());
  }

  /**
   * 10,005 bookmarks go in and exactly 10,000 are expected back, so the outline has a fixed cap
   * and the extras are dropped, not reported as an error.
   */
  @Test
  void aPdfsOutlineIsCutAtTheMostBookmarks() throws IOException {
    File file = directory.resolve("many-bookmarks.pdf").toFile();
    try (PDDocument document = new PDDocument()) {
      PDPage page = new PDPage();
      document.addPage(page);

      PDDocumentOutline bookmarks = new PDDocumentOutline();
      document.getDocumentCatalog().setDocumentOutline(bookmarks);
      for (int i = 0; i < 10_005; i++) {
        bookmarks.addLast(bookmark("Bookmark " + i, page));
      }

      document.save(file);
    }

    List<DocumentOutlineEntry> outline = parse(file, "application/pdf", new StringWriter(), Long.MAX_VALUE);

    Assertions.assertEquals(10_000, outline.size());
  }

  /**
   * The document has no pages and one bookmark without a destination, so the outline is the only
   * work there is. The past deadline must still stop the parser with InterruptedIOException.
   */
  @Test
  void aPdfsBookmarksStopBeingReadAtTheDeadline() throws IOException {
    File file = directory.resolve("no-pages.pdf").toFile();
    try (PDDocument document = new PDDocument()) {
      PDDocumentOutline bookmarks = new PDDocumentOutline();
      document.getDocumentCatalog().setDocumentOutline(bookmarks);
      PDOutlineItem item = new PDOutlineItem();
      item.setTitle("Nowhere");
      bookmarks.addLast(item);
      document.save(file);
    }

    CountingWriter late = new CountingWriter(new StringWriter(), Long.MAX_VALUE, System.nanoTime() - 1L);
    List<DocumentOutlineEntry> outline = new ArrayList<>();
    Assertions.assertThrows(InterruptedIOException.class,
                            () -> DocumentTextStructureParser.parse(file, "application/pdf", late, outline));
  }

  /**
   * Builds a bookmark whose destination is a page-fit destination pointing at the page object
   * itself.
   */
  private static PDOutlineItem bookmark(String title, PDPage page) {
    PDOutlineItem item = new PDOutlineItem();
    item.setTitle(title);
    PDPageFitDestination destination = new PDPageFitDestination();
    destination.setPage(page);
    item.setDestination(destination);
    return item;
  }

  /**
   * The parameter after ";" is ignored and the match ignores case. Null and the OpenDocument
   * spreadsheet type are both reported as not structured.
   */
  @Test
  void onlyWordPresentationPdfAndXlsxAreStructured() {
    Assertions.assertTrue(DocumentTextStructureParser.isStructured("application/pdf; charset=binary"));
    Assertions.assertTrue(DocumentTextStructureParser.isStructured(
                                                                   "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                                                                       .toUpperCase()));
    Assertions.assertTrue(DocumentTextStructureParser.isStructured(
                                                                   "application/vnd.openxmlformats-officedocument.presentationml.presentation"));
    Assertions.assertTrue(DocumentTextStructureParser.isStructured(
                                                                   "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"));
    Assertions.assertFalse(DocumentTextStructureParser.isStructured("application/vnd.oasis.opendocument.spreadsheet"));
    Assertions.assertFalse(DocumentTextStructureParser.isStructured(null));
  }

  /**
   * The cap of Long.MAX_VALUE leaves room to write, so only the past deadline can make this write
   * fail.
   */
  @Test
  void theWriterRefusesPastItsDeadline() {
    CountingWriter writer = new CountingWriter(new StringWriter(), Long.MAX_VALUE, System.nanoTime() - 1L);
    Assertions.assertThrows(InterruptedIOException.class, () -> writer.write("late"));
  }

}
