/*
 * Stand-in for a transcriber add-on: registers with the documents' transcription registry, which
 * makes transcriptions available, and records the requests to transcribe a file again it hears.
 */
package addons.transcription;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.welvelix.documents.service.DocumentTranscriptionService;
import org.welvelix.documents.service.MediaTranscriptionCapabilityRegistry;
import org.welvelix.services.listener.Listener;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;

public class StandInTranscriber {

  public static final String ID  = "stand-in-transcriber";

  private static final Log   LOG = ExoLogger.getLogger(StandInTranscriber.class);

  /** A request heard: the user who asked, and the file. */
  public record RetryRequest(String username, String documentId) {
  }

  private final List<RetryRequest> retryRequests = new CopyOnWriteArrayList<>();

  public StandInTranscriber(MediaTranscriptionCapabilityRegistry capabilityRegistry, ListenerService listenerService) {
    capabilityRegistry.register(ID);
    listenerService.addListener(DocumentTranscriptionService.TRANSCRIPTION_RETRY_REQUESTED_EVENT,
                                (Listener<String, String>) (eventName, username, documentId) -> {
                                  LOG.info("{} asked to transcribe file {} again", username, documentId);
                                  retryRequests.add(new RetryRequest(username, documentId));
                                });
  }

  public List<RetryRequest> getRetryRequests() {
    return retryRequests;
  }
}
