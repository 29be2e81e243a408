/*
 * Lombok data holder pairing a symlink id with the id of its source.
 */
package org.welvelix.documents.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SymlinkNavigation {

  private String symlinkId;

  private String sourceId;

}
