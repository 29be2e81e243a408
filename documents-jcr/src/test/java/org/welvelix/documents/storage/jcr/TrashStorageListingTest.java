/*
 * Runs TrashStorageImpl against an in-memory FakeJcr that holds a /Trash node and records every
 * query statement. Mocked services hand the storage the fake's system session, and each test
 * compares the recorded JCR-SQL text exactly. Every recorded statement must also parse with
 * JCRSQLQueryBuilder. The tests cover four things: listings kept under the trash home, quoting of
 * usernames, lookup by trash id, and rejection of malformed ids before any statement runs.
 */
package org.welvelix.documents.storage.jcr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.List;

import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.ValueParam;
import org.welvelix.documents.constant.DocumentSortField;
import org.welvelix.documents.model.TrashElementNodeFilter;
import org.welvelix.services.jcr.RepositoryService;
import org.welvelix.services.jcr.core.ManageableRepository;
import org.welvelix.services.jcr.ext.app.SessionProviderService;
import org.welvelix.services.jcr.ext.common.SessionProvider;
import org.welvelix.services.jcr.ext.hierarchy.NodeHierarchyCreator;
import org.welvelix.services.jcr.impl.core.LocationFactory;
import org.welvelix.services.jcr.impl.core.NamespaceRegistryImpl;
import org.welvelix.services.jcr.impl.core.SessionImpl;
import org.welvelix.services.jcr.impl.core.query.DefaultQueryNodeFactory;
import org.welvelix.services.jcr.impl.core.query.sql.JCRSQLQueryBuilder;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.spi.SpaceService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TrashStorageListingTest {

  /**
   * Limits results to descendants of the trash home that carry a restore path; the listing
   * statements are checked against this prefix.
   */
  private static final String IN_TRASH = "SELECT * FROM nt:base"
      + " WHERE jcr:path LIKE '/Trash/%' AND exo:restorePath IS NOT NULL";

  /**
   * A well-formed UUID string, used as the valid trash id.
   */
  private static final String TRASH_ID = "11111111-1111-1111-1111-111111111111";

  private FakeJcr jcr;

  private SessionProvider systemProvider;

  private TrashStorageImpl trashStorage;

  @BeforeEach
  void setUp() throws Exception {
    jcr = new FakeJcr("collaboration");
    jcr.add("/Trash", "nt:unstructured");
    // The /Trash node is committed before the system session is taken, so the storage works
    // against a workspace that already has its trash home.
    jcr.commit();
    SessionImpl systemSession = jcr.session("__system");

    RepositoryService repositoryService = mock(RepositoryService.class);
    when(repositoryService.getCurrentRepository()).thenReturn(mock(ManageableRepository.class));

    systemProvider = mock(SessionProvider.class);
    // Marked lenient so a test that never reaches a session, such as the malformed-id test, does
    // not get its stub reported as unused.
    lenient().when(systemProvider.getSession(anyString(), any())).thenReturn(systemSession);

    SessionProviderService sessionProviderService = mock(SessionProviderService.class);
    lenient().when(sessionProviderService.getSystemSessionProvider(any())).thenReturn(systemProvider);

    InitParams params = new InitParams();
    // These point the storage at the same workspace and trash home the fake was built with; with
    // other values the expected statements would no longer match.
    params.addParameter(valueParam("trashWorkspace", "collaboration"));
    params.addParameter(valueParam("trashHomeNodePath", "/Trash"));

    trashStorage = new TrashStorageImpl(repositoryService,
                                        sessionProviderService,
                                        mock(ListenerService.class),
                                        mock(NodeHierarchyCreator.class),
                                        mock(IdentityManager.class),
                                        mock(SpaceService.class),
                                        params);
  }

  @Test
  void theListingsOfTheTrashAreKeptToTheTrashHome() throws Exception {
    // The NAME sort field comes out as "ORDER BY exo:title ASC" with true as ascending, while the
    // page size 10 and offset 0 do not appear in the statement text.
    trashStorage.getTrashElements(new TrashElementNodeFilter(DocumentSortField.NAME, true, 10, 0));
    trashStorage.countDeletedDocuments();
    trashStorage.getAllNodeInTrash(systemProvider);
    trashStorage.getAllNodeInTrashByUser(systemProvider, "john");

    // The expected list follows the order of the calls above. The count and both getAll calls
    // share the bare base statement, and the per-user call appends an exo:lastModifier match.
    assertEquals(List.of(IN_TRASH + " ORDER BY exo:title ASC",
                         IN_TRASH,
                         IN_TRASH,
                         IN_TRASH + " AND exo:lastModifier='john'"),
                 jcr.getStatements());
    assertParsed();
  }

  @Test
  void aQuoteInAUsernameStaysInsideItsLiteral() throws Exception {
    trashStorage.getAllNodeInTrashByUser(systemProvider, "o'neil");

    // The single quote is doubled inside the literal, so "o'neil" becomes 'o''neil' and the name
    // cannot end the string early; assertParsed confirms the result is still valid JCR-SQL.
    assertEquals(List.of(IN_TRASH + " AND exo:lastModifier='o''neil'"), jcr.getStatements());
    assertParsed();
  }

  @Test
  void aNodeIsLookedUpByItsTrashIdInTheTrashOnly() throws Exception {
    FakeJcr.Item file = jcr.addFile("/Trash/report.docx", 1L);
    file.mixin("exo:restoreLocation").set("exo:trashId", TRASH_ID);
    jcr.commit();
    // The fake returns the file only when the statement holds the id as a quoted literal, so a
    // successful lookup shows the id reached the query in that form.
    jcr.setQueryHandler(statement -> statement.contains("'" + TRASH_ID + "'") ? List.of(jcr.find(file.getId())) : List.of());

    assertEquals("/Trash/report.docx", trashStorage.getNodeByTrashId(TRASH_ID).getPath());

    // The lookup selects from the exo:restoreLocation mixin type rather than nt:base, and is still
    // kept under /Trash.
    assertEquals(List.of("SELECT * FROM exo:restoreLocation WHERE jcr:path LIKE '/Trash/%' AND "
        + "exo:trashId = '" + TRASH_ID + "'"), jcr.getStatements());
    assertParsed();
  }

  @Test
  void whatIsNotATrashIdNamesNoNodeAndRunsNoStatement() throws Exception {
    // A null id, a non-UUID "-1", a UUID followed by an injected clause, and a UUID with a
    // trailing newline all yield null.
    assertNull(trashStorage.getNodeByTrashId(null));
    assertNull(trashStorage.getNodeByTrashId("-1"));
    assertNull(trashStorage.getNodeByTrashId(TRASH_ID + "' OR exo:trashId LIKE '%"));
    assertNull(trashStorage.getNodeByTrashId(TRASH_ID + "\n"));

    // The empty record shows every one of those ids was rejected before any statement was built.
    assertTrue(jcr.getStatements().isEmpty());
  }

  private void assertParsed() throws Exception {
    LocationFactory locationFactory = new LocationFactory(new NamespaceRegistryImpl());
    for (String statement : jcr.getStatements()) {
      // The statement itself is the failure message, so a parse failure names the exact text that
      // broke.
      assertNotNull(JCRSQLQueryBuilder.createQuery(statement, locationFactory, new DefaultQueryNodeFactory()), statement);
    }
  }

  /**
   * InitParams takes parameter objects, so each name/value pair is wrapped in a ValueParam.
   */
  private static ValueParam valueParam(String name, String value) {
    ValueParam param = new ValueParam();
    param.setName(name);
    param.setValue(value);
    return param;
  }

}
