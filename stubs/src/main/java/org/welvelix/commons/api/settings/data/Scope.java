/* Stand-in for the portal host: where a setting belongs, a kind of scope and its id. */
package org.welvelix.commons.api.settings.data;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public class Scope {

  public static final Scope APPLICATION = new Scope("APPLICATION", null);

  private final String name;

  private final String id;

  private Scope(String name, String id) {
    this.name = name;
    this.id = id;
  }

  /** The scope of the same kind with the given id. */
  public Scope id(String id) {
    return new Scope(name, id);
  }
}
