/*
 * Stand-in for the portal host and the other add-ons that call this one: starts the documents
 * application (with the profile mcp-server, on a free port), makes one call the way its caller
 * does, prints the answer and stops. Usage: HostCalls <call> [arguments]; the README lists the calls.
 */
package addons.example;

import io.meeds.spring.PortalLauncher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.Session;

import org.springframework.context.ConfigurableApplicationContext;
import org.welvelix.documents.mcp.DocumentSpaceScopeResolver;
import org.welvelix.documents.mcp.TranscriptExcerptMcpTool;
import org.welvelix.documents.model.TranscriptionSpeakerSuggestion;
import org.welvelix.documents.plugin.SpaceDocumentsSecuritySettingsPlugin;
import org.welvelix.documents.service.DocumentTranscriptionService;
import org.welvelix.documents.service.RecycleBinService;
import org.welvelix.documents.service.SpaceDocumentsExposureService;
import org.welvelix.documents.storage.PublicDocumentLinkStorage;
import org.welvelix.documents.storage.RecycleBinDriveStorage;
import org.welvelix.documents.storage.jcr.TrashStorageImpl;
import org.welvelix.documents.storage.jcr.search.DocumentPagedTextExtractor;
import org.welvelix.documents.storage.jcr.util.DocumentNodeDescriber;
import org.welvelix.portal.config.UserACL;
import org.welvelix.services.jcr.RepositoryService;
import org.welvelix.services.jcr.core.ExtendedNode;
import org.welvelix.services.jcr.core.ExtendedSession;
import org.welvelix.services.jcr.ext.common.SessionProvider;
import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;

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
    case "speakerCandidates": // <documentId>
      return context.getBean(DocumentTranscriptionService.class).getSpeakerCandidates(args[0]);
    case "applySpeakerSuggestions": // <documentId> <transcriptUpdated> <owner or -> <speaker>=<user>[!, when strong]...
      return applySpeakerSuggestions(context, args);
    case "transcriptExcerpt": // <user> <documentId> [<chapter or -> [<from> <to>]]
      actAs(context, args[0]);
      try {
        return context.getBean(TranscriptExcerptMcpTool.class)
                      .getTranscriptExcerpt(args[1],
                                            args.length > 2 && !"-".equals(args[2]) ? Integer.valueOf(args[2]) : null,
                                            args.length > 3 ? args[3] : null,
                                            args.length > 4 ? args[4] : null);
      } catch (Exception e) {
        // What the MCP server answers the model with
        return "Refused: " + e.getMessage();
      }
    case "spaceOf": // <user> <documentId>
      actAs(context, args[0]);
      return context.getBean(DocumentSpaceScopeResolver.class).spaceOf(args[1]);

    // The space security service's calls, text pages and node descriptions
    case "documents-kept-inside": {
      // space, new value, user; then the links left
      Space space = context.getBean(SpaceService.class).getSpaceByPrettyName(args[0]);
      context.getBean(SpaceDocumentsSecuritySettingsPlugin.class)
             .beforeDocumentsKeptInsideChange(space, Boolean.parseBoolean(args[1]), args[2]);
      return "public links left: " + context.getBean(PublicDocumentLinkStorage.class).getLinksAfter(0, 100);
    }
    case "exposure":
      // space, user
      return context.getBean(SpaceDocumentsExposureService.class)
                    .getExposure(Long.parseLong(context.getBean(SpaceService.class).getSpaceByPrettyName(args[0]).getId()), args[1]);
    case "public-link-documents":
      // space, user, offset, limit
      return context.getBean(SpaceDocumentsExposureService.class)
                    .getPublicLinkDocuments(Long.parseLong(context.getBean(SpaceService.class).getSpaceByPrettyName(args[0]).getId()),
                                            Integer.parseInt(args[2]),
                                            Integer.parseInt(args[3]),
                                            args[1]);
    case "text-page": {
      // path of a file, offset, length
      Session system = SessionProvider.createSystemProvider()
                                      .getSession("collaboration", context.getBean(RepositoryService.class).getCurrentRepository());
      return context.getBean(DocumentPagedTextExtractor.class)
                    .getPage(((ExtendedNode) system.getItem(args[0])).getIdentifier(), Long.parseLong(args[1]), Integer.parseInt(args[2]));
    }
    case "node-descriptions": {
      // user, paths of nodes: the answers of each of DocumentNodeDescriber's calls as that user
      Identity identity = context.getBean(UserACL.class).getUserIdentity(args[0]);
      ExtendedSession session = (ExtendedSession) new SessionProvider(identity).getSession("collaboration",
                                                                                             context.getBean(RepositoryService.class)
                                                                                                    .getCurrentRepository());
      SpaceService spaceService = context.getBean(SpaceService.class);
      List<String> ids = new ArrayList<>();
      StringBuilder answers = new StringBuilder();
      for (String path : Arrays.copyOfRange(args, 1, args.length)) {
        Node node = (Node) session.getItem(path);
        String id = ((ExtendedNode) node).getIdentifier();
        ids.add(id);
        answers.append(path + ": id " + id + ", typeOf " + DocumentNodeDescriber.typeOf(node) + ", listFileIds "
            + DocumentNodeDescriber.listFileIds(session, id, null, 100) + "\n");
      }
      return answers.append("getAccess " + DocumentNodeDescriber.getAccess(session, ids) + "\n")
                    .append("getFolderAccess " + DocumentNodeDescriber.getFolderAccess(session, ids) + "\n")
                    .append("describe " + DocumentNodeDescriber.describe(session, ids, spaceService) + "\n")
                    .append("describeForIndex " + DocumentNodeDescriber.describeForIndex(session, ids, spaceService));
    }

    // The recycle bin service's calls for the documents' other parts
    case "moveToTrash": // <user> <path>: deletes a document as the documents' deletion does
      Node node = (Node) SessionProvider.createSystemProvider()
                                        .getSession("collaboration", context.getBean(RepositoryService.class).getCurrentRepository())
                                        .getItem(args[1]);
      return context.getBean(TrashStorageImpl.class).moveToTrash(node, SessionProvider.createSystemProvider(), args[0])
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

  /** As the host's MCP server does for the user of a call. */
  private static void actAs(ConfigurableApplicationContext context, String username) {
    ConversationState.setCurrent(new ConversationState(context.getBean(UserACL.class).getUserIdentity(username)));
  }

  private static Object applySpeakerSuggestions(ConfigurableApplicationContext context, String[] args) throws Exception {
    IdentityManager identityManager = context.getBean(IdentityManager.class);
    List<TranscriptionSpeakerSuggestion> suggestions = new ArrayList<>();
    for (String suggestion : Arrays.copyOfRange(args, 3, args.length)) {
      String[] speakerAndUser = suggestion.split("=", 2);
      String user = speakerAndUser[1].replace("!", "");
      suggestions.add(new TranscriptionSpeakerSuggestion(speakerAndUser[0],
                                                         identityManager.getOrCreateUserIdentity(user).getIdentityId(),
                                                         speakerAndUser[1].endsWith("!"),
                                                         false,
                                                         List.of()));
    }
    Long owner = "-".equals(args[2]) ? null : identityManager.getOrCreateUserIdentity(args[2]).getIdentityId();
    return context.getBean(DocumentTranscriptionService.class)
                  .applySpeakerSuggestions(args[0], suggestions, owner, Long.parseLong(args[1]));
  }
}
