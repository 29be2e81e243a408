package org.welvelix.documents.storage.jcr.search;

import java.net.URLConnection;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.welvelix.services.document.DocumentReaderService;
import org.welvelix.services.document.HandlerNotFoundException;
import org.welvelix.services.jcr.RepositoryService;

/**
 * Document text extractor: tells the format of a file and whether its text can be read.
 */
public class DocumentTextExtractor {

  private final DocumentReaderService documentReaderService;

  /**
   * Takes the repository and the reading limits as its callers pass them; the format checks need
   * only the document readers.
   */
  public DocumentTextExtractor(RepositoryService repositoryService,
                               DocumentReaderService documentReaderService,
                               long maxFileSizeBytes,
                               long timeoutMillis,
                               long maxChars) {
    this.documentReaderService = documentReaderService;
  }

  /**
   * @return the MIME type of a file's content, else the one its name tells, or null
   */
  public static String resolveMimeType(Node file, Node content) throws RepositoryException {
    if (content.hasProperty("jcr:mimeType")) {
      return content.getProperty("jcr:mimeType").getString();
    }
    return URLConnection.getFileNameMap().getContentTypeFor(file.getName());
  }

  /**
   * @return whether a document reader reads the given format
   */
  public boolean isSupported(String mimeType) {
    try {
      return documentReaderService.getDocumentReader(mimeType) != null;
    } catch (HandlerNotFoundException e) {
      return false;
    }
  }

  public void shutdown() {
    // No reading runs in background here: there is nothing to stop.
  }
}
