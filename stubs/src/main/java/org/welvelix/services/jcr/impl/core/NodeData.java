/*
 * Stand-in for the portal host: the state of one node: its place in the tree, its properties
 * (jcr:primaryType and jcr:mixinTypes among them) and the identifiers of its children, in order.
 */
package org.welvelix.services.jcr.impl.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.jcr.PropertyType;

class NodeData {

  /** The value(s) of one property; the values are never changed, only replaced. */
  record PropertyData(int type, boolean multiple, List<ValueImpl> values) {
  }

  final String                    id;

  String                          parentId;

  String                          name;

  final Map<String, PropertyData> properties = new LinkedHashMap<>();

  final List<String>              children   = new ArrayList<>();

  /** The children the saved state had when a session copied it, to merge with other saves. */
  List<String>                    savedChildren;

  NodeData(String id, String parentId, String name) {
    this.id = id;
    this.parentId = parentId;
    this.name = name;
  }

  /** A new 32-hex-digit identifier. */
  static String newId() {
    return UUID.randomUUID().toString().replace("-", "");
  }

  /** A copy a session may change, which remembers the children it started from. */
  NodeData copy() {
    NodeData copy = new NodeData(id, parentId, name);
    copy.properties.putAll(properties);
    copy.children.addAll(children);
    copy.savedChildren = List.copyOf(children);
    return copy;
  }

  String primaryType() {
    return string("jcr:primaryType");
  }

  List<String> mixins() {
    PropertyData mixins = properties.get("jcr:mixinTypes");
    return mixins == null ? List.of() : mixins.values().stream().map(ValueImpl::getString).toList();
  }

  /** The first value of a property as a string, or null. */
  String string(String property) {
    PropertyData data = properties.get(property);
    return data == null || data.values().isEmpty() ? null : data.values().get(0).getString();
  }

  void setStrings(String property, int type, List<String> values, boolean multiple) {
    properties.put(property,
                   new PropertyData(type, multiple, values.stream().map(value -> new ValueImpl(type, value)).toList()));
  }

  void setMixins(List<String> mixins) {
    if (mixins.isEmpty()) {
      properties.remove("jcr:mixinTypes");
    } else {
      setStrings("jcr:mixinTypes", PropertyType.NAME, mixins, true);
    }
  }
}
