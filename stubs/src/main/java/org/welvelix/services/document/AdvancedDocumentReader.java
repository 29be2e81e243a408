/* Stand-in for the portal host: a document reader that also hands the text on as a stream of characters. */
package org.welvelix.services.document;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public interface AdvancedDocumentReader extends DocumentReader {

  Reader getContentAsReader(InputStream is) throws IOException, DocumentReadException;
}
