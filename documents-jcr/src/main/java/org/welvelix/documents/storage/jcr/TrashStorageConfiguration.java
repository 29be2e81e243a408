/*
 * Builds the trash storage as a Spring bean. It reads the trash workspace and home node path from
 * settings, which default to collaboration and /Trash, wraps them as two named value parameters
 * and passes them to the storage constructor along with the injected repository, session,
 * listener, hierarchy, identity and space services. The constructor reads the parameters back by
 * the same names.
 */
package org.welvelix.documents.storage.jcr;

import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.ValueParam;
import org.welvelix.services.jcr.RepositoryService;
import org.welvelix.services.jcr.ext.app.SessionProviderService;
import org.welvelix.services.jcr.ext.hierarchy.NodeHierarchyCreator;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.spi.SpaceService;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Creates the {@link TrashStorageImpl} with the workspace and the home path of the trash taken
 * from the settings.
 */
@Configuration
public class TrashStorageConfiguration {

  /**
   * Spring fills the two strings from the property placeholders and uses the text after the colon
   * when a property is unset.
   */
  @Bean
  public TrashStorageImpl trashStorage(RepositoryService repositoryService,
                                       SessionProviderService sessionProviderService,
                                       ListenerService listenerService,
                                       NodeHierarchyCreator nodeHierarchyCreator,
                                       IdentityManager identityManager,
                                       SpaceService spaceService,
                                       @Value("${exo.documents.trash.workspace:collaboration}") String trashWorkspace,
                                       @Value("${exo.documents.trash.homeNodePath:/Trash}") String trashHomeNodePath) {
    // The parameter names must match exactly the names the storage constructor looks up with
    // getValueParam.
    InitParams params = new InitParams();
    params.addParameter(valueParam("trashWorkspace", trashWorkspace));
    params.addParameter(valueParam("trashHomeNodePath", trashHomeNodePath));
    return new TrashStorageImpl(repositoryService,
                                sessionProviderService,
                                listenerService,
                                nodeHierarchyCreator,
                                identityManager,
                                spaceService,
                                params);
  }

  /**
   * Wraps one setting as a named value parameter and stores the name and value as given.
   */
  private static ValueParam valueParam(String name, String value) {
    ValueParam param = new ValueParam();
    param.setName(name);
    param.setValue(value);
    return param;
  }
}
