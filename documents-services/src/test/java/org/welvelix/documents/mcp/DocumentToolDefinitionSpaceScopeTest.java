package org.welvelix.documents.mcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import io.meeds.mcp.server.constant.Origin;
import io.meeds.mcp.server.model.ActingIdentity;
import io.meeds.mcp.server.model.SimpleToolDefinition;
import io.meeds.mcp.server.model.SpaceScopeDeclaration;
import io.meeds.mcp.server.model.SpaceScopeRefusedException;
import io.meeds.mcp.server.plugin.SpaceScopeResolver;
import io.meeds.mcp.server.service.McpToolSpaceScopeService;
import io.meeds.mcp.server.util.McpToolUtils;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.springframework.beans.factory.ObjectProvider;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Checks the space scopes the shipped document tool definitions declare, and
 * how the runtime enforces them: a call limited to a space reaches only the
 * nodes of that space through the declared tools, and every other tool is
 * refused to it.
 */
public class DocumentToolDefinitionSpaceScopeTest {

  /** The writes declared on the node of their first argument, with the arguments they take. */
  private static final Map<String, List<String>> WRITES = Map.of("create_folder",
                                                                List.of("parent_folder_id", "name"),
                                                                "create_document",
                                                                List.of("parent_folder_id", "name", "content"),
                                                                "create_document_from_template",
                                                                List.of("parent_folder_id", "name", "document_type"),
                                                                "rename_document",
                                                                List.of("document_id", "new_name"),
                                                                "update_document_description",
                                                                List.of("document_id", "html_description"),
                                                                "duplicate_document",
                                                                List.of("document_id", "prefix"));

  /** The reads declared on the node of their first argument, with the arguments they take. */
  private static final Map<String, List<String>> READS = Map.of("get_document_by_id",
                                                               List.of("document_id"),
                                                               "get_document_content_by_id",
                                                               List.of("document_id"),
                                                               "get_document_outline",
                                                               List.of("document_id"),
                                                               "read_document_text",
                                                               List.of("document_id", "offset", "max_chars", "section"),
                                                               "get_document_transcription_by_id",
                                                               List.of("document_id", "timestamps"),
                                                               "get_transcript_excerpt",
                                                               List.of("document_id", "chapter", "from", "to"),
                                                               "list_document_versions",
                                                               List.of("document_id"),
                                                               "get_document_permissions",
                                                               List.of("document_id"),
                                                               "get_documents_by_folder_id",
                                                               List.of("folder_id",
                                                                       "files_only",
                                                                       "folders_only",
                                                                       "offset",
                                                                       "limit"),
                                                               "list_folder_children",
                                                               List.of("folder_id", "offset", "limit", "updated_since"));

  /**
   * The writes that need approval, with the document argument first and the
   * other arguments they allow after it.
   */
  private static final Map<String, List<String>> SECOND_NODE_WRITES =
                                                                    Map.of("move_document",
                                                                           List.of("document_id",
                                                                                   "destination_folder_id"),
                                                                           "copy_document",
                                                                           List.of("document_id",
                                                                                   "destination_folder_id"),
                                                                           "create_document_shortcut",
                                                                           List.of("document_id",
                                                                                   "destination_folder_id",
                                                                                   "conflict_action"),
                                                                           "set_document_visibility",
                                                                           List.of("document_id", "hidden"),
                                                                           "add_document_version",
                                                                           List.of("document_id", "content", "base64",
                                                                                   "version_summary"));

  /** The arguments the approved writes must not allow. */
  private static final Map<String, List<String>> REFUSED_ARGUMENTS =
                                                                   Map.of("move_document",
                                                                          List.of("conflict_action"),
                                                                          "add_document_version",
                                                                          List.of("url",
                                                                                  "attachment_object_type",
                                                                                  "attachment_object_id",
                                                                                  "upload_id"));

  /** The tools that declare no space scope, refused to a call limited to a space. */
  private static final Set<String> REFUSED_TOOLS = Set.of("get_root_folder_for_user",
                                                          "attach_document_to_content",
                                                          "search_documents",
                                                          "get_folder_tree",
                                                          "get_folder_breadcrumb",
                                                          "get_documents_size",
                                                          "upload_document",
                                                          "start_document_upload",
                                                          "append_document_upload_chunk",
                                                          "delete_document",
                                                          "undo_delete_document",
                                                          "restore_document_version",
                                                          "update_version_summary",
                                                          "create_public_link",
                                                          "share_document",
                                                          "favorite_document",
                                                          "unfavorite_document");

