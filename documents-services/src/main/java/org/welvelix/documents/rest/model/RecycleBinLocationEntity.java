package org.welvelix.documents.rest.model;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * REST DTO for the location an item of the Recycle Bin was deleted from.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class RecycleBinLocationEntity {

  /**
   * The folder path, relative to its drive.
   */
  private String path;

}
