/* Stand-in for the portal host: offers the host's document reader service to the add-on's application. */
package io.meeds.spring.kernel;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.welvelix.services.document.DocumentReaderService;

@Configuration
public class DocumentReaderConfiguration {

  @Bean
  public DocumentReaderService documentReaderService() {
    return new DocumentReaderService();
  }
}
