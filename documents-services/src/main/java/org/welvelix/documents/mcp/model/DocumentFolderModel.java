/*
 * Folder form of DocumentModel that adds an updated_date value to what the parent carries. Lombok
 * generates accessors, a no-argument constructor and equality that also compares the superclass
 * fields, and null or empty values are left out of the JSON.
 */
package org.welvelix.documents.mcp.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.meeds.mcp.server.tool.model.UserModel;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class DocumentFolderModel extends DocumentModel {

  /**
   * The constructor does not set this, so it is filled in through the generated setter.
   */
  @JsonProperty(value = "updated_date")
  private String      updatedDate;

  public DocumentFolderModel(String id,
                             String name,
                             String path,
                             String url,
                             String parentFolderId,
                             String createdDate,
                             UserModel creatorUser) {
    // All seven values go straight to the DocumentModel constructor.
    super(id, name, path, url, parentFolderId, createdDate, creatorUser);
  }

}