  /**
   * This is the only tool whose scope is declared on a space argument rather than on a document
   * node.
   */
  private static final String ROOT_BY_SPACE = "get_root_folder_by_space";

  /**
   * The mocked resolver maps this well-formed node id to SPACE_ID.
   */
  private static final String NODE_ID = "be0688cd7f00010134384ab7e1b15a48";

  /**
   * This id is well formed too but maps to SPACE_ID + 1, so refusals of it come from the space
   * check, not the id shape.
   */
  private static final String OTHER_NODE_ID = "00000000000000000000000000000001";

  /**
   * All grants below are limited to this space; SPACE_ID + 1 stands for any other.
   */
  private static final long SPACE_ID = 12;

  @Test
  public void exactlyTheListedToolsAreDeclaredInTheExpectedShape() {
    // given the shipped definitions
    Map<String, SimpleToolDefinition> all = shippedTools();

    // when they are listed, then exactly the expected tools declare a space
    // scope: the reads, the writes, the approved writes and the root by space
    Set<String> declared = all.entrySet()
                              .stream()
                              .filter(e -> e.getValue().getSpaceScope() != null)
                              .map(Map.Entry::getKey)
                              .collect(Collectors.toSet());
    // The expected set is built from the four tables. A tool given a scope in the definitions but
    // missing here, or the reverse, fails the equality.
    Set<String> expected = new HashSet<>(READS.keySet());
    expected.addAll(WRITES.keySet());
    expected.addAll(SECOND_NODE_WRITES.keySet());
    expected.add(ROOT_BY_SPACE);
    assertEquals(expected, declared);

    // and every tool that declares nothing is one of the refused ones
    Set<String> others = all.keySet()
                            .stream()
                            .filter(name -> !declared.contains(name))
                            .collect(Collectors.toSet());
    // With the assertion above, every shipped tool falls in exactly one group: declared or
    // refused.
    assertEquals(REFUSED_TOOLS, others);

    // and the tool that takes a space is a read declared on its space argument
    SpaceScopeDeclaration root = all.get(ROOT_BY_SPACE).getSpaceScope();
    assertTrue(McpToolSpaceScopeService.isReadTool(all.get(ROOT_BY_SPACE)));
    // The argument is false, so the declaration is checked as a read's.
    assertTrue(root.isWellFormedFor(false));
    assertTrue(root.isSpaceKind());
    assertEquals("space_id", root.getSpaceArg());

    // and it takes the scope's space when the call names none, and allows no
    // other argument
    assertTrue(root.isUseScopeWhenAbsent());
    // A null list and an empty list both mean no further argument is allowed.
    assertTrue(root.getAllowedArgs() == null || root.getAllowedArgs().isEmpty());
    assertTrue(root.getFalseOnlyArgs() == null || root.getFalseOnlyArgs().isEmpty());

    // and every read is declared with the object kind and the argument it names
    READS.forEach((name, args) -> assertObjectDeclaration(all.get(name), name, args, false));

    // and every write is declared with the object kind and the argument it names
    WRITES.forEach((name, args) -> assertObjectDeclaration(all.get(name), name, args, true));

    // and every approved write needs approval and allows only its listed
    // arguments besides the document
    SECOND_NODE_WRITES.forEach((name, args) -> {
      SimpleToolDefinition tool = all.get(name);
      SpaceScopeDeclaration scope = tool.getSpaceScope();
      // Approval is required here, unlike the plain writes.
      assertTrue(name, tool.isRequireApproval());
      assertFalse(name, McpToolSpaceScopeService.isReadTool(tool));
      // The argument is true, so the declaration is checked as a write's.
      assertTrue(name, scope.isWellFormedFor(true));
      assertTrue(name, scope.isObjectKind());
      assertEquals(name, "hex32", scope.getIdFormat());
      assertEquals(name, "document", scope.getResolver());
      assertEquals(name, args.get(0), scope.getObjectArg());
      // List equality is ordered, so the allowed arguments must follow the table's order.
      assertEquals(name, args.subList(1, args.size()), scope.getAllowedArgs());
      // and none of the refused arguments is allowed
      REFUSED_ARGUMENTS.getOrDefault(name, List.of())
                       .forEach(argument -> assertFalse(name + " " + argument,
                                                        scope.getAllowedArgs().contains(argument)));
    });
  }

