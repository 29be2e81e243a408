package org.welvelix.documents.storage.jcr.search;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.util.XMLHelper;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFGroupShape;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTable;
import org.apache.poi.xslf.usermodel.XSLFTableCell;
import org.apache.poi.xslf.usermodel.XSLFTableRow;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.ICell;
import org.apache.poi.xwpf.usermodel.XWPFComment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFHeaderFooter;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFSDT;
import org.apache.poi.xwpf.usermodel.XWPFSDTCell;
import org.apache.poi.xwpf.usermodel.XWPFStyle;
import org.apache.poi.xwpf.usermodel.XWPFStyles;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.welvelix.documents.model.DocumentOutlineEntry;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDecimalNumber;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPrGeneral;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Opens the structured formats -- Word, PowerPoint, Excel and PDF -- and streams their text into the
 * extraction buffer, keeping the headings, slides, sheets and bookmarks on the way as the document outline.
 */
final class DocumentTextStructureParser {

  static final String     DOCX_MIME_TYPE    = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

  static final String     PPTX_MIME_TYPE    = "application/vnd.openxmlformats-officedocument.presentationml.presentation";

  static final String     PDF_MIME_TYPE     = "application/pdf";

  static final String     XLSX_MIME_TYPE    = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

  /** The most PDF bookmarks visited in one document, so deep or cyclic trees can't pin memory down. */
  static final int        MAX_BOOKMARKS     = 10_000;

  private static final Log LOG               = ExoLogger.getLogger(DocumentTextStructureParser.class);

  /** The deepest outline level that is kept. */
  private static final int MAX_HEADING_LEVEL = 9;

  /** The canonical names of the built-in heading styles across languages. */
  private static final Pattern HEADING_STYLE = Pattern.compile(
                                                               "(?iu)^(heading|titre|title|\\u00fcberschrift|t\\u00edtulo|titolo|kop)\\s*(\\d)$");

  private DocumentTextStructureParser() {
  }

  /**
   * @param mimeType
   *          a document MIME type
   * @return {@code true} for the formats {@link #parse(File, String, CountingWriter, List)} parses; every
   *         other format is stripped as plain text
   */
  static boolean isStructured(String mimeType) {
    // Parameters after ";" and letter case are dropped, so "Application/PDF; charset=x" counts as
    // "application/pdf".
    String type = StringUtils.substringBefore(StringUtils.trimToEmpty(mimeType), ";").trim().toLowerCase(Locale.ROOT);

    return switch (type) {
    case DOCX_MIME_TYPE, PPTX_MIME_TYPE, PDF_MIME_TYPE, XLSX_MIME_TYPE -> true;
    default -> false;
    };
  }

  /**
   * Parses a structured document whose MIME type matched {@link #isStructured(String)}.
   * 
   * @param file
   *          a document on disk
   * @param mimeType
   *          the document's MIME type
   * @param out
   *          the writer text is streamed into, which also keeps the deadline
   * @param outline
   *          an entry is added for every heading, slide, sheet and bookmark, in stream order
   * @throws IOException
   *           on an open or read failure, or when the deadline is reached
   */
  static void parse(File file, String mimeType, CountingWriter out, List<DocumentOutlineEntry> outline) throws IOException {
    // This normalization must stay the same as in isStructured, so that every type accepted there
    // reaches a branch here.
    String type = StringUtils.substringBefore(StringUtils.trimToEmpty(mimeType), ";").trim().toLowerCase(Locale.ROOT);

    switch (type) {
    case DOCX_MIME_TYPE:
      parseWord(file, out, outline);
      break;
    case PPTX_MIME_TYPE:
      parsePresentation(file, out, outline);
      break;
    case XLSX_MIME_TYPE:
      parseSpreadsheet(file, out, outline);
      break;
    case PDF_MIME_TYPE:
      parsePdf(file, out, outline);
      break;
    default:
      // Reached only when the caller skipped isStructured.
      throw new IllegalArgumentException("Not a structured type: " + mimeType);
    }
  }

