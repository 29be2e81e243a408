package org.welvelix.documents.rest.model;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * REST DTO for the Recycle Bin retention period.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class RecycleBinSettingsEntity {

  /**
   * The retention period in days.
   */
  private Long retentionDays;

}