  @Test
  public void secondNodeWritesReachTheNodesOfTheSpaceOnly() {
    // given the shipped definitions and an enforcer whose resolver knows both
    // nodes' spaces
    Map<String, SimpleToolDefinition> all = shippedTools();
    // The enforcer finds resolvers through the provider. The mock is named "document", the
    // resolver name the declarations give.
    McpToolSpaceScopeService service = new McpToolSpaceScopeService(providerOf(resolver()));
    // The two identities share agent and space and differ only in origin. The tests below accept
    // writes from a proposal and refuse them from a mention.
    ActingIdentity reader = ActingIdentity.agent("agent-docs", "DOCS", Origin.MENTION, SPACE_ID);
    ActingIdentity proposal = ActingIdentity.agent("agent-docs", "DOCS", Origin.PROPOSAL, SPACE_ID);
    // Values are JSON literals already encoded: strings carry their quotes, while hidden is a bare
    // boolean. Each tool picks only the arguments it allows.
    Map<String, String> values = Map.of("destination_folder_id",
                                        "\"" + OTHER_NODE_ID + "\"",
                                        "conflict_action",
                                        "\"keepBoth\"",
                                        "hidden",
                                        "true",
                                        "content",
                                        "\"v2\"",
                                        "base64",
                                        "\"AAAA\"",
                                        "version_summary",
                                        "\"Second draft\"");

    SECOND_NODE_WRITES.forEach((name, args) -> {
      SimpleToolDefinition tool = all.get(name);

      // then a proposal on a document of the space passes unchanged, with all
      // its allowed arguments
      StringBuilder rest = new StringBuilder();
      // This builds the input in declaration order, e.g. for move_document:
      // {"document_id":"<NODE_ID>","destination_folder_id":"<OTHER_NODE_ID>"}.
      args.subList(1, args.size())
          .forEach(arg -> rest.append(",\"").append(arg).append("\":").append(values.get(arg)));
      String inSpace = "{\"document_id\":\"%s\"%s}".formatted(NODE_ID, rest);
      // The destination is a node of the other space, yet the call passes: only document_id is
      // checked against the space. The result is compared as an exact string, so the input must
      // come back byte for byte.
      assertEquals(name, inSpace, service.enforce(name, tool, inSpace, proposal));

      // and the same call from a mention is refused, the tool being a write
      assertThrows(name, SpaceScopeRefusedException.class, () -> service.enforce(name, tool, inSpace, reader));

      // and a document of another space is refused
      String otherSpace = "{\"document_id\":\"%s\"%s}".formatted(OTHER_NODE_ID, rest);
      // Only document_id changes, so the refusal comes from its space.
      assertThrows(name, SpaceScopeRefusedException.class, () -> service.enforce(name, tool, otherSpace, proposal));

      // and so is an argument outside the declaration
      String withUser = "{\"document_id\":\"%s\"%s,\"username\":\"mary\"}".formatted(NODE_ID, rest);
      // username is in no declaration, so its presence alone refuses the call.
      assertThrows(name, SpaceScopeRefusedException.class, () -> service.enforce(name, tool, withUser, proposal));

      // and so is each refused argument
      REFUSED_ARGUMENTS.getOrDefault(name, List.of())
                       .forEach(argument -> {
                         // Each refused argument is sent alone with the document, so the refusal
                         // can only come from that argument.
                         String refused = "{\"document_id\":\"%s\",\"%s\":\"x\"}".formatted(NODE_ID, argument);
                         assertThrows(name + " " + argument,
                                      SpaceScopeRefusedException.class,
                                      () -> service.enforce(name, tool, refused, proposal));
                       });
    });
  }

