/*
 * Stand-in for the portal host: the social identities of the organization's users and spaces,
 * with numeric ids, and their profiles (full name, avatar). As the host has them from the start,
 * the users' identities are made at start in alphabetical order, then the spaces' (james 1, john 2,
 * mary 3, root 4, engineering 5, marketing 6 with the sample organization).
 */
package org.welvelix.social.core.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.welvelix.services.organization.Organization;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;

public class IdentityManager {

  private final Organization          organization;

  private final SpaceService          spaceService;

  private final AtomicLong            lastId       = new AtomicLong();

  private final Map<String, Identity> byId         = new ConcurrentHashMap<>();

  private final Map<String, Identity> byRemoteId   = new ConcurrentHashMap<>();

  public IdentityManager(Organization organization, SpaceService spaceService) {
    this.organization = organization;
    this.spaceService = spaceService;
    organization.getUserNames().forEach(this::getOrCreateUserIdentity);
    organization.getSpaceNames().forEach(this::getOrCreateSpaceIdentity);
  }

  public Identity getIdentity(String id) {
    return id == null ? null : byId.get(id);
  }

  public Identity getIdentity(long id) {
    return getIdentity(String.valueOf(id));
  }

  /** null when the organization has no such user. */
  public Identity getOrCreateUserIdentity(String username) {
    if (!organization.hasUser(username)) {
      return null;
    }
    return getOrCreate(Identity.USER_PROVIDER,
                       username,
                       organization.getFullName(username),
                       organization.getAvatarUrl(username));
  }

  /** null when there is no such space. */
  public Identity getOrCreateSpaceIdentity(String spacePrettyName) {
    Space space = spacePrettyName == null ? null : spaceService.getSpaceByPrettyName(spacePrettyName);
    if (space == null) {
      return null;
    }
    return getOrCreate(Identity.SPACE_PROVIDER, spacePrettyName, space.getDisplayName(), space.getAvatarUrl());
  }

  private synchronized Identity getOrCreate(String providerId, String remoteId, String fullName, String avatarUrl) {
    return byRemoteId.computeIfAbsent(providerId + ":" + remoteId, key -> {
      Identity identity = new Identity(providerId, remoteId);
      identity.setId(String.valueOf(lastId.incrementAndGet()));
      Profile profile = new Profile(identity);
      profile.setProperty(Profile.FULL_NAME, fullName);
      profile.setProperty(Profile.AVATAR_URL, avatarUrl);
      identity.setProfile(profile);
      byId.put(identity.getId(), identity);
      return identity;
    });
  }
}
