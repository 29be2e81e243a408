/*
 * Stand-in for the portal host and the other add-ons that call this one: starts the documents
 * application (with the profile mcp-server, on a free port), makes one call the way its caller
 * does, prints the answer and stops. Usage: HostCalls <call> [arguments]; the README lists the calls.
 */
package addons.example;

import io.meeds.spring.PortalLauncher;

import java.util.Arrays;

import org.springframework.context.ConfigurableApplicationContext;

public class HostCalls {

  private HostCalls() {
  }

  public static void main(String[] args) throws Exception {
    ConfigurableApplicationContext context = PortalLauncher.run(Class.forName("org.welvelix.documents.DocumentApplication"),
                                                                "--server.port=0",
                                                                "--spring.profiles.active=mcp-server");
    try {
      System.out.println(call(context, args[0], Arrays.copyOfRange(args, 1, args.length)));
    } finally {
      context.close();
    }
  }

  static Object call(ConfigurableApplicationContext context, String call, String[] args) throws Exception {
    switch (call) {
    // The transcriber's calls and the MCP server's

    // The space security service's calls, text pages and node descriptions

    default:
      throw new IllegalArgumentException("Unknown call: " + call);
    }
  }
}
