/* Stand-in for the portal host: the profile of a social identity, a map of properties with its full name and avatar. */
package org.welvelix.social.core.identity.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

public class Profile {

  public static final String FULL_NAME  = "fullName";

  public static final String AVATAR_URL = "avatarUrl";

  @Getter
  private final Identity            identity;

  private final Map<String, Object> properties = new ConcurrentHashMap<>();

  public Profile(Identity identity) {
    this.identity = identity;
  }

  public Object getProperty(String name) {
    return properties.get(name);
  }

  /** A null value removes the property. */
  public void setProperty(String name, Object value) {
    if (value == null) {
      properties.remove(name);
    } else {
      properties.put(name, value);
    }
  }

  public String getFullName() {
    return (String) getProperty(FULL_NAME);
  }

  public String getAvatarUrl() {
    return (String) getProperty(AVATAR_URL);
  }
}
