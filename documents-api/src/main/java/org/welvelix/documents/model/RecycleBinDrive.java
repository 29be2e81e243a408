/*
 * Lombok data holder of one owner's recycle-bin totals: items size and items count.
 */
package org.welvelix.documents.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class RecycleBinDrive {

  private long ownerId;

  private long itemsSize;

  private long itemsCount;
}