  @Test
  public void aCallLimitedToASpaceReachesTheNodesOfThatSpaceOnly() {
    // given the shipped definitions and an enforcer whose resolver knows which
    // space each node lives in, and a grant limited to the first node's space
    Map<String, SimpleToolDefinition> all = shippedTools();
    McpToolSpaceScopeService service = new McpToolSpaceScopeService(providerOf(resolver()));
    ActingIdentity reader = ActingIdentity.agent("agent-docs", "DOCS", Origin.MENTION, SPACE_ID);
    ActingIdentity proposal = ActingIdentity.agent("agent-docs", "DOCS", Origin.PROPOSAL, SPACE_ID);

    // then a call on the root folder by space that names no space gets the
    // scope's space
    assertEquals("{\"space_id\":" + SPACE_ID + "}",
                 service.enforce(ROOT_BY_SPACE, all.get(ROOT_BY_SPACE), "{}", reader));

    // and each read reaches the nodes of the space only
    READS.forEach((name, args) -> checkTool(service, all.get(name), name, args, reader));

    // and each write, proposed, reaches the nodes of the space only
    WRITES.forEach((name, args) -> checkTool(service, all.get(name), name, args, proposal));

    // and a mention can't call the writes, even on a node of the space
    WRITES.forEach((name, args) -> {
      // The node is in the granted space, so the refusal comes from the mention origin alone.
      String input = inputOf(args.get(0), NODE_ID);
      assertThrows(name, SpaceScopeRefusedException.class, () -> service.enforce(name, all.get(name), input, reader));
    });

    // and every tool without a declaration is refused, whatever it is given
    REFUSED_TOOLS.forEach(name -> {
      // The node, folder and space all match the grant, so the refusal can only come from the
      // missing declaration.
      String input = "{\"document_id\":\"%s\",\"folder_id\":\"%s\",\"space_id\":%d}".formatted(NODE_ID,
                                                                                                NODE_ID,
                                                                                                SPACE_ID);
      assertThrows(name, SpaceScopeRefusedException.class, () -> service.enforce(name, all.get(name), input, proposal));
    });

    // and the definitions aren't empty
    assertFalse(all.isEmpty());
  }

  @Test
  public void aCallLimitedToASpaceCannotNameASpace() {
    // given the root folder by space
    Map<String, SimpleToolDefinition> all = shippedTools();
    SimpleToolDefinition root = all.get(ROOT_BY_SPACE);
    McpToolSpaceScopeService service = new McpToolSpaceScopeService(providerOf(resolver()));
    ActingIdentity reader = ActingIdentity.agent("agent-docs", "DOCS", Origin.MENTION, SPACE_ID);

    // when the call names a space by name, or names another space, then it is
    // refused
    for (String input : List.of("{\"space_name\":\"Marketing\"}",
                               "{\"space_name\":\"Legal\"}",
                               "{\"space_id\":" + SPACE_ID + ",\"space_name\":\"Marketing\"}",
                               "{\"space_id\":" + (SPACE_ID + 1) + "}")) {
      // The message must name the granted space, whichever space or name the call gave.
      SpaceScopeRefusedException e = assertThrows(input,
                                                  SpaceScopeRefusedException.class,
                                                  () -> service.enforce(ROOT_BY_SPACE, root, input, reader));
      // and the refusal names the space the call is limited to
      assertTrue(e.getMessage(), e.getMessage().contains("limited to the space with id " + SPACE_ID));
    }
    // and a call naming none gets the scope's space
    assertEquals("{\"space_id\":" + SPACE_ID + "}",
                 service.enforce(ROOT_BY_SPACE, root, "{}", reader));
  }

  @Test
  public void theSpaceToolsTakeASpaceByIdOrByName() {
    // given the shipped definitions
    Map<String, SimpleToolDefinition> all = shippedTools();

    // when the schemas are read, then the space may be given by id or by name,
    // neither being required
    for (String name : List.of(ROOT_BY_SPACE, "search_documents", "share_document")) {
      // A fresh mapper parses the schema string each tool definition carries.
      JsonNode schema = JsonMapper.builder().build().readTree(all.get(name).getInputSchema());
      assertEquals(name, "integer", schema.path("properties").path("space_id").path("type").asString());
      assertEquals(name, "string", schema.path("properties").path("space_name").path("type").asString());
      Set<String> required = new HashSet<>();
      schema.path("required").forEach(node -> required.add(node.asString()));
      // Neither argument is required, so the root tool can be called with "{}" and take the
      // scope's space.
      assertFalse(name, required.contains("space_id") || required.contains("space_name"));
    }

    // and the root folder by space warns against guessing a space id
    assertTrue(all.get(ROOT_BY_SPACE).getDescription().contains("Never guess a space_id"));
  }

