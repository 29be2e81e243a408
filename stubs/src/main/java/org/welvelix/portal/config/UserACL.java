/* Stand-in for the portal host: the platform's access rules, its administrators' group and a user's memberships. */
package org.welvelix.portal.config;

import org.welvelix.services.organization.Organization;
import org.welvelix.services.security.Identity;

public class UserACL {

  private final Organization organization;

  public UserACL(Organization organization) {
    this.organization = organization;
  }

  /** The access-control identity of a user, with the memberships the organization gives it. */
  public Identity getUserIdentity(String username) {
    return new Identity(username, organization.getMemberships(username));
  }

  public String getAdminGroups() {
    return "/platform/administrators";
  }
}
