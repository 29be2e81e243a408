/*
 * Drives the recycle bin's HTTP endpoints through StartedApplication.call as a chosen user, on
 * files each test creates in a drive and moves to the trash itself. Names carry a random tag, so
 * tests do not collide with each other or with leftovers of earlier runs. Listing, restore,
 * permanent deletion, content reading, the drives list and the retention settings are checked
 * through status codes and bodies. Bulk actions, emptying and the retention purge answer at once
 * and finish in the background, so those tests poll with await until the effect shows. The helpers
 * build files and folders through a system session on the collaboration workspace.
 */
package org.welvelix.documents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welvelix.documents.StartedApplication.bean;
import static org.welvelix.documents.StartedApplication.call;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.Node;
import javax.jcr.Session;

import org.junit.jupiter.api.Test;
import org.welvelix.documents.model.ActionData;
import org.welvelix.documents.storage.jcr.TrashStorageImpl;
import org.welvelix.services.jcr.RepositoryService;
import org.welvelix.services.jcr.ext.common.SessionProvider;
import org.welvelix.services.jcr.ext.hierarchy.NodeHierarchyCreator;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.spi.SpaceService;

/**
 * The recycle bin jobs over HTTP, as the bins' page calls them, on items each test puts in the
 * trash the way the documents' deletion does (TrashStorageImpl.moveToTrash).
 */
class RecycleBinJobsTest {

  /**
   * The private folder of a user's drive, under which most tests create their files.
   */
  static final String JOHN      = "/Users/j___/jo___/joh___/john/Private";

  /**
   * The marketing space's documents library, used wherever an item must belong to a space bin.
   */
  static final String MARKETING = "/Groups/spaces/marketing/Documents";

  /**
   * Base of the single-item endpoints; an item's restore, content and delete paths append its
   * trash id.
   */
  static final String ITEMS     = "/recycle-bin/items";

  @Test
  void listsAPageOfABinByNameAndSort() throws Exception {
    String tag = tag();
    trash(newFile(JOHN, tag + "-small.txt", "a"), "john");
    trash(newFile(JOHN, tag + "-large.txt", "a longer text"), "john");
    // The name filter is sent in upper case and still matches both files. Sorted by size, the
    // 13-byte file comes before the 1-byte one, so offset 1 with limit 1 returns the small file.
    HttpResponse<String> page = call("GET", ITEMS + "?name=" + tag.toUpperCase() + "&sortField=size&offset=1&limit=1", "john", null);
    assertEquals(200, page.statusCode());
    assertTrue(page.body().contains("\"name\":\"" + tag + "-small.txt\""), page.body());
    // The body ends with its paging facts, and size counts both matches, not just the one item
    // returned.
    assertTrue(page.body().endsWith("\"offset\":1,\"limit\":1,\"size\":2}"), page.body());
  }

  @Test
  void spaceBinsAreForManagersAndPublishersAndDriveBinsForAdministrators() throws Exception {
    // A space bin is chosen with scope=SPACE plus the space id; the two allowed users get 200 and
    // the third gets 403.
    String space = ITEMS + "?scope=SPACE&spaceId=" + bean(SpaceService.class).getSpaceByPrettyName("marketing").getId();
    assertEquals(200, call("GET", space, "john", null).statusCode());
    assertEquals(200, call("GET", space, "mary", null).statusCode());
    assertEquals(403, call("GET", space, "james", null).statusCode());
    // A drive bin is chosen by its owner's social identity id and is open to the administrator but
    // not to the drive's own owner.
    String drive = ITEMS + "?scope=DRIVE&ownerIdentityId=" + bean(IdentityManager.class).getOrCreateUserIdentity("john").getId();
    assertEquals(200, call("GET", drive, "root", null).statusCode());
    assertEquals(403, call("GET", drive, "john", null).statusCode());
  }

  @Test
  void aBadScopeOrPageIsRefusedWithItsKey() throws Exception {
    // scope=SPACE without a spaceId is an invalid scope, and a limit of 101 is out of range; each
    // answers 400 with the message key as the plain body.
    HttpResponse<String> answer = call("GET", ITEMS + "?scope=SPACE", "john", null);
    assertEquals(400, answer.statusCode());
    assertEquals("recycleBin.scope.invalid", answer.body());
    answer = call("GET", ITEMS + "?limit=101", "john", null);
    assertEquals(400, answer.statusCode());
    assertEquals("recycleBin.page.invalid", answer.body());
  }

  @Test
  void restoresAnItemToItsFolder() throws Exception {
    Node file = newFile(newFolder(JOHN, tag()).getPath(), "notes.txt", "x");
    String path = file.getPath();
    // trash returns the trash id that the item endpoints take, and the file leaves its path at
    // once.
    String id = trash(file, "john");
    assertFalse(system().itemExists(path));
    assertEquals(204, call("PUT", ITEMS + "/" + id + "/restore", "john", null).statusCode());
    assertTrue(system().itemExists(path));
  }

