/* Stand-in for the portal host: hands out session providers. */
package org.welvelix.services.jcr.ext.app;

import org.welvelix.services.jcr.ext.common.SessionProvider;

public class SessionProviderService {

  /** A provider of system sessions; the key is not used. */
  public SessionProvider getSystemSessionProvider(Object key) {
    return SessionProvider.createSystemProvider();
  }
}
