/* Stand-in for the portal host: the organization's spaces, numbered from 1 in the order of their pretty names, and their users' roles. */
package org.welvelix.social.core.space.spi;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.welvelix.services.organization.Organization;
import org.welvelix.services.security.MembershipEntry;
import org.welvelix.social.core.space.model.Space;

public class SpaceService {

  private static final String ADMINISTRATORS = "/platform/administrators";

  private final Organization  organization;

  private final List<Space>   spaces = new ArrayList<>();

  public SpaceService(Organization organization) {
    this.organization = organization;
    for (String prettyName : organization.getSpaceNames()) {
      Space space = new Space();
      space.setId(String.valueOf(spaces.size() + 1));
      space.setPrettyName(prettyName);
      space.setDisplayName(organization.getSpaceDisplayName(prettyName));
      space.setGroupId(Organization.SPACES_GROUP + prettyName);
      space.setManagers(organization.getSpaceUsers(prettyName, "managers"));
      space.setPublishers(organization.getSpaceUsers(prettyName, "publishers"));
      space.setMembers(organization.getSpaceUsers(prettyName, "members"));
      spaces.add(space);
    }
  }

  public Space getSpaceById(long spaceId) {
    return spaces.stream().filter(space -> space.getId().equals(String.valueOf(spaceId))).findFirst().orElse(null);
  }

  public Space getSpaceByPrettyName(String prettyName) {
    return spaces.stream().filter(space -> space.getPrettyName().equals(prettyName)).findFirst().orElse(null);
  }

  public Space getSpaceByGroupId(String groupId) {
    return spaces.stream().filter(space -> space.getGroupId().equals(groupId)).findFirst().orElse(null);
  }

  public boolean isManager(Space space, String username) {
    return ArrayUtils.contains(space.getManagers(), username);
  }

  public boolean isPublisher(Space space, String username) {
    return ArrayUtils.contains(space.getPublishers(), username);
  }

  public boolean isMember(Space space, String username) {
    return ArrayUtils.contains(space.getMembers(), username);
  }

  /** A platform administrator manages every space. */
  public boolean isSuperManager(String username) {
    return organization.getMemberships(username).stream().map(MembershipEntry::getGroup).anyMatch(ADMINISTRATORS::equals);
  }

  public boolean canManageSpace(Space space, String username) {
    return isManager(space, username) || isSuperManager(username);
  }
}
