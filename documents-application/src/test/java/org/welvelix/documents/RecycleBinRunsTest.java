/*
 * Tests the scheduled daily run of the recycle bins and the recycle bin service's calls, against
 * the application context that `bean` starts once. Each test builds its own fixtures with the
 * helpers imported from RecycleBinJobsTest, using `tag()` to keep node names apart between tests.
 * The tests then check the stored items, the drive totals or the result of a service call. The
 * daily-run test does not wait for the scheduler. It takes the cron task from a fresh registrar,
 * runs it by hand, and polls until the expired item is gone.
 */
package org.welvelix.documents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welvelix.documents.RecycleBinJobsTest.JOHN;
import static org.welvelix.documents.RecycleBinJobsTest.MARKETING;
import static org.welvelix.documents.RecycleBinJobsTest.await;
import static org.welvelix.documents.RecycleBinJobsTest.deletedDaysAgo;
import static org.welvelix.documents.RecycleBinJobsTest.newFile;
import static org.welvelix.documents.RecycleBinJobsTest.system;
import static org.welvelix.documents.RecycleBinJobsTest.tag;
import static org.welvelix.documents.RecycleBinJobsTest.trash;
import static org.welvelix.documents.StartedApplication.bean;

import java.util.stream.Stream;

import javax.jcr.Node;
import javax.jcr.Session;

import org.junit.jupiter.api.Test;
import org.springframework.scheduling.config.CronTask;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.welvelix.documents.model.RecycleBinDrive;
import org.welvelix.documents.service.RecycleBinPurgeTask;
import org.welvelix.documents.service.RecycleBinService;
import org.welvelix.documents.storage.RecycleBinDriveStorage;
import org.welvelix.documents.storage.RecycleBinStorage;
import org.welvelix.social.core.manager.IdentityManager;

/**
 * The daily run of the recycle bins, as the scheduler runs it, and the recycle bin service's calls
 * for the other parts of the program.
 */
class RecycleBinRunsTest {

  /**
   * Builds two inputs for the run. One is a legacy node under /Trash that carries only restore
   * facts and no recycle bin owner. The other is a trashed file dated 400 days back. The test then
   * expects three results: the expired item is removed, the legacy node gains
   * `exo:recycleBinOwner` set to john's identity id, and the stored drive equals the drive
   * recounted from the items.
   */
  @Test
  void theDailyRunGivesLegacyItemsTheirFactsRecountsAndRemovesExpiredOnes() throws Exception {
    Session session = system();
    // The node is added straight into /Trash with the restore mixin only, so the run itself must
    // fill in its owner property.
    Node legacy = ((Node) session.getItem("/Trash")).addNode(tag(), "nt:unstructured");
    legacy.addMixin("exo:restoreLocation");
    // The restore path into john's drive and the workspace are the only facts this node carries;
    // the test expects the owner to come out as john's identity.
    legacy.setProperty("exo:restorePath", JOHN + "/" + legacy.getName());
    legacy.setProperty("exo:restoreWorkspace", "collaboration");
    // Saved so that the sessions the run opens can see the node; unsaved JCR changes stay private
    // to this session.
    session.save();
    String expired = trash(newFile(JOHN, tag() + ".txt", "x"), "john");
    // Dated far enough back that the run treats the item as expired, as the `await` below
    // requires.
    deletedDaysAgo(expired, 400);
    // A bare registrar only collects what `configureTasks` registers and starts nothing, so the
    // task can be run on this thread; `get(0)` expects the daily run to be the first cron task.
    ScheduledTaskRegistrar registrar = new ScheduledTaskRegistrar();
    bean(RecycleBinPurgeTask.class).configureTasks(registrar);
    CronTask dailyRun = registrar.getCronTaskList().get(0);
    // Spring's six-field cron (second, minute, hour, day, month, weekday): 02:00:00 every day.
    assertEquals("0 0 2 * * *", dailyRun.getExpression());
    // The removal is polled for with `await`, not asserted right away, so the test does not rely
    // on it being finished when `run` returns.
    dailyRun.getRunnable().run();
    RecycleBinStorage storage = bean(RecycleBinStorage.class);
    await(() -> storage.getItem(expired) == null);
    // Identity ids are parsed as longs, the type drive owner ids are compared with.
    long johnId = Long.parseLong(bean(IdentityManager.class).getOrCreateUserIdentity("john").getId());
    assertEquals(String.valueOf(johnId), ((Node) system().getItem(legacy.getPath())).getProperty("exo:recycleBinOwner").getString());
    // If john has no drive in either list, both sides are null and still equal.
    assertEquals(drive(storage.getDriveTotals().stream(), johnId), drive(bean(RecycleBinDriveStorage.class).getDrives(0, 100).stream(), johnId));
  }

