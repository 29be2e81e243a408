/* Stand-in for the portal host: the saved nodes of one workspace, by identifier. */
package org.welvelix.services.jcr.impl.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.jcr.InvalidItemStateException;

class WorkspaceData {

  final String                        name;

  final String                        rootId;

  private final Map<String, NodeData> nodes = new HashMap<>();

  WorkspaceData(String name, NodeData root) {
    this.name = name;
    this.rootId = root.id;
    nodes.put(root.id, root);
  }

  synchronized NodeData get(String id) {
    return nodes.get(id);
  }

  /**
   * Stores a session's changes. A node another session removed meanwhile can't be saved; the
   * children one session added or took away are merged with those other saves changed.
   */
  synchronized void save(Map<String, NodeData> changed, Set<String> added, Set<String> removed)
                                                                                             throws InvalidItemStateException {
    for (NodeData data : changed.values()) {
      if (!added.contains(data.id) && !nodes.containsKey(data.id)) {
        throw new InvalidItemStateException("Node " + data.id + " was removed by another session");
      }
    }
    removed.forEach(nodes::remove);
    for (NodeData data : changed.values()) {
      NodeData saved = nodes.get(data.id);
      NodeData stored = new NodeData(data.id, data.parentId, data.name);
      stored.properties.putAll(data.properties);
      if (saved == null || data.savedChildren == null) {
        stored.children.addAll(data.children);
      } else {
        saved.children.stream()
                      .filter(child -> !data.savedChildren.contains(child) || data.children.contains(child))
                      .forEach(stored.children::add);
        data.children.stream()
                     .filter(child -> !stored.children.contains(child))
                     .forEach(stored.children::add);
      }
      nodes.put(data.id, stored);
    }
  }

  /** Changes a saved property at once, as checkin and checkout do. */
  synchronized void setProperty(String id, String property, NodeData.PropertyData value) {
    NodeData node = nodes.get(id);
    if (node != null) {
      node.properties.put(property, value);
    }
  }
}
