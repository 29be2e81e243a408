/* Stand-in for the portal host: a space, a group of users with its managers, publishers and members. */
package org.welvelix.social.core.space.model;

import lombok.Data;

@Data
public class Space {

  private String   id;

  private String   prettyName;

  private String   displayName;

  private String   groupId;

  private String   avatarUrl;

  private String[] members;

  private String[] managers;

  private String[] publishers;
}