  private static void parseWord(File file, CountingWriter out, List<DocumentOutlineEntry> outline) throws IOException {
    // The package is opened read-only, so closing it never writes back to the file.
    try (OPCPackage pkg = OPCPackage.open(file, PackageAccess.READ); XWPFDocument document = new XWPFDocument(pkg)) {
      XWPFStyles styles = document.getStyles();

      for (IBodyElement element : document.getBodyElements()) {

        if (element instanceof XWPFParagraph paragraph) {
          String text = paragraph.getText();
          if (StringUtils.isBlank(text)) {
            continue;
          }
          // The entry is added before the text is written, so its offset is where the heading's
          // own text starts.
          int level = headingLevel(paragraph, styles);
          if (level > 0) {
            outline.add(new DocumentOutlineEntry(outline.size(),
                                                 level,
                                                 text.trim(),
                                                 out.count(),
                                                 null));
          }
          out.write(text);
          out.write('\n');

        } else if (element instanceof XWPFTable table) {
          for (XWPFTableRow row : table.getRows()) {
            List<String> cells = new ArrayList<>();
            for (ICell cell : row.getTableICells()) {
              cells.add(cellText(cell));
            }
            // A table is written one row per line, with cells joined by " | ". A blank line after
            // the table separates it from the next paragraph.
            out.write(String.join(" | ", cells));
            out.write('\n');
          }
          out.write('\n');

        } else if (element instanceof XWPFSDT contentControl) {
          String text = StringUtils.trimToNull(contentControl.getContent().getText());
          if (text != null) {
            out.write(text);
            out.write('\n');
          }
        }
      }
      // Margins come after the whole body, so the offsets already recorded for headings stay put.
      writeWordMargins(document, out);
    } catch (InvalidFormatException e) {
      throw new IOException("Not a Word document", e);
    }
  }

  /**
   * Writes the header and footer lines and the comments, with their authors, after the body, each behind a
   * label naming its source. A header or footer line repeated across sections is written once.
   */
  private static void writeWordMargins(XWPFDocument document, CountingWriter out) throws IOException {
    // Keys are label plus line. The same text in a header and a footer is written twice; only
    // repeats under the same label are dropped.
    Set<String> written = new HashSet<>();

    for (XWPFHeaderFooter part : document.getHeaderList()) {
      writeLabelled("Header: ", part.getText(), written, out);
    }
    for (XWPFHeaderFooter part : document.getFooterList()) {
      writeLabelled("Footer: ", part.getText(), written, out);
    }
    XWPFComment[] comments = document.getComments();

    // A null comment array counts as no comments.
    for (XWPFComment comment : comments == null ? new XWPFComment[0] : comments) {
      String author = StringUtils.trimToNull(comment.getAuthor());

      // A null set turns duplicate removal off, so every comment is written, repeats included.
      writeLabelled(author == null ? "Comment: " : "Comment by %s: ".formatted(author), comment.getText(), null, out);
    }
  }

  private static void writeLabelled(String label, String text, Set<String> written, CountingWriter out) throws IOException {
    String line = StringUtils.trimToNull(StringUtils.normalizeSpace(text));

    if (line != null && (written == null || written.add(label + line))) {
      out.write(label);
      out.write(line);
      out.write('\n');
    }
  }

  /** A table cell's text -- including the paragraphs nested in a content control. */
  private static String cellText(ICell cell) {
    String text = null;

    if (cell instanceof XWPFTableCell tableCell) {
      text = tableCell.getTextRecursively();
    } else if (cell instanceof XWPFSDTCell contentControl) {
      text = contentControl.getContent().getText();
    }

    return StringUtils.normalizeSpace(StringUtils.defaultString(text));
  }

  /**
   * Returns the 1-based heading level of a paragraph, or 0 when it is no heading. The paragraph's own
   * outline level wins; otherwise its style and the styles that one is based on are checked, by outline
   * level and then by name; last the style id is read as a name.
   */
  static int headingLevel(XWPFParagraph paragraph, XWPFStyles styles) {
    CTPPr ppr = paragraph.getCTP().getPPr();
    // The paragraph's own outline level overrides anything its style says.
    Integer level = ppr == null ? null : outlineLevel(ppr.getOutlineLvl());

    String styleId = paragraph.getStyleID();
    XWPFStyle style = styles != null && styleId != null ? styles.getStyle(styleId) : null;

    // The depth bound stops a cyclic based-on chain
    for (int depth = 0; level == null && style != null && depth < 10; depth++) {
      CTPPrGeneral stylePpr = style.getCTStyle().getPPr();
      level = stylePpr == null ? null : outlineLevel(stylePpr.getOutlineLvl());
      if (level == null) {
        level = levelFromName(style.getName());
      }
      String basedOn = style.getBasisStyleID();
      // The based-on chain is followed only while no level has been found. Here styles is
      // non-null, because style was found through it.
      style = level == null && basedOn != null ? styles.getStyle(basedOn) : null;
    }
    if (level == null && styleId != null) {
      // A style id such as "Heading2" matches too, since the pattern allows no space before the
      // digit.
      level = levelFromName(styleId);
    }

    // "Heading 0" and levels outside 1..9 all mean no heading.
    return level == null || level < 1 || level > MAX_HEADING_LEVEL ? 0 : level;
  }

