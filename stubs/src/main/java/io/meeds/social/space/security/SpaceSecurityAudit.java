/* Stand-in for the portal host: records the actions that spaces' security settings refuse or cause, in the log. */
package io.meeds.social.space.security;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpaceSecurityAudit {

  private static final Logger LOG = LoggerFactory.getLogger(SpaceSecurityAudit.class);

  private SpaceSecurityAudit() {
  }

  public static void actionRefused(long spaceId, String documentId, String action, String actor, String channel) {
    LOG.info("space {}: {} of document {} by {} through {} refused", spaceId, action, documentId, actor, channel);
  }

  public static void publicLinkRemoved(long spaceId, String documentId, String owner, String actor) {
    LOG.info("space {}: public link of document {} owned by {} removed by {}", spaceId, documentId, owner, actor);
  }
}
