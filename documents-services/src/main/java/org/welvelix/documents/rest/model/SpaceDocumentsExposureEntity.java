/*
 * Lombok-generated REST model carrying two counters; the all-args constructor takes publicLinks
 * then sharedOutside.
 */
package org.welvelix.documents.rest.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Exposure counters of a space's documents.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SpaceDocumentsExposureEntity {

  private int publicLinks;

  private int sharedOutside;

}
