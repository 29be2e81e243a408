/* Stand-in for the portal host: a repository session that finds nodes by identifier. */
package org.welvelix.services.jcr.core;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

public interface ExtendedSession extends Session {

  Node getNodeByIdentifier(String identifier) throws RepositoryException;
}
