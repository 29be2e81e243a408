/*
 * Maps one row per owner of the DOCUMENTS_RECYCLE_BIN_DRIVE table, keyed by an owner id that the
 * caller assigns because no generation strategy is declared. The repository's JPQL refers to the
 * entity name RecycleBinDrive.
 */
package org.welvelix.documents.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.io.Serial;
import java.io.Serializable;
import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Aggregated Recycle Bin totals per owner.
 * <p>
 * The row holds only aggregates (not item-level state).
 * </p>
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@Entity(name = "RecycleBinDrive")
@Table(name = "DOCUMENTS_RECYCLE_BIN_DRIVE")
public class RecycleBinDriveEntity implements Serializable {

  @Serial
  private static final long serialVersionUID = 3180571943322604618L;

  @Id
  @Column(name = "OWNER_ID", nullable = false)
  private Long ownerId;

  /**
   * The field is a primitive, so a new instance starts at 0 rather than null.
   */
  @Column(name = "ITEMS_SIZE", nullable = false)
  private long itemsSize;

  @Column(name = "ITEMS_COUNT", nullable = false)
  private long itemsCount;

  @Column(name = "UPDATED_DATE")
  private Date updatedDate;

}
