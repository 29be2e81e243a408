/* Stand-in for the portal host: whom a setting applies to; GLOBAL is the whole platform. */
package org.welvelix.commons.api.settings.data;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public class Context {

  public static final Context GLOBAL = new Context("GLOBAL");

  private final String name;

  private Context(String name) {
    this.name = name;
  }
}
