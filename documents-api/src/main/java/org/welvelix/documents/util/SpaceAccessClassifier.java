/*
 * Decides whether a permission identity reaches outside a space. Blank identities and drive root
 * identities never count as outside. Membership entries of the form type:group stay inside only
 * when the group is the space group and the type is in SPACE_MEMBERSHIP_TYPES. Any other identity
 * stays inside when it is the owner or passes the membership predicate. hasOutsideEntry applies
 * this test to a collection and returns false on null.
 */
package org.welvelix.documents.util;

import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

/**
 * Pure classification of Documents permission access identities against a space
 * membership.
 */
public class SpaceAccessClassifier {

  // Membership types that keep a space group entry inside the space
  public static final Set<String> SPACE_MEMBERSHIP_TYPES = Set.of("*",
                                                                  "manager",
                                                                  "member",
                                                                  "redactor",
                                                                  "publisher");

  private final String            spaceGroupId;

  private final Predicate<String> isMember;

  private final Set<String>       driveRootIdentities;

  public SpaceAccessClassifier(String spaceGroupId,
                               Predicate<String> isMember,
                               Set<String> driveRootIdentities) {
    this.spaceGroupId = spaceGroupId;
    this.isMember = isMember;
    // Null becomes an empty set so contains never fails, and copying keeps later changes to the
    // caller's set out.
    this.driveRootIdentities = driveRootIdentities == null ? Set.of() : Set.copyOf(driveRootIdentities);
  }

  public boolean hasOutsideEntry(Collection<String> identities, String owner) {
    return identities != null && identities.stream().anyMatch(identity -> isOutside(identity, owner));
  }

  public boolean isOutside(String identity, String owner) {
    if (StringUtils.isBlank(identity) || driveRootIdentities.contains(identity)) {
      return false;
    }
    // Membership entries have the form membershipType:groupId
    int membershipSeparator = identity.indexOf(':');
    // Requiring a separator above zero means an identity with a leading colon is treated as a user
    // name; with space group /spaces/x, "member:/spaces/x" is inside and "member:/spaces/y" is
    // outside.
    if (membershipSeparator > 0) {
      String membershipType = identity.substring(0, membershipSeparator);
      String groupId = identity.substring(membershipSeparator + 1);
      return !StringUtils.equals(spaceGroupId, groupId)
             || !SPACE_MEMBERSHIP_TYPES.contains(membershipType);
    }
    // With a null owner, the membership predicate alone decides.
    return !StringUtils.equals(identity, owner) && !isMember.test(identity);
  }
}
