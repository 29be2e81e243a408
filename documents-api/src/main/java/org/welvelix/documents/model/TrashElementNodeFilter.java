/*
 * Mutable value holder for a sort field, sort direction and paging limit and offset, with Lombok
 * generating accessors, toString, equality and both constructors.
 */
package org.welvelix.documents.model;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.welvelix.documents.constant.DocumentSortField;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
public class TrashElementNodeFilter {
  private DocumentSortField sortField;

  /**
   * With the no-args constructor this is false and the numeric fields below are 0.
   */
  private boolean           ascending;

  private int               limit;

  private int               offset;
}
