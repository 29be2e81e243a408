package org.welvelix.documents.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.io.Serial;
import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A public link on a document: the node it targets and the user who created it.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity(name = "PublicDocumentAccess")
@Table(name = "DOCUMENTS_PUBLIC_ACCESS")
public class PublicDocumentAccessEntity implements Serializable {

  @Serial
  private static final long serialVersionUID = -4217316284180944301L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "ID")
  private Long              id;

  @Column(name = "NODE_ID", nullable = false)
  private String            nodeId;

  /**
   * Null on the links created before the creator was recorded.
   */
  @Column(name = "CREATOR_ID")
  private Long              creatorId;

}
