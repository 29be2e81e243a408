/*
 * Tests RecycleBinDriveStorage, which keeps the recycle bin's per-drive totals, against a real
 * in-memory HSQLDB database. The schema is built by RecycleBinDriveChangelogTest.update, and a JPA
 * persistence unit is then opened on the same URL. The storage wraps a Spring Data repository
 * built straight from an EntityManager, with no Spring context. The tests call the do-prefixed
 * methods inside transactions they open themselves on the shared EntityManager. The public add,
 * create, remove and replaceAll methods are only checked for their transaction annotation. Totals
 * are read back through getDrives and countDrives, or as entities through row.
 */
package org.welvelix.documents.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.meeds.common.ContainerTransactional;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Persistence;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.welvelix.documents.dao.RecycleBinDriveRepository;
import org.welvelix.documents.entity.RecycleBinDriveEntity;
import org.welvelix.documents.model.RecycleBinDrive;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.jpa.repository.support.JpaRepositoryFactory;

/**
 * Keeping the per-drive totals of the recycle bin: each item brought in the
 * bin adds its size and one, each item leaving it subtracts, a drive whose
 * last item left loses its row, and the drives are listed largest first. An
 * addition counts on top of what another writer committed meanwhile.
 * Replacing the totals keeps the drives counted with items and removes the
 * rows of the others.
 *
 * A total that drifted below zero is read as zero.
 */
class RecycleBinDriveStorageTest {

  /**
   * Opened first to run the changelog on the new database, and used at the end to shut it down.
   */
  private Connection keeper;

  private EntityManagerFactory factory;

  private EntityManager entityManager;

  private RecycleBinDriveStorage storage;

  @BeforeEach
  void openDatabase() throws Exception {
    String url = "jdbc:hsqldb:mem:documents-recycle-bin-storage-" + System.nanoTime();
    keeper = DriverManager.getConnection(url, "sa", "");
    RecycleBinDriveChangelogTest.update(keeper);

    // Overriding the JDBC URL points the persistence unit at this test's own database.
    factory = Persistence.createEntityManagerFactory("documents-recycle-bin-test",
                                                     Map.of("jakarta.persistence.jdbc.url", url));
    entityManager = factory.createEntityManager();
    storage = storage(entityManager);
  }

  @AfterEach
  void closeDatabase() throws Exception {
    // Null checks cover a setup that failed before these fields were assigned.
    if (entityManager != null && entityManager.isOpen()) {
      entityManager.close();
    }
    if (factory != null) {
      factory.close();
    }
    try (Statement statement = keeper.createStatement()) {
      statement.execute("SHUTDOWN");
    }
    keeper.close();
  }

  @Test
  void theFirstItemOfADriveFindsNoRowAndCreatesIt() {
    // With no row yet, doAdd answers false and creates nothing. Its caller must then call
    // doCreate.
    assertFalse(resultInTransaction(() -> storage.doAdd(7, 10)));
    assertEquals(0L, storage.countDrives());

    // Creating a row counts the first item: size 10, count 1.
    inTransaction(() -> storage.doCreate(7, 10));
    assertEquals(List.of(new RecycleBinDrive(7, 10, 1)), storage.getDrives(0, 10));
    assertNotNull(row(7).getUpdatedDate());
  }

  @Test
  void eachItemAddsItsSizeAndCountsOne() {
    inTransaction(() -> storage.doCreate(7, 10));
    // Gives 10 + 5 + 0 = 15 bytes and three items. An item of size zero still counts one.
    assertTrue(resultInTransaction(() -> storage.doAdd(7, 5)));
    assertTrue(resultInTransaction(() -> storage.doAdd(7, 0)));

    assertEquals(List.of(new RecycleBinDrive(7, 15, 3)), storage.getDrives(0, 10));
  }

  @Test
  void aDriveThatAlreadyHasARowIsNotCreatedAgainNorReplaced() {
    inTransaction(() -> storage.doCreate(7, 10));

    // The transaction is opened by hand so that it can be rolled back after the failed insert. The
    // first row then keeps size 10 and count 1.
    entityManager.getTransaction().begin();
    try {
      assertThrows(RuntimeException.class, () -> storage.doCreate(7, 99));
    } finally {
      entityManager.getTransaction().rollback();
    }
    assertEquals(List.of(new RecycleBinDrive(7, 10, 1)), storage.getDrives(0, 10));
  }

  @Test
  void anAdditionCountsOnTopOfWhatAnotherWriterCommittedMeanwhile() {
    inTransaction(() -> storage.doCreate(7, 10));

    // A second EntityManager has its own persistence context and transaction, so it acts as the
    // concurrent writer.
    EntityManager other = factory.createEntityManager();
    try {
      // The row is read here before the other writer commits
      assertEquals(10L, row(7).getItemsSize());

      other.getTransaction().begin();
      storage(other).doAdd(7, 5);
      other.getTransaction().commit();

      inTransaction(() -> storage.doAdd(7, 1));
    } finally {
      other.close();
    }

    // 10 + 5 from the other writer + 1 gives 16, and the count goes 1 + 1 + 1 = 3. Working from
    // the size cached earlier would give 11 and 2.
    assertEquals(List.of(new RecycleBinDrive(7, 16, 3)), storage.getDrives(0, 10));
  }

  @Test
  void anItemLeavingTheBinIsSubtractedAndTheLastOneDeletesTheRow() {
    inTransaction(() -> storage.doCreate(7, 10));
    inTransaction(() -> storage.doAdd(7, 5));

    // 15 - 10 leaves size 5, and the count drops from 2 to 1.
    inTransaction(() -> storage.doRemove(7, 10));
    assertEquals(List.of(new RecycleBinDrive(7, 5, 1)), storage.getDrives(0, 10));

    // The count reaches zero, so the row is deleted rather than kept at 0.
    inTransaction(() -> storage.doRemove(7, 5));
    assertEquals(0L, storage.countDrives());
  }

