/* Stand-in for the portal host: tells the MCP server which space an object of a kind belongs to. */
package io.meeds.mcp.server.plugin;

public interface SpaceScopeResolver {

  /** The kind of object resolved. */
  String getName();

  /** The id of the space holding the object, or null when it is in none. */
  Long spaceOf(String objectId);
}
