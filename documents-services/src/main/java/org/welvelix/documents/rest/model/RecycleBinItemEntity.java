package org.welvelix.documents.rest.model;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * REST DTO for a single Recycle Bin item.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
public class RecycleBinItemEntity {

  /**
   * The recycled node identifier.
   */
  private String id;

  /**
   * The node name.
   */
  private String name;

  /**
   * Whether the item is a folder.
   */
  private boolean folder;

  /**
   * Whether the item is a shortcut.
   */
  private boolean shortcut;

  /**
   * Whether the item targets a folder.
   */
  private boolean targetFolder;

  /**
   * The item mime type.
   */
  private String mimeType;

  /**
   * The item size in bytes.
   */
  private long size;

  /**
   * The deletion date, may be {@code null}.
   */
  private Long deletedDate;

  /**
   * Metadata about the deleter.
   */
  private RecycleBinUserEntity deletedBy;

  /**
   * The pre-deletion location.
   */
  private RecycleBinLocationEntity originalLocation;

  /**
   * Whether the caller can view the item.
   */
  private boolean canView;

  /**
   * The related document identifier.
   */
  private String documentId;

}
