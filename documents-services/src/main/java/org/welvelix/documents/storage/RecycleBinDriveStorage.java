package org.welvelix.documents.storage;

import io.meeds.common.ContainerTransactional;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.welvelix.documents.dao.RecycleBinDriveRepository;
import org.welvelix.documents.entity.RecycleBinDriveEntity;
import org.welvelix.documents.model.RecycleBinDrive;
import org.springframework.data.domain.Sort;
import org.springframework.data.domain.Sort.Order;
import org.springframework.stereotype.Component;

/**
 * Stores the recycle-bin usage totals of every drive. Totals are either
 * adjusted one drive at a time, or replaced all at once from freshly computed
 * values.
 */
@Component
public class RecycleBinDriveStorage {

  /**
   * Owner id breaks ties between equal sizes, so drives of the same size keep one order from page
   * to page.
   */
  static final Sort LARGEST_FIRST =
                                  Sort.by(Order.desc("itemsSize"), Order.asc("ownerId"));

  private final RecycleBinDriveRepository recycleBinDriveRepository;

  public RecycleBinDriveStorage(RecycleBinDriveRepository recycleBinDriveRepository) {
    this.recycleBinDriveRepository = recycleBinDriveRepository;
  }

  /**
   * Atomically adds the given size and one item to the owner's drive total.
   * Returns {@code false} when no row exists for the owner.
   */
  @ContainerTransactional(atomic = true)
  public boolean add(long ownerId, long size) {
    return doAdd(ownerId, size);
  }

  /**
   * Creates the drive row of the owner with the given size and one item.
   */
  @ContainerTransactional(atomic = true)
  public void create(long ownerId, long size) {
    doCreate(ownerId, size);
  }

  /**
   * Atomically removes the given size and one item from the owner's drive
   * total, then deletes the row once the drive is empty.
   */
  @ContainerTransactional(atomic = true)
  public void remove(long ownerId, long size) {
    doRemove(ownerId, size);
  }

  /**
   * Replaces the drive totals with the given values, skipping entries without
   * items, then deletes the rows of owners missing from them.
   */
  @ContainerTransactional(atomic = true)
  public void replaceAll(List<RecycleBinDrive> totals) {
    doReplaceAll(totals);
  }

  public List<RecycleBinDrive> getDrives(long offset, int limit) {
    return recycleBinDriveRepository.findAllBy(new OffsetPageable(offset, limit, LARGEST_FIRST))
                                    .stream()
                                    .map(RecycleBinDriveStorage::toModel)
                                    .toList();
  }

  public long countDrives() {
    return recycleBinDriveRepository.count();
  }

  /**
   * There is no transaction of its own; the public wrapper supplies it. Returns false when no row
   * matched, leaving creation to the caller.
   */
  boolean doAdd(long ownerId, long size) {
    return recycleBinDriveRepository.addToTotals(ownerId, size, 1L, new Date()) > 0;
  }

  void doCreate(long ownerId, long size) {
    recycleBinDriveRepository.insert(ownerId, size, 1L, new Date());
  }

  void doRemove(long ownerId, long size) {
    // Size and count are subtracted with no floor, and the empty-row delete runs only when a row
    // was actually updated.
    if (recycleBinDriveRepository.addToTotals(ownerId, -size, -1L, new Date()) > 0) {
      recycleBinDriveRepository.deleteWhenEmpty(ownerId);
    }
  }

  void doReplaceAll(List<RecycleBinDrive> totals) {
    // All rows written in one replacement share this single timestamp.
    Date now = new Date();
    Set<Long> counted = new HashSet<>();
    for (RecycleBinDrive total : totals) {
      // Entries with zero or negative counts are not recorded, so the cleanup loop below deletes
      // any existing row for that owner.
      if (total.getItemsCount() <= 0L) {
        continue;
      }
      counted.add(total.getOwnerId());
      // Insert the row when no existing one was updated
      if (recycleBinDriveRepository.setTotals(total.getOwnerId(),
                                              total.getItemsSize(),
                                              total.getItemsCount(),
                                              now) == 0) {
        recycleBinDriveRepository.insert(total.getOwnerId(),
                                         total.getItemsSize(),
                                         total.getItemsCount(),
                                         now);
      }
    }
    // Deletes rows of owners absent from the given totals.
    for (Long ownerId : recycleBinDriveRepository.findOwnerIds()) {
      if (!counted.contains(ownerId)) {
        recycleBinDriveRepository.deleteByOwner(ownerId);
      }
    }
  }

  /**
   * Totals can drop below zero after removals, so negatives are reported as zero; for example, a
   * stored size of -5 reads as 0.
   */
  private static RecycleBinDrive toModel(RecycleBinDriveEntity entity) {
    return new RecycleBinDrive(entity.getOwnerId(),
                               Math.max(0L, entity.getItemsSize()),
                               Math.max(0L, entity.getItemsCount()));
  }

}
