/* Stand-in for the portal host: a user as the MCP tools describe it. */
package io.meeds.mcp.server.tool.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class UserModel {

  private String username;

  private String fullName;
}
