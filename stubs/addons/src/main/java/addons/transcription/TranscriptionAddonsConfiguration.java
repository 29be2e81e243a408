/*
 * Stand-in for other add-ons plugging into the documents' transcriptions: a transcriber and a
 * chapters requester, each switched on by its setting, that record what they are asked.
 */
package addons.transcription;

import org.welvelix.documents.service.MediaTranscriptionCapabilityRegistry;
import org.welvelix.services.listener.ListenerService;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;

@AutoConfiguration
public class TranscriptionAddonsConfiguration {

  @Bean
  @ConditionalOnProperty(name = "documents.transcription.standin.transcriber", havingValue = "true")
  public StandInTranscriber standInTranscriber(MediaTranscriptionCapabilityRegistry capabilityRegistry,
                                               ListenerService listenerService) {
    return new StandInTranscriber(capabilityRegistry, listenerService);
  }

  @Bean
  @ConditionalOnProperty(name = "documents.transcription.standin.chapters", havingValue = "true")
  public StandInChaptersRequester standInChaptersRequester() {
    return new StandInChaptersRequester();
  }
}
