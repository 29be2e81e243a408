/*
 * Plain data holder that Jackson writes with snake_case keys where the Java field name differs
 * from the wire name. Lombok supplies accessors, equality over all fields and both constructors.
 */
package org.welvelix.documents.mcp.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.meeds.mcp.server.tool.model.UserModel;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A document as the MCP tools describe it. NON_EMPTY drops the fields left null
 * or empty.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class DocumentModel {

  /**
   * The all-args constructor takes the fields in this declaration order, so moving a field changes
   * which argument fills it.
   */
  @JsonProperty(value = "document_id")
  private String    id;

  private String    name;

  private String    path;

  private String    url;

  @JsonProperty(value = "parent_folder_id")
  private String    parentFolderId;

  @JsonProperty(value = "created_date")
  private String    createdDate;

  @JsonProperty(value = "creator_user")
  private UserModel creatorUser;

}
