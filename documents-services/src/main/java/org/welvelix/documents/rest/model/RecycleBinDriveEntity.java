package org.welvelix.documents.rest.model;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * REST DTO for a drive whose Recycle Bin holds items.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
public class RecycleBinDriveEntity {

  /**
   * The identity id of the user or space owning the drive.
   */
  private long    ownerIdentityId;

  /**
   * USER or SPACE, {@code null} when the owner is unknown.
   */
  private String  type;

  /**
   * The display name of the owner.
   */
  private String  name;

  /**
   * The avatar of the owner.
   */
  private String  avatarUrl;

  /**
   * The size of the items of the bin, in bytes.
   */
  private long    size;

  /**
   * The number of items of the bin.
   */
  private long    itemsCount;

  /**
   * Whether the owner is deleted.
   */
  private boolean deleted;

}
