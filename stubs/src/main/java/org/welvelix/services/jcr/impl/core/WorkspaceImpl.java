/* Stand-in for the portal host: a workspace seen through a session. */
package org.welvelix.services.jcr.impl.core;

import javax.jcr.Workspace;

public abstract class WorkspaceImpl implements Workspace {
}
