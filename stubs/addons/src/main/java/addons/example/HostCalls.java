/*
 * Stand-in for the portal host and the other add-ons that call this one: starts the documents
 * application (with the profile mcp-server, on a free port), makes one call the way its caller
 * does, prints the answer and stops. Usage: HostCalls <call> [arguments]; the README lists the calls.
 */
package addons.example;

import io.meeds.spring.PortalLauncher;

import java.util.Arrays;

import javax.jcr.Node;

import org.springframework.context.ConfigurableApplicationContext;
import org.welvelix.documents.service.RecycleBinService;
import org.welvelix.documents.storage.RecycleBinDriveStorage;
import org.welvelix.services.jcr.RepositoryService;
import org.welvelix.services.jcr.ext.common.SessionProvider;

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

    // The recycle bin service's calls for the documents' other parts
    case "moveToTrash": // <user> <path>: deletes a document as the documents' deletion does
      Object trashStorage = context.getBean("trashStorage");
      Node node = (Node) SessionProvider.createSystemProvider()
                                        .getSession("collaboration", context.getBean(RepositoryService.class).getCurrentRepository())
                                        .getItem(args[1]);
      return trashStorage.getClass()
                         .getMethod("moveToTrash", Node.class, SessionProvider.class, String.class)
                         .invoke(trashStorage, node, SessionProvider.createSystemProvider(), args[0])
          + " " + context.getBean(RecycleBinDriveStorage.class).getDrives(0, 100);
    case "undoDelete": // <user> <document id>
      context.getBean(RecycleBinService.class).undoDelete(args[1], args[0]);
      return "restored";
    case "checkCanView": // <user> <item id>
      return context.getBean(RecycleBinService.class).checkCanView(args[1], args[0]);
    case "checkCanViewDocument": // <user> <document id>
      return context.getBean(RecycleBinService.class).checkCanViewDocument(args[1], args[0]);

    default:
      throw new IllegalArgumentException("Unknown call: " + call);
    }
  }
}
