/*
 * Mutable JSON holder for one document's access flags, written with snake_case names and with null
 * values left out.
 */
package org.welvelix.documents.mcp.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Effective permissions of the calling user on a document. {@code can_delete}
 * is null when it was not computed.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DocumentPermissionsModel {

  @JsonProperty(value = "document_id")
  private String  id;

  private String  name;

  @JsonProperty(value = "is_folder")
  private boolean folder;

  @JsonProperty(value = "shortcut_target_id")
  private String  shortcutTargetId;

  @JsonProperty(value = "can_read")
  private boolean canRead;

  @JsonProperty(value = "can_edit")
  private boolean canEdit;

  /**
   * This uses boxed Boolean, unlike canRead and canEdit, so a null value leaves can_delete out of
   * the JSON, while the primitive flags are always written.
   */
  @JsonProperty(value = "can_delete")
  private Boolean canDelete;

}
