/*
 * Stand-in for the portal host: the content repository's beans: the in-memory repository, with
 * the host's node types and the add-on's (conf/documents-nodetypes.xml), the hierarchy creator,
 * the session providers, and the initial content named by the setting documents.sample.content
 * (a Spring resource location; the sample in stubs by default, none when empty).
 */
package io.meeds.spring.kernel;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.DefaultResourceLoader;
import org.welvelix.services.jcr.RepositoryService;
import org.welvelix.services.jcr.ext.app.SessionProviderService;
import org.welvelix.services.jcr.ext.hierarchy.NodeHierarchyCreator;
import org.welvelix.services.jcr.impl.InitialContentLoader;
import org.welvelix.services.jcr.impl.core.RepositoryImpl;

@Configuration
public class RepositoryConfiguration {

  @Bean
  public RepositoryService repositoryService() throws Exception {
    List<URL> nodeTypes = Collections.list(getClass().getClassLoader().getResources("conf/documents-nodetypes.xml"));
    return new RepositoryService(new RepositoryImpl(nodeTypes));
  }

  @Bean
  public NodeHierarchyCreator nodeHierarchyCreator(RepositoryService repositoryService) {
    return new NodeHierarchyCreator(repositoryService);
  }

  @Bean
  public SessionProviderService sessionProviderService() {
    return new SessionProviderService();
  }

  @Bean
  public InitialContentLoader initialContentLoader(RepositoryService repositoryService,
                                                   NodeHierarchyCreator nodeHierarchyCreator,
                                                   @Value("${documents.sample.content:classpath:jcr/sample-content.xml}") String location)
                                                                                                                                         throws Exception {
    InitialContentLoader loader = new InitialContentLoader(repositoryService, nodeHierarchyCreator);
    if (!location.isBlank()) {
      try (InputStream content = new DefaultResourceLoader().getResource(location).getInputStream()) {
        loader.load(content);
      }
    }
    return loader;
  }
}
