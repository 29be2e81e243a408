/*
 * Keeps one aggregate row per owner with running byte-size and item-count totals for the recycle
 * bin, queried in JPQL through the RecycleBinDrive entity name. Each modifying query returns the
 * number of rows it touched, so a zero from addToTotals or setTotals means the owner has no row.
 * Every modifying query flushes pending changes first and clears the persistence context
 * afterwards, so entities loaded earlier must be reloaded to see new totals.
 */
package org.welvelix.documents.dao;

import java.util.Date;
import java.util.List;

import org.welvelix.documents.entity.RecycleBinDriveEntity;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface RecycleBinDriveRepository extends JpaRepository<RecycleBinDriveEntity, Long> {

  public List<RecycleBinDriveEntity> findAllBy(Pageable page); // NOSONAR

  /**
   * Applies deltas inside the database instead of reading and rewriting the row. Negative
   * arguments subtract: a row with count 1 given count -1 ends at 0.
   */
  @Modifying(flushAutomatically = true, clearAutomatically = true)
  @Query("UPDATE RecycleBinDrive d\n"
      + "   SET d.itemsSize = d.itemsSize + :size,\n"
      + "       d.itemsCount = d.itemsCount + :count,\n"
      + "       d.updatedDate = :updatedDate\n"
      + " WHERE d.ownerId = :ownerId\n")
  int addToTotals(@Param("ownerId") long ownerId,
                  @Param("size") long itemsSize,
                  @Param("count") long itemsCount,
                  @Param("updatedDate") Date updatedDate);

  /**
   * The owner id is the primary key, so inserting a second row for the same owner breaks the key
   * constraint.
   */
  @Modifying(flushAutomatically = true, clearAutomatically = true)
  @Query("INSERT INTO RecycleBinDrive (ownerId, itemsSize, itemsCount, updatedDate)\n"
      + "VALUES (:ownerId, :size, :count, :updatedDate)\n")
  int insert(@Param("ownerId") long ownerId,
             @Param("size") long itemsSize,
             @Param("count") long itemsCount,
             @Param("updatedDate") Date updatedDate);

  /**
   * Matches counts at or below zero, so a row left at 0 or pushed negative by subtractions is
   * removed; it returns 0 while items remain.
   */
  @Modifying(flushAutomatically = true, clearAutomatically = true)
  @Query("DELETE FROM RecycleBinDrive d WHERE d.ownerId = :ownerId AND d.itemsCount <= 0")
  int deleteWhenEmpty(@Param("ownerId") long ownerId);

  @Modifying(flushAutomatically = true, clearAutomatically = true)
  @Query("UPDATE RecycleBinDrive d\n"
      + "   SET d.itemsSize = :size,\n"
      + "       d.itemsCount = :count,\n"
      + "       d.updatedDate = :updatedDate\n"
      + " WHERE d.ownerId = :ownerId\n")
  int setTotals(@Param("ownerId") long ownerId,
                @Param("size") long itemsSize,
                @Param("count") long itemsCount,
                @Param("updatedDate") Date updatedDate);

  @Query("SELECT d.ownerId FROM RecycleBinDrive d")
  List<Long> findOwnerIds(); // NOSONAR

  /**
   * Removes the row whatever its totals are.
   */
  @Modifying(flushAutomatically = true, clearAutomatically = true)
  @Query("DELETE FROM RecycleBinDrive d WHERE d.ownerId = :ownerId")
  int deleteByOwner(@Param("ownerId") long ownerId);

}
