/*
 * Lombok data holder of recycle-bin listing criteria: owner, text query, sort field and direction,
 * and offset/limit paging.
 */
package org.welvelix.documents.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.welvelix.documents.constant.RecycleBinSortField;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class RecycleBinFilter {

  private long               ownerId;

  private String             query;

  /**
   * Only the no-arg constructor keeps this default; the all-args constructor assigns whatever
   * argument it gets.
   */
  private RecycleBinSortField sortField = RecycleBinSortField.DELETED_DATE;

  private boolean             ascending;

  private int                 offset;

  private int                 limit;
}