  @Test
  void restoresToTheDriveRootWhenTheFolderIsGone() throws Exception {
    String tag = tag();
    Node folder = newFolder(JOHN, tag);
    String id = trash(newFile(folder.getPath(), tag + ".txt", "x"), "john");
    Session session = system();
    // Removing the original folder after trashing leaves nowhere to restore into, so the file must
    // land at the drive's root under its own name.
    session.getItem(folder.getPath()).remove();
    session.save();
    assertEquals(204, call("PUT", ITEMS + "/" + id + "/restore", "john", null).statusCode());
    assertTrue(system().itemExists(JOHN + "/" + tag + ".txt"));
  }

  @Test
  void deletesAnItemForGood() throws Exception {
    String id = trash(newFile(JOHN, tag() + ".txt", "x"), "john");
    assertEquals(204, call("DELETE", ITEMS + "/" + id, "john", null).statusCode());
    // After a permanent delete the content endpoint answers 404, which is how these tests tell
    // that an item is gone.
    assertEquals(404, call("GET", ITEMS + "/" + id + "/content", "john", null).statusCode());
  }

  @Test
  void restoresItemsInBulk() throws Exception {
    String tag = tag();
    Node first = newFile(JOHN, tag + "-1.txt", "x");
    Node second = newFile(JOHN, tag + "-2.txt", "x");
    // The bulk body is a JSON array of trash ids, built by hand in the order the files were
    // trashed.
    String ids = "[\"" + trash(first, "john") + "\",\"" + trash(second, "john") + "\"]";
    // The tag also serves as the action id in the path; the 204 arrives before the files are
    // restored.
    assertEquals(204, call("PUT", "/recycle-bin/bulk/restore/" + tag, "john", ids).statusCode());
    await(() -> system().itemExists(JOHN + "/" + tag + "-1.txt") && system().itemExists(JOHN + "/" + tag + "-2.txt"));
  }

  @Test
  void deletesItemsInBulk() throws Exception {
    String tag = tag();
    // The file is trashed from the marketing library, so the bulk delete must name that space's
    // scope to reach it.
    String id = trash(newFile(MARKETING, tag + ".txt", "x"), "mary");
    String space = "?scope=SPACE&spaceId=" + bean(SpaceService.class).getSpaceByPrettyName("marketing").getId();
    assertEquals(204, call("DELETE", "/recycle-bin/bulk/delete/" + tag + space, "mary", "[\"" + id + "\"]").statusCode());
    await(() -> call("GET", ITEMS + "/" + id + "/content", "mary", null).statusCode() == 404);
  }

  @Test
  void emptiesABin() throws Exception {
    String tag = tag();
    // Finds this user's drive through the node hierarchy creator instead of a fixed path.
    String drive = bean(NodeHierarchyCreator.class).getUserNode(SessionProvider.createSystemProvider(), "james").getPath() + "/Private";
    trash(newFile(drive, tag + ".txt", "x"), "james");
    assertEquals(204, call("DELETE", "/recycle-bin/" + tag, "james", null).statusCode());
    // Emptying counts as done once this user's bin lists size 0; only this test trashes into that
    // drive, so other tests' items do not affect the count.
    await(() -> call("GET", ITEMS, "james", null).body().endsWith("\"size\":0}"));
  }

  @Test
  void readsTheContentOfADeletedFile() throws Exception {
    String tag = tag();
    // The space in the name checks the download name, which Content-Disposition must carry
    // percent-encoded as %20.
    String id = trash(newFile(JOHN, tag + " report.txt", "the text"), "john");
    HttpResponse<String> content = call("GET", ITEMS + "/" + id + "/content", "john", null);
    assertEquals(200, content.statusCode());
    assertEquals("the text", content.body());
    assertEquals("text/plain", content.headers().firstValue("Content-Type").orElse(null));
    assertTrue(content.headers().firstValue("Content-Disposition").orElse("").contains("filename=\"" + tag + "%20report.txt\""));
  }

  @Test
  void listsTheDrivesWithItemsLargestFirstForAdministrators() throws Exception {
    // Trashing a file from the marketing library ensures that space's drive is among the listed
    // drives.
    trash(newFile(MARKETING, tag() + ".txt", "x".repeat(5000)), "mary");
    HttpResponse<String> drives = call("GET", "/recycle-bin/drives", "root", null);
    assertEquals(200, drives.statusCode());
    assertTrue(drives.body().contains("\"ownerIdentityId\":" + bean(IdentityManager.class).getOrCreateSpaceIdentity("marketing").getId()));
    // Reads every size in the body in order and checks that each is at most the one before, so the
    // list is largest first; previous starts at Long.MAX_VALUE so the first size always passes.
    Matcher size = Pattern.compile("\"size\":(\\d+),\"itemsCount\"").matcher(drives.body());
    long previous = Long.MAX_VALUE;
    while (size.find()) {
      assertTrue(Long.parseLong(size.group(1)) <= previous, drives.body());
      previous = Long.parseLong(size.group(1));
    }
    assertEquals(403, call("GET", "/recycle-bin/drives", "john", null).statusCode());
  }

