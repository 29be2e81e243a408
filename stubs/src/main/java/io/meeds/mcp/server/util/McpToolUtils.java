/* Stand-in for the portal host: reads a file of MCP tool definitions, {"tools": [{"name", "description", "inputSchema"}]}. */
package io.meeds.mcp.server.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import io.meeds.mcp.server.model.SimpleToolDefinition;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

public class McpToolUtils {

  private McpToolUtils() {
  }

  public static List<SimpleToolDefinition> parseToolDefinitions(URL url) throws IOException {
    JsonNode definitions;
    try (InputStream input = url.openStream()) {
      definitions = JsonMapper.builder().build().readTree(input);
    }
    List<SimpleToolDefinition> tools = new ArrayList<>();
    for (JsonNode tool : definitions.path("tools")) {
      tools.add(new SimpleToolDefinition(tool.path("name").asString(),
                                         tool.path("description").asString(""),
                                         tool.path("inputSchema").toString()));
    }
    return tools;
  }
}
