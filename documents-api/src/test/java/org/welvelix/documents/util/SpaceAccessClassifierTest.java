/*
 * Exercises SpaceAccessClassifier, which decides whether an access-list identity falls outside one
 * space. All tests share one classifier built from the space group, a membership predicate over
 * mary and john, and a drive-root access list. isOutside judges a single identity against the
 * owner, and hasOutsideEntry reports whether any entry of a whole list is outside.
 */
package org.welvelix.documents.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class SpaceAccessClassifierTest {

  private static final String                  SPACE_GROUP = "/spaces/team";

  /**
   * The predicate decides which plain user names are space members, and the drive-root list adds
   * identities that count as inside without a space role.
   */
  private final SpaceAccessClassifier          classifier  = new SpaceAccessClassifier(SPACE_GROUP,
                                                                                       Set.of("mary", "john")::contains,
                                                                                       Set.of("*:/platform/administrators",
                                                                                              "*:/spaces/team"));

  /**
   * The * wildcard or any of these four roles, on exactly the space group, counts as inside.
   */
  @ParameterizedTest
  @ValueSource(strings = { "*:/spaces/team", "manager:/spaces/team", "member:/spaces/team", "redactor:/spaces/team",
                           "publisher:/spaces/team"
  })
  void aMembershipOfTheSpaceGroupIsInside(String identity) {
    assertFalse(classifier.isOutside(identity, "owner"));
  }

  /**
   * Outside cases: the validator role even on the space group itself, other groups, a group path
   * that only starts with the space path, and the parent /spaces.
   */
  @ParameterizedTest
  @ValueSource(strings = { "validator:/spaces/team",
                           "*:/spaces/other",
                           "manager:/spaces/team2",
                           "*:/platform/users",
                           "manager:/spaces" })
  void anotherMembershipIsOutside(String identity) {
    assertTrue(classifier.isOutside(identity, "owner"));
  }

  @Test
  void everyoneIsOutside() {
    // The everyone identity any is outside even though an owner is given.
    assertTrue(classifier.isOutside("any", "owner"));
  }

  @Test
  void theOwnerAndTheMembersAreInsideAndAnotherUserIsOutside() {
    assertFalse(classifier.isOutside("owner", "owner"));
    assertFalse(classifier.isOutside("mary", "owner"));
    assertTrue(classifier.isOutside("paul", "owner"));
    // With a null owner, a non-member is still outside and the call does not fail.
    assertTrue(classifier.isOutside("paul", null));
  }

  @Test
  void anIdentityOfTheDriveRootAccessListIsInside() {
    assertFalse(classifier.isOutside("*:/platform/administrators", "owner"));

    // With a null drive-root list, the administrators group loses its inside status and is outside
    // again.
    SpaceAccessClassifier withoutDriveRoot = new SpaceAccessClassifier(SPACE_GROUP, Set.of("mary")::contains, null);
    assertTrue(withoutDriveRoot.isOutside("*:/platform/administrators", "owner"));
  }

  @Test
  void anAccessListWithOneOutsideEntryIsSharedOutside() {
    // Repeated entries change nothing; a single non-member such as paul, or the everyone identity,
    // is enough to make the list shared outside.
    assertFalse(classifier.hasOutsideEntry(List.of("manager:/spaces/team", "owner", "mary", "mary"), "owner"));
    assertTrue(classifier.hasOutsideEntry(List.of("manager:/spaces/team", "owner", "paul"), "owner"));
    assertTrue(classifier.hasOutsideEntry(List.of("any", "owner"), "owner"));
    // An empty list and a null list both count as having no outside entry.
    assertFalse(classifier.hasOutsideEntry(List.of(), "owner"));
    assertFalse(classifier.hasOutsideEntry(null, "owner"));
  }
}
