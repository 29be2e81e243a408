/*
 * Extends FileContent with a size that is fixed at construction; Lombok's equals, hashCode and
 * toString cover both this size and the parent's fields.
 */
package org.welvelix.documents.model;

import io.meeds.portal.thumbnail.model.FileContent;

import java.io.InputStream;
import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A {@link FileContent} that also carries the file size.
 */
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class DocumentFileContent extends FileContent {

  /**
   * Final and without a setter, so only the constructor sets it.
   */
  @Getter
  private final long size;

  public DocumentFileContent(String id, String name, String mimeType, InputStream content, Date updatedDate, long size) {
    super(id, name, mimeType, content, updatedDate);
    this.size = size;
  }
}
