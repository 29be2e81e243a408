/* Stand-in for the portal host: an item (node or property) seen through a session. */
package org.welvelix.services.jcr.impl.core;

import javax.jcr.Item;

public abstract class ItemImpl implements Item {
}