  /**
   * Checks that a call on the tool reaches a node of the granted space and
   * nothing else.
   */
  private static void checkTool(McpToolSpaceScopeService service, SimpleToolDefinition tool, String name,
                                List<String> args, ActingIdentity identity) {
    // The first argument listed is always the object argument the scope is declared on.
    String idArg = args.get(0);

    // a node of the granted space passes unchanged
    String sent = inputOf(idArg, NODE_ID);
    // A passing call returns its input unchanged.
    assertEquals(name, sent, service.enforce(name, tool, sent, identity));

    // and a node of another space or of none, a numeric id, an id that is not
    // a canonical node id and a missing id are refused
    for (String input : List.of(inputOf(idArg, OTHER_NODE_ID),
                                inputOf(idArg, "7"),
                                "{\"" + idArg + "\":7}",
                                inputOf(idArg, NODE_ID.toUpperCase()),
                                inputOf(idArg, " " + NODE_ID),
                                inputOf(idArg, "00000000000000000000000000000002"),
                                "{}")) {
      // The numeric, upper-case and padded ids fail the hex32 shape. The all-zero id ending in 2
      // is well formed, but the mock resolver is not stubbed to map it to SPACE_ID. "{}" lacks the
      // object argument.
      assertThrows(name + " " + input,
                   SpaceScopeRefusedException.class,
                   () -> service.enforce(name, tool, input, identity));
    }

    // and so is an argument outside the declaration
    String withExtra = "{\"" + idArg + "\":\"" + NODE_ID + "\",\"base64\":\"AAAA\"}";
    // base64 is declared by none of these tools, so it refuses the call even on a node of the
    // space.
    assertThrows(name,
                 SpaceScopeRefusedException.class,
                 () -> service.enforce(name, tool, withExtra, identity));
  }

  private static String inputOf(String arg, String id) {
    // The id is always sent as a JSON string, e.g. inputOf("folder_id", "7") gives
    // {"folder_id":"7"}.
    return "{\"%s\":\"%s\"}".formatted(arg, id);
  }

  /**
   * Checks a tool declared on the document node its first argument names.
   */
  private static void assertObjectDeclaration(SimpleToolDefinition tool, String name, List<String> args, boolean write) {
    assertNotNull(name, tool);
    SpaceScopeDeclaration scope = tool.getSpaceScope();

    // it is a read or a write as expected, declared on a hex32 document id
    assertEquals(name, write, !McpToolSpaceScopeService.isReadTool(tool));
    assertTrue(name, scope.isWellFormedFor(write));
    assertTrue(name, scope.isObjectKind());
    assertTrue(name, scope.isHexId());
    assertEquals(name, "hex32", scope.getIdFormat());
    assertEquals(name, "document", scope.getResolver());
    assertEquals(name, args.get(0), scope.getObjectArg());
    // A tool taking only the object argument may leave the allowed list null, which counts as
    // empty here.
    assertEquals(name, args.subList(1, args.size()),
                 scope.getAllowedArgs() == null ? List.of() : scope.getAllowedArgs());

    // and it declares no false-only arguments and nothing for an absent id
    assertTrue(name, scope.getFalseOnlyArgs() == null || scope.getFalseOnlyArgs().isEmpty());
    // No behaviour for an absent id is declared, so a call without the object argument is refused.
    assertTrue(name, scope.getWhenAbsent() == null);

    // and the schema takes the declared arguments and requires the object one
    JsonNode schema = JsonMapper.builder().build().readTree(tool.getInputSchema());
    Set<String> properties = new HashSet<>();
    schema.path("properties").propertyNames().forEach(properties::add);
    // The schema may list more properties than the declaration; anything beyond it is refused at
    // enforcement, as the base64 case shows.
    assertTrue(name + " " + properties, properties.containsAll(args));
    Set<String> required = new HashSet<>();
    schema.path("required").forEach(node -> required.add(node.asString()));
    // The object argument must be required, so a well-formed call always names the node to
    // resolve.
    assertTrue(name, required.contains(scope.getObjectArg()));

    // and the tool takes no attachment, url or base64 content
    assertFalse(name,
           properties.contains("attachment_object_id") || properties.contains("url") || properties.contains("base64"));
  }

