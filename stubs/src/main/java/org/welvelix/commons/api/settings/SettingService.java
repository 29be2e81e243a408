/* Stand-in for the portal host: stores settings in memory, by context, scope and key. */
package org.welvelix.commons.api.settings;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.commons.api.settings.data.Scope;

public class SettingService {

  private final Map<List<Object>, SettingValue<?>> settings = new ConcurrentHashMap<>();

  public SettingValue<?> get(Context context, Scope scope, String key) {
    return settings.get(List.of(context, scope, key));
  }

  public void set(Context context, Scope scope, String key, SettingValue<?> value) {
    settings.put(List.of(context, scope, key), value);
  }
}
