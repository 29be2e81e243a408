package org.welvelix.documents.rest.model;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * REST DTO for a user of the Recycle Bin.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class RecycleBinUserEntity {

  /**
   * The user name.
   */
  private String username;

  /**
   * The full name, the user name when none is known.
   */
  private String fullName;

}
