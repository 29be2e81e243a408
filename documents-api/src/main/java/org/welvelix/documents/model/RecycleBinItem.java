/*
 * Carries one trashed entry with what is needed to list it and put it back. Lombok @Data generates
 * its accessors, equals, hashCode and toString.
 */
package org.welvelix.documents.model;

import java.util.List;

import lombok.Data;

@Data
public class RecycleBinItem {

  private String        id;

  private String        documentId;

  private String        path;

  private Long          ownerId;

  private String        name;

  private boolean       folder;

  private boolean       shortcut;

  private boolean       targetFolder;

  private String        mimeType;

  private long          size;

  /**
   * Boxed, so it may be null, while the primitives folder and size default to false and zero.
   */
  private Long          deletedDate;

  private String        deletedBy;

  private String        restorePath;

  private String        restoreWorkspace;

  private String        restoreParentId;

  private List<String>  restoreFolderTitles;

  private List<String>  restoredShortcutIds;
}
