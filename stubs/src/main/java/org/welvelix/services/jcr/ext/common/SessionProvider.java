/*
 * Stand-in for the portal host: opens sessions as one user (or as the system) and keeps one per
 * workspace until it is closed.
 */
package org.welvelix.services.jcr.ext.common;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.welvelix.services.jcr.core.ManageableRepository;
import org.welvelix.services.security.Identity;

public class SessionProvider {

  /** The user id of the system, which may do all. */
  public static final String         SYSTEM_USER = "__system";

  private final Identity             identity;

  private final Map<String, Session> sessions    = new HashMap<>();

  /** A provider of sessions of this user, with its group memberships. */
  public SessionProvider(Identity identity) {
    this.identity = identity;
  }

  public static SessionProvider createSystemProvider() {
    return new SessionProvider(new Identity(SYSTEM_USER));
  }

  public Session getSession(String workspaceName, ManageableRepository repository) throws RepositoryException {
    Session session = sessions.get(workspaceName);
    if (session == null || !session.isLive()) {
      session = repository.login(identity, workspaceName);
      sessions.put(workspaceName, session);
    }
    return session;
  }

  /** Logs out every session this provider opened. */
  public void close() {
    sessions.values().forEach(Session::logout);
    sessions.clear();
  }
}
