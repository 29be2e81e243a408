package org.welvelix.documents.storage;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

/**
 * A {@link Pageable} identified by an absolute offset rather than a page number, so that the
 * offset does not have to fall on a page boundary.
 */
record OffsetPageable(long offset, int limit, Sort sort) implements Pageable {

  /**
   * A limit of at least 1 also keeps getPageNumber from dividing by zero.
   */
  OffsetPageable {
    if (offset < 0) {
      throw new IllegalArgumentException("The offset must not be negative");
    }
    if (limit < 1) {
      throw new IllegalArgumentException("The limit must be at least 1");
    }
  }

  @Override
  public int getPageNumber() {
    // This rounds down: offset 25 with limit 10 reports page 2, although that page would start at
    // 20.
    return (int) (offset / limit);
  }

  @Override
  public int getPageSize() {
    return limit;
  }

  @Override
  public long getOffset() {
    return offset;
  }

  @Override
  public Sort getSort() {
    return sort;
  }

  @Override
  public Pageable next() {
    return new OffsetPageable(offset + limit, limit, sort);
  }

  @Override
  public Pageable previousOrFirst() {
    // This clamps at zero: offset 5 with limit 10 goes back to 0.
    return new OffsetPageable(Math.max(0, offset - limit), limit, sort);
  }

  @Override
  public Pageable first() {
    return new OffsetPageable(0, limit, sort);
  }

  @Override
  public Pageable withPage(int pageNumber) {
    // Long arithmetic keeps a large page number times the limit from overflowing int.
    return new OffsetPageable((long) pageNumber * limit, limit, sort);
  }

  @Override
  public boolean hasPrevious() {
    return offset > 0;
  }

}