  private static SpaceScopeResolver resolver() {
    SpaceScopeResolver resolver = mock(SpaceScopeResolver.class);
    // This name must match the resolver the declarations name, or no resolver would answer for
    // them.
    when(resolver.getName()).thenReturn("document");
    when(resolver.spaceOf(NODE_ID)).thenReturn(SPACE_ID);
    when(resolver.spaceOf(OTHER_NODE_ID)).thenReturn(SPACE_ID + 1);
    return resolver;
  }

  private static ObjectProvider<SpaceScopeResolver> providerOf(SpaceScopeResolver resolver) {
    @SuppressWarnings("unchecked")
    ObjectProvider<SpaceScopeResolver> provider = mock(ObjectProvider.class);
    // A Stream can be consumed only once, so each call to orderedStream gets a new one; thenReturn
    // would hand back an already spent stream.
    when(provider.orderedStream()).thenAnswer(invocation -> Stream.of(resolver));
    return provider;
  }

  private static Map<String, SimpleToolDefinition> shippedTools() {
    try {
      // The definitions are read from the compiled classes location of DocumentMcpTool. new
      // File(URI) needs that location to be a directory, not a jar.
      URL classes = DocumentMcpTool.class.getProtectionDomain().getCodeSource().getLocation();
      URL url = new File(new File(classes.toURI()), "ai-tool-definitions.json").toURI().toURL();
      List<SimpleToolDefinition> tools = McpToolUtils.parseToolDefinitions(url);
      // toMap throws on a duplicate key, so two definitions sharing a name fail every test that
      // reads them.
      return tools.stream().collect(Collectors.toMap(SimpleToolDefinition::getName, tool -> tool));
    } catch (Exception e) {
      // Every reading or parsing failure is reported as one unchecked exception naming the file.
      throw new IllegalStateException("The document tool definitions couldn't be read", e);
    }
  }

  /**
   * Every space scoped write declares the role the asker needs in the space,
   * and no read declares one.
   */
  @Test
  public void spaceScopedWritesDeclareTheAskersSpaceRole() throws Exception {
    // given the tools that declare a space scope
    Map<String, String> roles = new HashMap<>();
    // The raw JSON is read, so space_role and space_admin are checked as written in the file.
    URL classes = DocumentMcpTool.class.getProtectionDomain().getCodeSource().getLocation();
    JsonNode definitions = JsonMapper.builder()
                                     .build()
                                     .readTree(new File(new File(classes.toURI()), "ai-tool-definitions.json"));
    for (JsonNode tool : definitions.path("tools")) {
      String name = tool.path("name").asString();
      JsonNode scope = tool.path("space_scope");
      // Tools without a space_scope object are skipped here; the first test covers them.
      if (!scope.isObject()) {
        continue;
      }

      // when a read is checked, then it declares no role
      if (tool.path("annotations").path("readOnlyHint").asBoolean(false)) {
        assertFalse(name, scope.has("space_role"));
        continue;
      }

      // and a write declares one, the manager role when it is for space admins
      assertTrue(name, scope.has("space_role"));
      roles.put(name, scope.path("space_role").asString());
      // A missing space_admin counts as false.
      if (scope.path("space_admin").asBoolean(false)) {
        assertEquals(name, "manager", roles.get(name));
      }
    }

    // and the roles are exactly the expected ones
    assertEquals(SPACE_ROLES, roles);
  }

  /**
   * Eleven writes are listed: the six plain writes and the five that need approval. None has the
   * manager role, so no write may set space_admin to true.
   */
  private static final Map<String, String> SPACE_ROLES = Map.ofEntries(Map.entry("add_document_version", "redactor"),
                                                                       Map.entry("copy_document", "redactor"),
                                                                       Map.entry("create_document", "redactor"),
                                                                       Map.entry("create_document_from_template",
                                                                                 "redactor"),
                                                                       Map.entry("create_document_shortcut", "redactor"),
                                                                       Map.entry("create_folder", "redactor"),
                                                                       Map.entry("duplicate_document", "redactor"),
                                                                       Map.entry("move_document", "redactor"),
                                                                       Map.entry("rename_document", "redactor"),
                                                                       Map.entry("set_document_visibility",
                                                                                 "redactor"),
                                                                       Map.entry("update_document_description",
                                                                                 "redactor"));
}
