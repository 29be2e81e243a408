/* Stand-in for the portal host: hears the changes of a space's security settings before they are made. */
package io.meeds.social.space.security.plugin;

import org.welvelix.social.core.space.model.Space;

public interface SpaceSecuritySettingsPlugin {

  /** Called before the setting keeping the space's documents inside the space takes the new value. */
  void beforeDocumentsKeptInsideChange(Space space, boolean newValue, String username);
}
