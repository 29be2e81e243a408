/* Stand-in for the portal host: a user's membership of a group, with its type. */
package org.welvelix.services.security;

import lombok.Value;

@Value
public class MembershipEntry {

  String group;

  String membershipType;
}