  @Test
  void anItemLeavingADriveWithNoRowChangesNothing() {
    inTransaction(() -> storage.doCreate(7, 10));

    // Owner 8 has no row: no row is created for it, and owner 7 is untouched.
    inTransaction(() -> storage.doRemove(8, 10));

    assertEquals(List.of(new RecycleBinDrive(7, 10, 1)), storage.getDrives(0, 10));
  }

  @Test
  void theDrivesAreListedLargestFirstThenByOwnerFromAnyOffset() {
    // Sizes are owner 5: 10, 3: 30, 9: 10, 4: 20, 1: 1. Ordering by size descending, then owner
    // ascending, gives 3, 4, 5, 9, 1.
    inTransaction(() -> storage.doCreate(5, 10));
    inTransaction(() -> storage.doCreate(3, 30));
    inTransaction(() -> storage.doCreate(9, 10));
    inTransaction(() -> storage.doCreate(4, 20));
    inTransaction(() -> storage.doCreate(1, 1));
    assertEquals(5L, storage.countDrives());

    assertEquals(List.of(3L, 4L, 5L, 9L, 1L),
                 storage.getDrives(0, 10).stream().map(RecycleBinDrive::getOwnerId).toList());
    // The arguments are offset then limit: skipping one and taking two gives 4 and 5. An offset of
    // 4 leaves only owner 1, and an offset of 5 leaves nothing.
    assertEquals(List.of(4L, 5L),
                 storage.getDrives(1, 2).stream().map(RecycleBinDrive::getOwnerId).toList());
    assertEquals(List.of(1L),
                 storage.getDrives(4, 3).stream().map(RecycleBinDrive::getOwnerId).toList());
    assertEquals(List.of(), storage.getDrives(5, 3));
  }

  @Test
  void aTotalThatDriftedBelowZeroIsReadAsZero() {
    inTransaction(() -> storage.doCreate(7, 10));
    inTransaction(() -> storage.doAdd(7, 5));
    // 15 - 40 goes below zero, yet the size reads as 0. The count is still 1, so the row stays.
    inTransaction(() -> storage.doRemove(7, 40));

    assertEquals(List.of(new RecycleBinDrive(7, 0, 1)), storage.getDrives(0, 10));
  }

  @Test
  void eachWriteIsDeclaredAsOneTransaction() throws Exception {
    // getMethod throws if any of these signatures changes, and that fails the test.
    for (var method : List.of(RecycleBinDriveStorage.class.getMethod("add", long.class, long.class),
                             RecycleBinDriveStorage.class.getMethod("create", long.class, long.class),
                             RecycleBinDriveStorage.class.getMethod("remove", long.class, long.class),
                             RecycleBinDriveStorage.class.getMethod("replaceAll", List.class))) {
      ContainerTransactional transactional = method.getAnnotation(ContainerTransactional.class);

      assertNotNull(transactional, method::getName);
      assertTrue(transactional.atomic(), method::getName);
    }
  }

  @Test
  void theTotalsCountedReplaceTheStoredOnesAndADriveNotCountedLosesItsRow() {
    // Drive 8 is not counted anymore and drive 9 is counted with no items
    inTransaction(() -> storage.doCreate(7, 10));
    inTransaction(() -> storage.doCreate(8, 5));
    inTransaction(() -> storage.doCreate(9, 3));
    // Kept to compare with the date after the replacement.
    Date before = row(7).getUpdatedDate();

    // Owner 7 is updated and 20 is added. Owner 30 has a size but no items, so it gets no row, and
    // 9 at zero loses its row. Owner 8 is absent, so it is removed as well.
    inTransaction(() -> storage.doReplaceAll(List.of(new RecycleBinDrive(7, 15, 2),
                                                     new RecycleBinDrive(20, 7, 1),
                                                     new RecycleBinDrive(30, 4, 0),
                                                     new RecycleBinDrive(9, 0, 0))));
    // Clearing drops the cached entities, so later reads return what the database now holds.
    entityManager.clear();

    assertEquals(List.of(new RecycleBinDrive(7, 15, 2), new RecycleBinDrive(20, 7, 1)),
                 storage.getDrives(0, 10));
    assertEquals(2L, storage.countDrives());
    // Replacing the totals refreshes the updated dates too
    assertFalse(row(7).getUpdatedDate().before(before));
    assertNotNull(row(20).getUpdatedDate());

    // Nothing counted leaves no row
    inTransaction(() -> storage.doReplaceAll(List.of()));
    assertEquals(0L, storage.countDrives());
  }

  private RecycleBinDriveStorage storage(EntityManager manager) {
    // JpaRepositoryFactory builds the repository bound to the given manager, which lets the
    // concurrency test give the second writer its own storage.
    return new RecycleBinDriveStorage(new JpaRepositoryFactory(manager).getRepository(RecycleBinDriveRepository.class));
  }

  private RecycleBinDriveEntity row(long ownerId) {
    // find returns the entity already managed in this context if one was loaded, so it can be
    // stale until the context is cleared.
    return entityManager.find(RecycleBinDriveEntity.class, ownerId);
  }

  private void inTransaction(Runnable work) {
    resultInTransaction(() -> {
      work.run();
      return null;
    });
  }

  /**
   * Begins and commits around work on the shared EntityManager. Nothing here rolls back if work
   * throws.
   */
  private <T> T resultInTransaction(Supplier<T> work) {
    entityManager.getTransaction().begin();
    T result = work.get();
    entityManager.getTransaction().commit();
    return result;
  }

}
