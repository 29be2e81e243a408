/*
 * Stand-in for an add-on making the chapters of transcriptions: accepts every request, which it
 * records.
 */
package addons.transcription;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.welvelix.documents.service.TranscriptChaptersRequester;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;

public class StandInChaptersRequester implements TranscriptChaptersRequester {

  private static final Log   LOG      = ExoLogger.getLogger(StandInChaptersRequester.class);

  private final List<String> requests = new CopyOnWriteArrayList<>();

  @Override
  public boolean requestChapters(String documentId) {
    LOG.info("Chapters of the transcription of file {} asked for", documentId);
    requests.add(documentId);
    return true;
  }

  public List<String> getRequests() {
    return requests;
  }
}
