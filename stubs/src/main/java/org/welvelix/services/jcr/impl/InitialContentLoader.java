/*
 * Stand-in for the portal host: loads content into the repository at start, as the system, from
 * an XML file; stubs/src/main/resources/jcr/sample-content.xml shows and explains its elements.
 */
package org.welvelix.services.jcr.impl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.PropertyType;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Text;
import org.welvelix.services.jcr.RepositoryService;
import org.welvelix.services.jcr.access.PermissionType;
import org.welvelix.services.jcr.core.ExtendedNode;
import org.welvelix.services.jcr.ext.common.SessionProvider;
import org.welvelix.services.jcr.ext.hierarchy.NodeHierarchyCreator;
import org.welvelix.services.jcr.impl.core.NodeImpl;

public class InitialContentLoader {

  private final RepositoryService    repositoryService;

  private final NodeHierarchyCreator nodeHierarchyCreator;

  public InitialContentLoader(RepositoryService repositoryService, NodeHierarchyCreator nodeHierarchyCreator) {
    this.repositoryService = repositoryService;
    this.nodeHierarchyCreator = nodeHierarchyCreator;
  }

  public void load(InputStream xml) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    Element content = factory.newDocumentBuilder().parse(xml).getDocumentElement();
    SessionProvider system = SessionProvider.createSystemProvider();
    try {
      for (Element workspace : children(content)) {
        Session session = system.getSession(workspace.getAttribute("name"), repositoryService.getCurrentRepository());
        for (Element element : children(workspace)) {
          switch (element.getTagName()) {
          case "userDrive" -> addChildren(nodeHierarchyCreator.getUserNode(system, element.getAttribute("user")).getNode("Private"),
                                          element);
          case "spaceDrive" -> addChildren(nodeHierarchyCreator.getGroupNode(system, element.getAttribute("group"))
                                                               .getNode("Documents"),
                                           element);
          default -> add(session.getRootNode(), element);
          }
        }
        session.save();
      }
    } finally {
      system.close();
    }
  }

  private void addChildren(Node parent, Element element) throws Exception {
    Map<String, String[]> permissions = new LinkedHashMap<>();
    for (Element child : children(element)) {
      if (child.getTagName().equals("permission")) {
        String actions = child.getAttribute("actions").trim();
        permissions.put(child.getAttribute("identity"), actions.isEmpty() ? PermissionType.ALL : actions.split("\\s+"));
      } else {
        add(parent, child);
      }
    }
    if (!permissions.isEmpty()) {
      parent.addMixin("exo:privilegeable");
      ((ExtendedNode) parent).setPermissions(permissions);
    }
  }

  private void add(Node parent, Element element) throws Exception {
    String tag = element.getTagName();
    if (tag.equals("property")) {
      setProperty(parent, element);
      return;
    }
    String name = element.getAttribute("name");
    String type = switch (tag) {
    case "folder" -> "nt:folder";
    case "file" -> "nt:file";
    default -> element.getAttribute("type");
    };
    // A <node> without a type names a node that exists already, such as the trash home.
    Node node = type.isEmpty() && parent.hasNode(name) ? parent.getNode(name)
                                                       : ((NodeImpl) parent).addNode(name,
                                                                                     type.isEmpty() ? "nt:unstructured" : type,
                                                                                     element.hasAttribute("id") ? element.getAttribute("id")
                                                                                                                : null);
    List<String> mixins = new ArrayList<>(List.of(element.getAttribute("mixins").trim().split("\\s+")));
    if (!tag.equals("node")) {
      mixins.addAll(List.of("mix:referenceable", "exo:datetime"));
    }
    for (String mixin : mixins) {
      if (!mixin.isEmpty()) {
        node.addMixin(mixin);
      }
    }
    if (element.hasAttribute("owner")) {
      node.addMixin("exo:owneable");
      node.setProperty("exo:owner", element.getAttribute("owner"));
    }
    if (element.hasAttribute("title")) {
      node.setProperty("exo:title", element.getAttribute("title"));
    }
    if (tag.equals("file")) {
      Node resource = node.addNode("jcr:content", "nt:resource");
      String text = text(element);
      byte[] data = element.hasAttribute("base64") ? Base64.getDecoder().decode(element.getAttribute("base64"))
                                                   : text.getBytes(StandardCharsets.UTF_8);
      resource.setProperty("jcr:mimeType", element.hasAttribute("mimeType") ? element.getAttribute("mimeType")
                                                                           : "application/octet-stream");
      resource.setProperty("jcr:encoding", "UTF-8");
      resource.setProperty("jcr:data", new ByteArrayInputStream(data));
      resource.setProperty("jcr:lastModified", Calendar.getInstance());
    }
    addChildren(node, element);
  }

  /** A <property name type? value?/>, or with <value> children for a multi-valued one. */
  private static void setProperty(Node node, Element element) throws Exception {
    ValueFactory values = node.getSession().getValueFactory();
    int type = PropertyType.valueFromName(element.hasAttribute("type") ? element.getAttribute("type") : "String");
    List<Element> children = children(element);
    if (children.isEmpty()) {
      node.setProperty(element.getAttribute("name"), values.createValue(element.getAttribute("value"), type));
    } else {
      List<Value> multiple = new ArrayList<>();
      for (Element value : children) {
        multiple.add(values.createValue(value.getTextContent(), type));
      }
      node.setProperty(element.getAttribute("name"), multiple.toArray(Value[]::new), type);
    }
  }

  /** The text of a file's element, without its common indentation and its first and last blank lines. */
  private static String text(Element element) {
    StringBuilder text = new StringBuilder();
    for (org.w3c.dom.Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Text part) {
        text.append(part.getData());
      }
    }
    String content = text.toString().stripTrailing().stripIndent().strip();
    return content.isEmpty() ? content : content + "\n";
  }

  private static List<Element> children(Element parent) {
    List<Element> children = new ArrayList<>();
    for (org.w3c.dom.Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Element element) {
        children.add(element);
      }
    }
    return children;
  }
}
