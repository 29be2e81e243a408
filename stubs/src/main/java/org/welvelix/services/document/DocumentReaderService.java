/*
 * Stand-in for the portal host: finds the reader of a document format. Plain text is read as
 * UTF-8, PDF hands on to PDFBox and Office documents (Word, Excel, PowerPoint, old and new) to POI.
 */
package org.welvelix.services.document;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.extractor.ExtractorFactory;
import org.apache.poi.extractor.POITextExtractor;

public class DocumentReaderService {

  private static final List<String> OFFICE_MIME_TYPES =
      List.of("application/msword",
              "application/vnd.ms-excel",
              "application/vnd.ms-powerpoint",
              "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
              "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
              "application/vnd.openxmlformats-officedocument.presentationml.presentation");

  private final Map<String, DocumentReader> readers = new HashMap<>();

  public DocumentReaderService() {
    readers.put("text/plain", new PlainTextReader());
    readers.put("application/pdf", is -> {
      try (PDDocument document = PDDocument.load(is)) {
        return new PDFTextStripper().getText(document);
      }
    });
    DocumentReader officeReader = is -> {
      try (POITextExtractor extractor = ExtractorFactory.createExtractor(is)) {
        return extractor.getText();
      }
    };
    OFFICE_MIME_TYPES.forEach(mimeType -> readers.put(mimeType, officeReader));
  }

  /**
   * Only eight formats have a reader here: plain text, PDF and the six Office types. The host's
   * service also reads formats such as HTML and XML, but this stub throws HandlerNotFoundException
   * for them.
   */
  public DocumentReader getDocumentReader(String mimeType) throws HandlerNotFoundException {
    DocumentReader reader = readers.get(mimeType);
    if (reader == null) {
      throw new HandlerNotFoundException("No document reader for " + mimeType);
    }
    return reader;
  }

  private static class PlainTextReader implements AdvancedDocumentReader {

    @Override
    public String getContentAsText(InputStream is) throws IOException {
      return new String(is.readAllBytes(), StandardCharsets.UTF_8);
    }

    @Override
    public Reader getContentAsReader(InputStream is) {
      return new InputStreamReader(is, StandardCharsets.UTF_8);
    }
  }
}
