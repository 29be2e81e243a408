package org.welvelix.documents.mcp;

import io.meeds.mcp.server.model.SimpleToolDefinition;
import io.meeds.mcp.server.util.McpToolUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Assert;
import org.junit.Test;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * The shipped ai-tool-definitions.json file must describe the public tool
 * methods of the addon: one definition per method, and no schema property
 * without a matching parameter.
 */
public class DocumentToolDefinitionsTest {

  @Test
  public void everyToolMethodAndDefinitionMatch() {
    // Tool names are the snake_case method names. Collectors.toMap throws on a duplicate key, so
    // two public overloads of one method name make this test fail.
    Map<String, Method> methods = Stream.of(DocumentMcpTool.class, TranscriptExcerptMcpTool.class)
                                        .flatMap(toolClass -> Arrays.stream(toolClass.getDeclaredMethods()))
                                        .filter(method -> Modifier.isPublic(method.getModifiers()))
                                        .filter(method -> !Modifier.isStatic(method.getModifiers()))
                                        .filter(method -> !method.isSynthetic())
                                        .collect(Collectors.toMap(method -> toSnakeCase(method.getName()), Function.identity()));
    Map<String, SimpleToolDefinition> definitions = shippedTools();

    // Every tool method has a definition and every definition a method
    Assert.assertEquals(methods.keySet(), definitions.keySet());

    definitions.forEach((name, definition) -> {
      // Every schema property names a parameter of the tool method
      Set<String> parameters = Arrays.stream(methods.get(name).getParameters())
                                     .map(Parameter::getName)
                                     .collect(Collectors.toSet());
      JsonNode schema = JsonMapper.builder().build().readTree(definition.getInputSchema());
      Set<String> properties = new HashSet<>();
      schema.path("properties").propertyNames().forEach(property -> properties.add(toCamelCase(property)));
      Assert.assertTrue(name + ": " + properties + " not all in " + parameters, parameters.containsAll(properties));
    });

    // The tools attaching a file ask for an upload_id
    Assert.assertTrue(definitions.get("upload_document").getInputSchema().contains("\"upload_id\""));
    Assert.assertTrue(definitions.get("add_document_version").getInputSchema().contains("\"upload_id\""));
  }

  private static String toSnakeCase(String name) {
    // An underscore goes before each capital, so addDocumentVersion gives add_document_version.
    // Digits stay attached to the word before them.
    return name.replaceAll("([A-Z])", "_$1").toLowerCase(Locale.ROOT);
  }

  /* Turns a snake_case schema property into the camelCase parameter name */

  private static String toCamelCase(String name) {
    StringBuilder camelCase = new StringBuilder();
    boolean upper = false;
    // Each underscore is dropped and capitalizes the next letter, so upload_id gives uploadId.
    for (char c : name.toCharArray()) {
      if (c == '_') {
        upper = true;
      } else {
        camelCase.append(upper ? Character.toUpperCase(c) : c);
        upper = false;
      }
    }
    return camelCase.toString();
  }

  private static Map<String, SimpleToolDefinition> shippedTools() {
    try {
      // The definitions file is read from the classes location of the tool
      // classes
      URL classes = DocumentMcpTool.class.getProtectionDomain().getCodeSource().getLocation();
      // The file must sit directly in the classes directory. A jar location would not resolve to
      // it.
      URL url = new File(new File(classes.toURI()), "ai-tool-definitions.json").toURI().toURL();
      List<SimpleToolDefinition> tools = McpToolUtils.parseToolDefinitions(url);
      Assert.assertNotNull(tools);
      // A duplicate definition name makes toMap throw, and the catch below reports it.
      return tools.stream().collect(Collectors.toMap(SimpleToolDefinition::getName, tool -> tool));
    } catch (Exception e) {
      throw new IllegalStateException("The document tool definitions couldn't be read", e);
    }
  }
}
