/* Stand-in for the portal host: a node seen through a session. */
package org.welvelix.services.jcr.impl.core;

import org.welvelix.services.jcr.core.ExtendedNode;

public abstract class NodeImpl extends ItemImpl implements ExtendedNode {
}
