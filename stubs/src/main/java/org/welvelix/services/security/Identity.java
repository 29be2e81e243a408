/* Stand-in for the portal host: the access-control identity of a user: its id and group memberships. */
package org.welvelix.services.security;

import java.util.Collection;
import java.util.List;

import lombok.Getter;

@Getter
public class Identity {

  private final String                      userId;

  private final Collection<MembershipEntry> memberships;

  public Identity(String userId) {
    this(userId, List.of());
  }

  public Identity(String userId, Collection<MembershipEntry> memberships) {
    this.userId = userId;
    this.memberships = memberships;
  }

  public boolean isMemberOf(String group) {
    return memberships.stream().anyMatch(m -> m.getGroup().equals(group));
  }
}
