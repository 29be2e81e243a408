package org.welvelix.documents.service;

import org.welvelix.commons.exception.ObjectNotFoundException;

/**
 * A transcription solution able to generate the chapters of the transcription of a file.
 */
public interface TranscriptChaptersRequester {

  /**
   * Asks to generate the chapters of the transcription of the given file.
   * @param documentId the identifier of the file to generate the chapters of
   * @return Whether the chapters are to come
   * @throws ObjectNotFoundException When there is no file with the given identifier
   */
  boolean requestChapters(String documentId) throws ObjectNotFoundException;

}
