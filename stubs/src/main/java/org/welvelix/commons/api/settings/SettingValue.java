/* Stand-in for the portal host: the value of a setting. */
package org.welvelix.commons.api.settings;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public class SettingValue<T> {

  private final T value;

  protected SettingValue(T value) {
    this.value = value;
  }

  public static SettingValue<Long> create(Long value) {
    return new SettingValue<>(value);
  }
}
