/* Stand-in for the portal host: a session on one workspace, as one user. */
package org.welvelix.services.jcr.impl.core;

import org.welvelix.services.jcr.core.ExtendedSession;
import org.welvelix.services.jcr.impl.ext.action.SessionActionInterceptor;

public abstract class SessionImpl implements ExtendedSession {

  public abstract SessionActionInterceptor getActionHandler();
}
