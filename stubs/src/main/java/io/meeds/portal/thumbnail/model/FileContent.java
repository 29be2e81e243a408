/* Stand-in for the portal host: the content of a file, with its name, type and date. */
package io.meeds.portal.thumbnail.model;

import java.io.InputStream;
import java.util.Date;

import lombok.Getter;

@Getter
public class FileContent {

  private final String      id;

  private final String      name;

  private final String      mimeType;

  private final InputStream content;

  private final Date        updatedDate;

  public FileContent(String id, String name, String mimeType, InputStream content, Date updatedDate) {
    this.id = id;
    this.name = name;
    this.mimeType = mimeType;
    this.content = content;
    this.updatedDate = updatedDate;
  }
}
