/* Stand-in for the portal host: reads the text of a document of one format. */
package org.welvelix.services.document;

import java.io.IOException;
import java.io.InputStream;

public interface DocumentReader {

  String getContentAsText(InputStream is) throws IOException, DocumentReadException;
}
