/* Stand-in for the portal host: runs the actions registered on a session's events; none are registered here. */
package org.welvelix.services.jcr.impl.ext.action;

import javax.jcr.RepositoryException;

import org.welvelix.services.jcr.impl.core.ItemImpl;

public class SessionActionInterceptor {

  /** Runs the actions registered before an item's removal: the stand-in registers none. */
  public void preRemoveItem(ItemImpl item) throws RepositoryException {
    // no action is registered
  }
}
