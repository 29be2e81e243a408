/* Stand-in for the portal host: a bean whose methods the MCP server offers as tools, run as the signed-in user. */
package io.meeds.mcp.server.plugin;

import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.Identity;

public interface McpToolPlugin {

  default String getCurrentUserName() {
    Identity identity = getCurrentUserAclIdentity();
    return identity == null ? null : identity.getUserId();
  }

  default Identity getCurrentUserAclIdentity() {
    ConversationState state = ConversationState.getCurrent();
    return state == null ? null : state.getIdentity();
  }
}
