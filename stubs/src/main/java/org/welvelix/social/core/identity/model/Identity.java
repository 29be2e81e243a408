/* Stand-in for the portal host: the social identity of a user (provider "organization") or a space (provider "space"). */
package org.welvelix.social.core.identity.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(exclude = "profile")
@NoArgsConstructor
public class Identity {

  public static final String USER_PROVIDER  = "organization";

  public static final String SPACE_PROVIDER = "space";

  private String  id;

  private String  providerId;

  private String  remoteId;

  private Profile profile;

  private boolean deleted;

  private boolean enable = true;

  public Identity(String id) {
    this.id = id;
  }

  public Identity(String providerId, String remoteId) {
    this.providerId = providerId;
    this.remoteId = remoteId;
  }

  public long getIdentityId() {
    return Long.parseLong(id);
  }

  public boolean isUser() {
    return USER_PROVIDER.equals(providerId);
  }

  public boolean isSpace() {
    return SPACE_PROVIDER.equals(providerId);
  }
}
