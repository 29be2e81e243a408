/*
 * Stand-in for the portal host: the organization, its users with their passwords, full names and
 * groups, and its spaces with their managers, publishers and members, read from a properties file:
 *   user.<name>.password, user.<name>.fullName, user.<name>.avatarUrl, user.<name>.groups (comma-separated)
 *   space.<prettyName>.displayName, space.<prettyName>.managers|publishers|members (comma-separated user names)
 * A space's users belong to its group /spaces/<prettyName> as "manager", "publisher" or "member";
 * the other groups' users belong to them as "member".
 */
package org.welvelix.services.organization;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.welvelix.services.security.MembershipEntry;

public class Organization {

  public static final String SPACES_GROUP = "/spaces/";

  private final Properties data;

  public Organization(Properties data) {
    this.data = data;
  }

  public static Organization load(InputStream input) throws IOException {
    Properties data = new Properties();
    data.load(input);
    return new Organization(data);
  }

  public boolean hasUser(String username) {
    return username != null && data.containsKey("user." + username + ".password");
  }

  public String getPassword(String username) {
    return data.getProperty("user." + username + ".password");
  }

  public String getFullName(String username) {
    return data.getProperty("user." + username + ".fullName", username);
  }

  public String getAvatarUrl(String username) {
    return data.getProperty("user." + username + ".avatarUrl");
  }

  /** The names of the users, in alphabetical order. */
  public Set<String> getUserNames() {
    Set<String> names = new TreeSet<>();
    for (String key : data.stringPropertyNames()) {
      if (key.startsWith("user.") && key.endsWith(".password")) {
        names.add(key.substring("user.".length(), key.length() - ".password".length()));
      }
    }
    return names;
  }

  /** The pretty names of the spaces, in alphabetical order. */
  public Set<String> getSpaceNames() {
    Set<String> names = new TreeSet<>();
    for (String key : data.stringPropertyNames()) {
      if (key.startsWith("space.") && key.endsWith(".displayName")) {
        names.add(key.substring("space.".length(), key.length() - ".displayName".length()));
      }
    }
    return names;
  }

  public String getSpaceDisplayName(String prettyName) {
    return data.getProperty("space." + prettyName + ".displayName");
  }

  /** The users a space lists as its "managers", "publishers" or "members". */
  public String[] getSpaceUsers(String prettyName, String role) {
    return list("space." + prettyName + "." + role).toArray(String[]::new);
  }

  public Collection<MembershipEntry> getMemberships(String username) {
    List<MembershipEntry> memberships = new ArrayList<>();
    if (!hasUser(username)) {
      return memberships;
    }
    for (String group : list("user." + username + ".groups")) {
      memberships.add(new MembershipEntry(group, "member"));
    }
    for (String space : getSpaceNames()) {
      for (String role : List.of("manager", "publisher", "member")) {
        if (list("space." + space + "." + role + "s").contains(username)) {
          memberships.add(new MembershipEntry(SPACES_GROUP + space, role));
        }
      }
    }
    return memberships;
  }

  private List<String> list(String key) {
    return Arrays.stream(data.getProperty(key, "").split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
  }
}