  private static Integer outlineLevel(CTDecimalNumber outlineLevel) {
    if (outlineLevel == null || outlineLevel.getVal() == null) {
      return null;
    }
    int value = outlineLevel.getVal().intValue();

    // Outline levels are 0-based, so 0 gives 1 and 8 gives 9. A negative value, or 9 and above,
    // counts as no level, and the style is checked next.
    return value < 0 || value >= MAX_HEADING_LEVEL ? null : value + 1;
  }

  /** The level in a heading style name such as "Heading 2", or {@code null} for any other name. */
  private static Integer levelFromName(String name) {
    if (name == null) {
      return null;
    }
    Matcher matcher = HEADING_STYLE.matcher(name.trim());
    // The pattern is anchored and takes one digit, so "Heading 12" is no heading.
    return matcher.find() ? Integer.parseInt(matcher.group(2)) : null;
  }

  private static void parsePresentation(File file, CountingWriter out, List<DocumentOutlineEntry> outline) throws IOException {
    try (OPCPackage pkg = OPCPackage.open(file, PackageAccess.READ);
        XMLSlideShow show = new XMLSlideShow(pkg)) {
      int number = 0;

      for (XSLFSlide slide : show.getSlides()) {
        number++;
        String title = StringUtils.trimToNull(StringUtils.normalizeSpace(slide.getTitle()));
        // An untitled third slide is headed "Slide 3".
        String heading = title == null ? "Slide %d".formatted(number) : title;

        // The entry's offset points at the "Slide N:" line, and its page is the 1-based slide
        // number.
        outline.add(new DocumentOutlineEntry(outline.size(), 1, heading, out.count(), number));
        out.write("Slide %d: %s\n".formatted(number, heading));

        for (XSLFShape shape : slide.getShapes()) {
          // The normalized title is passed down so that shape text equal to it is skipped.
          writeShape(shape, title, out);
        }
        out.write('\n');
      }
    } catch (InvalidFormatException e) {
      throw new IOException("Not a presentation", e);
    }
  }