  /**
   * Takes the marketing drive before and after trashing a 5-byte file. For example, 10 bytes in 2
   * items before gives 15 bytes in 3 items after. A drive that does not exist yet counts as 0 and
   * 0.
   */
  @Test
  void movingAnItemToTheTrashCountsItInItsDrive() throws Exception {
    long marketing = Long.parseLong(bean(IdentityManager.class).getOrCreateSpaceIdentity("marketing").getId());
    RecycleBinDriveStorage drives = bean(RecycleBinDriveStorage.class);
    RecycleBinDrive before = drive(drives.getDrives(0, 100).stream(), marketing);
    // "12345" is five single-byte characters, hence the +5 below.
    trash(newFile(MARKETING, tag() + ".txt", "12345"), "mary");
    RecycleBinDrive after = drive(drives.getDrives(0, 100).stream(), marketing);
    assertEquals((before == null ? 0 : before.getItemsSize()) + 5, after.getItemsSize());
    assertEquals((before == null ? 0 : before.getItemsCount()) + 1, after.getItemsCount());
  }

  @Test
  void undoDeleteBringsBackAJustDeletedDocument() throws Exception {
    Node file = newFile(JOHN, tag() + ".txt", "x");
    String path = file.getPath();
    // The path and UUID are read before `trash`, which moves the node away from its path.
    String documentId = file.getUUID();
    trash(file, "john");
    // The document's own UUID is passed, not the recycle bin item id that `trash` returns.
    bean(RecycleBinService.class).undoDelete(documentId, "john");
    assertTrue(system().itemExists(path));
  }

  /**
   * The file is trashed by john from the marketing drive. Mary may view the item though she did
   * not delete it; james gets IllegalAccessException.
   */
  @Test
  void checkCanViewLetsTheHoldersOfTheBinReadAnItem() throws Exception {
    String id = trash(newFile(MARKETING, tag() + ".txt", "x"), "john");
    RecycleBinService service = bean(RecycleBinService.class);
    assertEquals(id, service.checkCanView(id, "mary").getId());
    assertThrows(IllegalAccessException.class, () -> service.checkCanView(id, "james"));
  }

  /**
   * The lookup goes by the deleted document's UUID and must land on the same item id `trash`
   * returned; mary is refused for a file from john's drive.
   */
  @Test
  void checkCanViewDocumentFindsTheItemOfADeletedDocument() throws Exception {
    Node file = newFile(JOHN, tag() + ".txt", "x");
    String documentId = file.getUUID();
    String id = trash(file, "john");
    RecycleBinService service = bean(RecycleBinService.class);
    assertEquals(id, service.checkCanViewDocument(documentId, "john").getId());
    assertThrows(IllegalAccessException.class, () -> service.checkCanViewDocument(documentId, "mary"));
  }

  /**
   * Returns the first drive with that owner id, or null if none. Only the first 100 drives from
   * `getDrives(0, 100)` are searched.
   */
  private static RecycleBinDrive drive(Stream<RecycleBinDrive> drives, long ownerId) {
    return drives.filter(drive -> drive.getOwnerId() == ownerId).findFirst().orElse(null);
  }
}