  @Test
  void readsTheRetentionPeriod() throws Exception {
    HttpResponse<String> settings = call("GET", "/recycle-bin/settings", "james", null);
    assertEquals(200, settings.statusCode());
    // The settings body must hold only retentionDays as a whole number.
    assertTrue(settings.body().matches("\\{\"retentionDays\":\\d+}"), settings.body());
  }

  @Test
  void aShorterRetentionRemovesTheItemsItMakesDueAndTellsTheAdministrator() throws Exception {
    List<ActionData> told = new CopyOnWriteArrayList<>();
    // Collects bulk action events, because the purge triggered by the setting runs in the
    // background and is seen through an event carrying the administrator's user name.
    bean(ListenerService.class).addListener("bulk_actions_document_event", (event, source, data) -> told.add((ActionData) data));
    String id = trash(newFile(JOHN, tag() + ".txt", "x"), "john");
    // Moves the item's deletion date ten days back, so a retention of five days makes it due.
    deletedDaysAgo(id, 10);
    try {
      // Lowering retention to 5 days makes the 10-day-old item expired, and the purge starts from
      // this setting change.
      assertEquals(204, call("PUT", "/recycle-bin/settings", "root", "{\"retentionDays\":5}").statusCode());
      await(() -> told.stream().anyMatch(action -> "root".equals(action.getUserName())));
      assertEquals(404, call("GET", ITEMS + "/" + id + "/content", "john", null).statusCode());
    } finally {
      // Sets retention back to 30 days even when an assertion fails, so the 5-day setting does not
      // purge other tests' items.
      call("PUT", "/recycle-bin/settings", "root", "{\"retentionDays\":30}");
    }
  }

  @Test
  void theRetentionIsSetByAdministratorsWithinItsBounds() throws Exception {
    // A non-administrator gets 403, while 366 days from an administrator is out of bounds and
    // answers 400 with the message key.
    assertEquals(403, call("PUT", "/recycle-bin/settings", "john", "{\"retentionDays\":10}").statusCode());
    HttpResponse<String> answer = call("PUT", "/recycle-bin/settings", "root", "{\"retentionDays\":366}");
    assertEquals(400, answer.statusCode());
    assertEquals("recycleBin.retention.invalid", answer.body());
  }

  static String tag() {
    // The letter t followed by the first eight characters of a random UUID.
    return "t" + UUID.randomUUID().toString().substring(0, 8);
  }

  static Session system() throws Exception {
    return SessionProvider.createSystemProvider()
                          .getSession("collaboration", bean(RepositoryService.class).getCurrentRepository());
  }

  static Node newFolder(String parentPath, String name) throws Exception {
    Session session = system();
    Node folder = ((Node) session.getItem(parentPath)).addNode(name, "nt:folder");
    // Makes the folder referenceable, so it has a stable identifier like the files the helpers
    // create.
    folder.addMixin("mix:referenceable");
    session.save();
    return folder;
  }

  /**
   * Builds an nt:file with a jcr:content child of type nt:resource holding the mime type, the text
   * as UTF-8 bytes and a last-modified date, all saved in one session save.
   */
  static Node newFile(String parentPath, String name, String text) throws Exception {
    Session session = system();
    Node file = ((Node) session.getItem(parentPath)).addNode(name, "nt:file");
    file.addMixin("mix:referenceable");
    Node content = file.addNode("jcr:content", "nt:resource");
    content.setProperty("jcr:mimeType", "text/plain");
    content.setProperty("jcr:data", new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    content.setProperty("jcr:lastModified", Calendar.getInstance());
    session.save();
    return file;
  }

  /** Deletes a node as the user does, through the trash storage: its trash id. */
  static String trash(Node node, String user) throws Exception {
    // Trashes through the trash storage with a system session provider, passing the user name on
    // whose behalf the node is deleted.
    return bean(TrashStorageImpl.class).moveToTrash(node, SessionProvider.createSystemProvider(), user);
  }

  static void deletedDaysAgo(String id, int days) throws Exception {
    Session session = system();
    Calendar date = Calendar.getInstance();
    // The date is set to now minus the given number of days and written as exo:deletedDate on the
    // node found by its trash id.
    date.add(Calendar.DATE, -days);
    ((Node) session.getItem(bean(TrashStorageImpl.class).getNodeByTrashId(id).getPath())).setProperty("exo:deletedDate", date);
    session.save();
  }

  static void await(Callable<Boolean> done) throws Exception {
    // Checks up to 100 times, 100 ms apart (about ten seconds in all), and stops early once the
    // condition holds; the final assertion fails the test if it never does.
    for (int i = 0; i < 100 && !done.call(); i++) {
      Thread.sleep(100);
    }
    assertTrue(done.call());
  }
}