  private static void parseSpreadsheet(File file, CountingWriter out, List<DocumentOutlineEntry> outline) throws IOException {
    try (OPCPackage pkg = OPCPackage.open(file, PackageAccess.READ)) {
      XSSFReader reader = new XSSFReader(pkg);
      ReadOnlySharedStringsTable strings = new ReadOnlySharedStringsTable(pkg, false);
      StylesTable styles = reader.getStylesTable();

      // The deadline is checked after shared strings and styles are loaded, before any sheet is
      // read.
      out.checkDeadline();

      // The cast is what gives access to getSheetName for the sheet just returned.
      XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) reader.getSheetsData();
      int number = 0;

      while (sheets.hasNext()) {
        try (InputStream sheet = sheets.next()) {
          number++;
          // A blank sheet name becomes "Sheet N", after its 1-based position.
          String name = StringUtils.defaultIfBlank(StringUtils.normalizeSpace(sheets.getSheetName()), "Sheet %d".formatted(number));

          outline.add(new DocumentOutlineEntry(outline.size(), 1, name, out.count(), number));
          out.write("Sheet %d: %s\n".formatted(number, name));

          XMLReader xml = XMLHelper.newXMLReader();
          xml.setContentHandler(new XSSFSheetXMLHandler(styles, strings, new SpreadsheetRowWriter(out), new DataFormatter(),
                                                        false));
          xml.parse(new InputSource(sheet));
          out.write('\n');
        }
      }
    } catch (UncheckedIOException e) {
      // The row writer wraps its write and deadline failures
      throw e.getCause();
    } catch (OpenXML4JException | SAXException | ParserConfigurationException e) {
      throw new IOException("Not a spreadsheet", e);
    }
  }

  /**
   * Writes a shape's text: the members of a group one by one, a table a row per line. Text equal to the
   * slide title is left out, since the slide's own line already holds it.
   */
  private static void writeShape(XSLFShape shape, String title, CountingWriter out) throws IOException {
    if (shape instanceof XSLFTextShape textShape) {
      String text = StringUtils.trimToNull(textShape.getText());
      // When the slide has no title, title is null and never equals the non-null text, so nothing
      // is skipped.
      if (text != null && !StringUtils.equals(StringUtils.normalizeSpace(text), title)) {
        out.write(text);
        out.write('\n');
      }
    } else if (shape instanceof XSLFGroupShape group) {
      for (XSLFShape member : group.getShapes()) {
        writeShape(member, title, out);
      }
    } else if (shape instanceof XSLFTable table) {
      for (XSLFTableRow row : table.getRows()) {
        List<String> cells = new ArrayList<>();
        for (XSLFTableCell cell : row.getCells()) {
          // Empty cells stay as empty slots between separators, so columns keep their places.
          cells.add(StringUtils.normalizeSpace(cell.getText()));
        }
        out.write(String.join(" | ", cells));
        out.write('\n');
      }
    }
  }

  private static void parsePdf(File file, CountingWriter out, List<DocumentOutlineEntry> outline) throws IOException {
    // Parsed data is buffered in temp files rather than on the heap.
    try (PDDocument document = PDDocument.load(file, MemoryUsageSetting.setupTempFileOnly())) {
      int pages = document.getNumberOfPages();
      // Index i holds the text offset at which page i+1 starts.
      List<Long> pageStarts = new ArrayList<>(pages);
      PageStartRecordingStripper stripper = new PageStartRecordingStripper(out, pageStarts);

      try {
        stripper.writeText(document, out);

        /*
         * Pages the stripper never started still get an offset, so the bookmarks pointing at them are kept.
         */
        stripper.fillUpTo(pages);
      } finally {
        // Bookmarks are added even when stripping fails (deadline or text limit), using the
        // offsets recorded so far, and the failure still propagates. If adding bookmarks throws,
        // that exception replaces the first.
        PDDocumentOutline bookmarks = document.getDocumentCatalog().getDocumentOutline();

        if (bookmarks != null) {
          addBookmarks(document, bookmarks, pageStarts, out, outline);
        }
      }
    }
  }

  private static void addBookmarks(PDDocument document,
                                   PDDocumentOutline bookmarks,
                                   List<Long> pageStarts,
                                   CountingWriter out,
                                   List<DocumentOutlineEntry> outline) throws IOException {
    // Pages are matched by dictionary identity. putIfAbsent keeps the first index when one
    // dictionary appears twice in the page tree.
    Map<COSDictionary, Integer> pageIndexes = new IdentityHashMap<>();
    int index = 0;

    for (PDPage page : document.getPages()) {
      pageIndexes.putIfAbsent(page.getCOSObject(), index++);
    }
    Set<COSDictionary> visited = Collections.newSetFromMap(new IdentityHashMap<>());

    // The root counts as visited, so an item linking back to it stops the walk.
    visited.add(bookmarks.getCOSObject());

    addBookmarks(document, bookmarks, 1, pageIndexes, pageStarts, visited, out, outline);
  }

  private static void addBookmarks(PDDocument document,
                                   PDOutlineNode node,
                                   int level,
                                   Map<COSDictionary, Integer> pageIndexes,
                                   List<Long> pageStarts,
                                   Set<COSDictionary> visited,
                                   CountingWriter out,
                                   List<DocumentOutlineEntry> outline) throws IOException {
    for (PDOutlineItem item = node.getFirstChild(); item != null; item = item.getNextSibling()) {
      // Past the limit, each enclosing level returns in turn, which ends the whole walk. A
      // repeated item ends only its own sibling list, which cuts cycles through next-sibling
      // links.
      if (visited.size() > MAX_BOOKMARKS || !visited.add(item.getCOSObject())) {
        return;
      }
      out.checkDeadline();

      Integer pageIndex = null;
      String title = null;

      try {
        PDPage page = item.findDestinationPage(document);
        pageIndex = page == null ? null : pageIndexes.get(page.getCOSObject());
        title = StringUtils.trimToNull(StringUtils.normalizeSpace(item.getTitle()));
      } catch (IOException | RuntimeException e) {
        LOG.debug("A PDF bookmark whose destination can't be read is left out", e);
      }

      // Pages past the point where stripping stopped have no offset, so bookmarks pointing there
      // are dropped.
      if (title != null && pageIndex != null && pageIndex < pageStarts.size()) {
        outline.add(new DocumentOutlineEntry(outline.size(),
                                             level,
                                             title,
                                             pageStarts.get(pageIndex),
                                             pageIndex + 1));
      }

      // Bookmarks nested deeper than level 9 are not visited.
      if (level < MAX_HEADING_LEVEL) {
        addBookmarks(document, item, level + 1, pageIndexes, pageStarts, visited, out, outline);
      }
    }
  }
}
