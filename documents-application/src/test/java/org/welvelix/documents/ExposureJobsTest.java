/*
 * Checks the space documents exposure service and the security settings plugin in the running
 * application. The first test shows that a file's public link row and the read entry for any are
 * dropped when a space's documents become kept inside. The others check the counters of linked and
 * externally shared documents, a paged list of linked documents, and the refusal of a user who may
 * not manage the space. Beans and the database are reached through StartedApplication, and the
 * last three tests rely on the engineering space's sample rows staying as they are.
 */
package org.welvelix.documents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.jcr.Node;
import javax.jcr.Session;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.welvelix.documents.model.ExposedDocument;
import org.welvelix.documents.model.ExposedDocumentPage;
import org.welvelix.documents.model.SpaceDocumentsExposure;
import org.welvelix.documents.plugin.SpaceDocumentsSecuritySettingsPlugin;
import org.welvelix.documents.service.SpaceDocumentsExposureService;
import org.welvelix.services.jcr.RepositoryService;
import org.welvelix.services.jcr.access.AccessControlEntry;
import org.welvelix.services.jcr.access.PermissionType;
import org.welvelix.services.jcr.core.ExtendedNode;
import org.welvelix.services.jcr.ext.common.SessionProvider;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;

/**
 * The space documents exposure as the host's space security service and the other callers call it,
 * on the engineering space's sample documents and their public links (db/sample-rows.sql).
 */
class ExposureJobsTest {

  /**
   * Looks the engineering space up by pretty name on every call; its id comes back as a string,
   * hence the parse to the numeric id the service takes.
   */
  private static long engineeringId() {
    return Long.parseLong(StartedApplication.bean(SpaceService.class).getSpaceByPrettyName("engineering").getId());
  }

  @Test
  void theLinksOfTheSpaceDocumentsGoWhenTheyBecomeKeptInside() throws Exception {
    // A system session on the collaboration workspace builds the fixture straight in the content
    // repository, outside the service under test.
    Session session = SessionProvider.createSystemProvider()
                                     .getSession("collaboration",
                                                 StartedApplication.bean(RepositoryService.class).getCurrentRepository());
    // A random name keeps this file apart from the marketing library's other documents and from
    // files left by earlier runs.
    Node file = ((Node) session.getItem("/Groups/spaces/marketing/Documents")).addNode("linked-" + UUID.randomUUID(), "nt:file");
    // The mixin goes on before the permissions are set, which give the space's members all rights
    // and add a read entry for any.
    file.addMixin("exo:privilegeable");
    ((ExtendedNode) file).setPermissions(Map.of("*:/spaces/marketing", PermissionType.ALL, "any", new String[] { "read" }));
    session.save();
    String id = ((ExtendedNode) file).getIdentifier();
    JdbcTemplate database = StartedApplication.bean(JdbcTemplate.class);
    // The public link is made by inserting its row directly, so the plugin has a row to remove for
    // this node id.
    database.update("INSERT INTO DOCUMENTS_PUBLIC_ACCESS (NODE_ID) VALUES (?)", id);
    Space marketing = StartedApplication.bean(SpaceService.class).getSpaceByPrettyName("marketing");

    // Turning kept-inside on for marketing must remove both the link row and the read entry for
    // any before the change applies.
    StartedApplication.bean(SpaceDocumentsSecuritySettingsPlugin.class).beforeDocumentsKeptInsideChange(marketing, true, "john");

    assertEquals(0, database.queryForObject("SELECT COUNT(*) FROM DOCUMENTS_PUBLIC_ACCESS WHERE NODE_ID = ?", Integer.class, id));
    // Discards this session's cached state so the ACL read next shows what the plugin saved, not
    // what this session last wrote.
    session.refresh(false);
    assertFalse(((ExtendedNode) file).getACL().getPermissionEntries().stream().map(AccessControlEntry::getIdentity).toList().contains("any"));
    // The file is removed at the end so it does not stay in the marketing library for later tests
    // and runs.
    file.remove();
    session.save();
  }

  /**
   * The expected value is compared with equals, so both counters, linked first and shared outside
   * second, must match.
   */
  @Test
  void theCountersTellTheLinkedDocumentsAndThoseSharedOutside() throws Exception {
    // roadmap.txt, release-notes.md and design.pdf are linked; release-notes.md (john) and
    // benchmarks.txt (anyone) are shared outside, roadmap.txt's "any" goes with its link
    assertEquals(new SpaceDocumentsExposure(3, 2),
                 StartedApplication.bean(SpaceDocumentsExposureService.class).getExposure(engineeringId(), "mary"));
  }

  @Test
  void aPageOfTheLinkedDocumentsIsTakenByName() throws Exception {
    // Offset 1 and limit 2 on the name-sorted list skip design.pdf and take release-notes.md and
    // roadmap.txt, while size still reports all three linked documents.
    ExposedDocumentPage page = StartedApplication.bean(SpaceDocumentsExposureService.class)
                                                 .getPublicLinkDocuments(engineeringId(), 1, 2, "mary");
    assertEquals(3, page.size());
    assertEquals(List.of("release-notes.md", "roadmap.txt"), page.documents().stream().map(ExposedDocument::name).toList());
  }

  @Test
  void aUserWhoMayNotManageTheSpaceIsRefused() {
    SpaceDocumentsExposureService service = StartedApplication.bean(SpaceDocumentsExposureService.class);
    // Same call as the counter test, but with a user who may not manage the space, so the service
    // must refuse it.
    assertThrows(IllegalAccessException.class, () -> service.getExposure(engineeringId(), "james"));
  }
}
