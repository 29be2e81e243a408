/* Stand-in for the portal host: who may manage a space's security settings (its managers and the platform administrators). */
package io.meeds.social.space.security.service;

import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;

public class SpaceSecurityService {

  private final SpaceService spaceService;

  public SpaceSecurityService(SpaceService spaceService) {
    this.spaceService = spaceService;
  }

  public boolean canManageSpace(Space space, String username) {
    return space != null && username != null && spaceService.canManageSpace(space, username);
  }
}
