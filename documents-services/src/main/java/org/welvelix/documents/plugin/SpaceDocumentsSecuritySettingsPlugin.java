package org.welvelix.documents.plugin;

import io.meeds.social.space.security.plugin.SpaceSecuritySettingsPlugin;

import org.welvelix.documents.service.SpaceDocumentsExposureService;
import org.welvelix.social.core.space.model.Space;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Removes the public links on the space documents before the "documents kept
 * inside" setting of the space changes.
 */
@Service(SpaceDocumentsSecuritySettingsPlugin.BEAN_NAME)
public class SpaceDocumentsSecuritySettingsPlugin implements SpaceSecuritySettingsPlugin {

  /**
   * Bean name under which the space security service is expected to look up this plugin.
   */
  public static final String BEAN_NAME = "documentsSpaceSecuritySettingsPlugin";

  @Autowired
  private SpaceDocumentsExposureService spaceDocumentsExposureService;

  /**
   * newValue is passed on as documentsKeptInside; the paging, per-link checks and auditing all
   * happen in the exposure service.
   */
  public void beforeDocumentsKeptInsideChange(Space space, boolean newValue, String username) { // NOSONAR
    spaceDocumentsExposureService.removePublicLinks(space, newValue, username);
  }

}
