/*
 * Signals that a sharing operation on a space document was refused, and keeps the space id,
 * document id and attempted action next to the message code passed to the parent exception. audit
 * forwards these three values, with the actor and channel it is given, to
 * SpaceSecurityAudit.actionRefused. The string constants supply message codes, action names and
 * channel names.
 */
package org.welvelix.documents.exception;

import io.meeds.social.space.security.SpaceSecurityAudit;
import io.meeds.social.space.security.exception.SpaceSecurityRefusedException;

public class DocumentSharingRefusedException extends SpaceSecurityRefusedException {

  public static final String ACCESS_MANAGEMENT_LIMITED = "documents.space.accessManagementLimited";

  public static final String KEPT_INSIDE_SHARE         = "documents.space.keptInside.share";

  public static final String KEPT_INSIDE_PUBLIC_LINK   = "documents.space.keptInside.publicLink";

  public static final String CHANGE_PERMISSIONS_ACTION = "changePermissions";

  public static final String CREATE_PUBLIC_LINK_ACTION = "createPublicLink";

  public static final String REVOKE_PUBLIC_LINK_ACTION = "revokePublicLink";

  public static final String REST_CHANNEL              = "REST";

  public static final String MCP_CHANNEL               = "MCP";

  private static final long  serialVersionUID          = 3020473614216712735L;

  private final long         spaceId;

  private final String       documentId;

  private final String       action;

  /**
   * Only messageCode reaches the parent; the other three values stay here for the getters and for
   * audit.
   */
  public DocumentSharingRefusedException(String messageCode, long spaceId, String documentId, String action) { // NOSONAR
    super(messageCode);
    this.spaceId = spaceId;
    this.documentId = documentId;
    this.action = action;
  }

  public long getSpaceId() {
    return spaceId;
  }

  public String getDocumentId() {
    return documentId;
  }

  /**
   * @return the attempted operation (e.g. {@code "changePermissions"},
   *         {@code "createPublicLink"})
   */
  public String getAction() {
    return action;
  }

  /**
   * Records one refusal with the stored space, document and action plus the given actor and
   * channel, such as REST_CHANNEL or MCP_CHANNEL.
   */
  public void audit(String actor, String channel) {
    SpaceSecurityAudit.actionRefused(spaceId, documentId, action, actor, channel);
  }

}
