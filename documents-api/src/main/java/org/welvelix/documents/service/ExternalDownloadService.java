package org.welvelix.documents.service;

import java.io.IOException;
import java.io.InputStream;

import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.documents.model.DownloadItem;

/**
 * Service to download documents or folders from outside of user interface
 */
public interface ExternalDownloadService {

  /**
   * Unlike the two methods below, this declares no checked exception, while they declare
   * ObjectNotFoundException for inaccessible content and, when zipping, IOException.
   */
  DownloadItem getDocumentDownloadItem(String url);

  /**
   * Creates a zipped-streamed folder to check current user access permissions
   * before downloading
   * 
   * @return Streamed zipped downloaded folder
   * @throws IOException when the folder can't be parsed with its content
   * @throws ObjectNotFoundException when user can't access to the folder
   */
  InputStream downloadZippedFolder(String url) throws IOException, ObjectNotFoundException;

  /**
   * Check if user can access to a document when it was stored in a space
   * 
   * @throws ObjectNotFoundException when user can't access to the document
   */
  void checkDocumentDownload(String url) throws ObjectNotFoundException;

}
