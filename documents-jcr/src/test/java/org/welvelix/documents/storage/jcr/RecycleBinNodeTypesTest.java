/*
 * Checks the recycle-bin node types declared in the documents node-type XML. The XML is read once
 * from the classpath, parsed into NodeTypeData, and indexed by prefixed name. One test checks that
 * exo:recycleBinItem is a mixin declaring exactly eight optional, unprotected properties. The
 * other checks that exo:recycleBinFolder is a mixin that declares nothing of its own.
 */
package org.welvelix.documents.storage.jcr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.PropertyType;
import javax.jcr.version.OnParentVersionAction;

import org.welvelix.services.jcr.core.nodetype.NodeTypeData;
import org.welvelix.services.jcr.core.nodetype.PropertyDefinitionData;
import org.welvelix.services.jcr.impl.core.LocationFactory;
import org.welvelix.services.jcr.impl.core.NamespaceRegistryImpl;
import org.welvelix.services.jcr.impl.core.nodetype.registration.NodeTypeConverter;
import org.welvelix.services.jcr.impl.core.nodetype.registration.XmlNodeTypeDataPersister;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RecycleBinNodeTypesTest {

  /**
   * The leading slash makes getResourceAsStream resolve the path from the classpath root rather
   * than from this class's package.
   */
  private static final String NODE_TYPES_FILE = "/conf/documents-nodetypes.xml";

  /**
   * Kept static so the properties helper renders property names with the same factory that
   * rendered the type names.
   */
  private static LocationFactory locationFactory;

  private static Map<String, NodeTypeData> nodeTypes;

  @BeforeAll
  static void readNodeTypes() throws Exception {
    locationFactory = new LocationFactory(new NamespaceRegistryImpl());
    NodeTypeConverter converter = new NodeTypeConverter(locationFactory, "optional");
    nodeTypes = new HashMap<>();
    try (InputStream is = RecycleBinNodeTypesTest.class.getResourceAsStream(NODE_TYPES_FILE)) {
      // getResourceAsStream returns null for a missing resource, so this fails setup with the path
      // in the message before the persister is ever given a null stream.
      assertNotNull(is, NODE_TYPES_FILE + " is not on the classpath");
      List<NodeTypeData> all = new XmlNodeTypeDataPersister(converter, is).getAllNodeTypes();
      for (NodeTypeData nodeType : all) {
        // Keys are the rendered prefixed form, such as "exo:recycleBinItem", so the tests look
        // types up by that string; a second definition with the same name would overwrite the
        // first.
        nodeTypes.put(locationFactory.createJCRName(nodeType.getName()).getAsString(), nodeType);
      }
    }
  }

  @Test
  void recycleBinItemIsAMixinWithItsFacts() throws Exception {
    NodeTypeData item = nodeTypes.get("exo:recycleBinItem");
    assertNotNull(item);
    assertTrue(item.isMixin());

    Map<String, PropertyDefinitionData> properties = properties(item);
    // Pinning the count at eight means an extra declared property fails the test, even though the
    // checks below only look at the eight named ones.
    assertEquals(8, properties.size());

    assertOptionalProperty(properties, "exo:recycleBinOwner", PropertyType.STRING, false);
    assertOptionalProperty(properties, "exo:restoreParentId", PropertyType.STRING, false);
    assertOptionalProperty(properties, "exo:deletedBy", PropertyType.STRING, false);
    assertOptionalProperty(properties, "exo:deletedDate", PropertyType.DATE, false);
    assertOptionalProperty(properties, "exo:recycleBinSize", PropertyType.LONG, false);
    assertOptionalProperty(properties, "exo:recycleBinName", PropertyType.STRING, false);
    assertOptionalProperty(properties, "exo:recycleBinOf", PropertyType.STRING, false);
    // exo:recycleBinPermissions is the only multi-valued property of the eight.
    assertOptionalProperty(properties, "exo:recycleBinPermissions", PropertyType.STRING, true);
  }

  @Test
  void recycleBinFolderIsAMarkerMixin() {
    NodeTypeData folder = nodeTypes.get("exo:recycleBinFolder");
    assertNotNull(folder);
    assertTrue(folder.isMixin());
    // Only declared definitions are counted, so anything inherited from supertypes is outside this
    // check.
    assertEquals(0, folder.getDeclaredPropertyDefinitions().length);
    assertEquals(0, folder.getDeclaredChildNodeDefinitions().length);
  }

  private static Map<String, PropertyDefinitionData> properties(NodeTypeData nodeType) throws Exception {
    Map<String, PropertyDefinitionData> properties = new HashMap<>();
    for (PropertyDefinitionData property : nodeType.getDeclaredPropertyDefinitions()) {
      properties.put(locationFactory.createJCRName(property.getName()).getAsString(), property);
    }
    return properties;
  }

  /**
   * Each property must have the given type and multiplicity, must not be mandatory, auto-created
   * or protected, and must use OnParentVersionAction.IGNORE. The name is passed as the failure
   * message so a failure says which property broke.
   */
  private static void assertOptionalProperty(Map<String, PropertyDefinitionData> properties,
                                             String name,
                                             int type,
                                             boolean multiple) {
    PropertyDefinitionData property = properties.get(name);
    assertNotNull(property, name);
    assertEquals(type, property.getRequiredType(), name);
    assertEquals(multiple, property.isMultiple(), name);
    assertFalse(property.isMandatory(), name);
    assertFalse(property.isAutoCreated(), name);
    assertFalse(property.isProtected(), name);
    assertEquals(OnParentVersionAction.IGNORE, property.getOnParentVersion(), name);
  }

}
