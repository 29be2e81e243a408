/*
 * Tests the paged text extractor and the node describer on fixed sample nodes of the engineering
 * space. Each expected result is built as a whole record and compared with `equals`, so any extra
 * or missing field fails the test. The node-description test runs in james's own session, so what
 * it sees depends on his access.
 */
package org.welvelix.documents;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.welvelix.documents.constant.DocumentNodeType;
import org.welvelix.documents.model.DocumentNodeInfo;
import org.welvelix.documents.model.DocumentOutlineEntry;
import org.welvelix.documents.model.DocumentTextContent.Status;
import org.welvelix.documents.model.DocumentTextPage;
import org.welvelix.documents.storage.jcr.search.DocumentPagedTextExtractor;
import org.welvelix.documents.storage.jcr.util.DocumentNodeDescriber;
import org.welvelix.portal.config.UserACL;
import org.welvelix.services.jcr.RepositoryService;
import org.welvelix.services.jcr.core.ExtendedSession;
import org.welvelix.services.jcr.ext.common.SessionProvider;
import org.welvelix.social.core.space.spi.SpaceService;

/** Text pages and node descriptions, on the engineering space's sample documents, as their callers call them. */
class TextJobsTest {

  private static final String SPECS    = "e0000000000000000000000000000010";

  private static final String DESIGN   = "e0000000000000000000000000000011";

  private static final String ARCHIVE  = "e0000000000000000000000000000014";

  private static final String SHORTCUT = "e0000000000000000000000000000015";

  /**
   * The whole expected page is compared, including its outline entries and its EXTRACTED status,
   * for the arguments `(DESIGN, 49, 7)`.
   */
  @Test
  void aPageOfAPdfComesWithItsOutline() {
    DocumentTextPage page = StartedApplication.bean(DocumentPagedTextExtractor.class).getPage(DESIGN, 49, 7);
    assertEquals(new DocumentTextPage("Storage", 49, 99, false,
                                      List.of(new DocumentOutlineEntry(0, 1, "Overview", 0, 1),
                                              new DocumentOutlineEntry(1, 1, "Storage", 49, 2)),
                                      Status.EXTRACTED),
                 page);
  }

  @Test
  void anUnsupportedFileHasNoPage() {
    // release-notes.md: text/markdown, which no document reader reads
    assertEquals(DocumentTextPage.none(Status.UNSUPPORTED_FORMAT),
                 StartedApplication.bean(DocumentPagedTextExtractor.class).getPage("e0000000000000000000000000000002", 0, 100));
  }

  /**
   * Only SHORTCUT and ARCHIVE are asked for, yet the map must also hold DESIGN, the file the
   * shortcut targets in its third and fourth fields. The lists give SPECS for DESIGN and ARCHIVE,
   * and ARCHIVE then SPECS for SHORTCUT.
   */
  @Test
  void aShortcutIsDescribedWithTheFileItLeadsToAndAFolderWithItsPlace() throws Exception {
    SpaceService spaceService = StartedApplication.bean(SpaceService.class);
    // Parsed to a long, the form the space id takes in DocumentNodeInfo.
    long space = Long.parseLong(spaceService.getSpaceByPrettyName("engineering").getId());
    // A session under james's identity on the "collaboration" workspace, so the descriptions
    // reflect what he may read.
    SessionProvider james = new SessionProvider(StartedApplication.bean(UserACL.class).getUserIdentity("james"));
    ExtendedSession session = (ExtendedSession) james.getSession("collaboration",
                                                                 StartedApplication.bean(RepositoryService.class).getCurrentRepository());
    assertEquals(Map.of(SHORTCUT,
                        new DocumentNodeInfo(SHORTCUT, DocumentNodeType.SYMLINK, DESIGN, DocumentNodeType.FILE, space, List.of(ARCHIVE, SPECS), false),
                        DESIGN,
                        new DocumentNodeInfo(DESIGN, DocumentNodeType.FILE, DESIGN, DocumentNodeType.FILE, space, List.of(SPECS), false),
                        ARCHIVE,
                        new DocumentNodeInfo(ARCHIVE, DocumentNodeType.FOLDER, ARCHIVE, DocumentNodeType.FOLDER, space, List.of(SPECS), false)),
                 DocumentNodeDescriber.describe(session, List.of(SHORTCUT, ARCHIVE), spaceService));
  }
}
