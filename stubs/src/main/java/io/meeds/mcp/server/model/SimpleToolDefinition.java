/* Stand-in for the portal host: an MCP tool's definition, its name, description and JSON input schema. */
package io.meeds.mcp.server.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class SimpleToolDefinition {

  private String name;

  private String description;

  /** The JSON text of the schema of the tool's arguments. */
  private String inputSchema;
}
