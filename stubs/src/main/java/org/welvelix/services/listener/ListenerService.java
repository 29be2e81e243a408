/* Stand-in for the portal host: broadcasts an event to the listeners added for its name, in the order they were added. */
package org.welvelix.services.listener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListenerService {

  private final Map<String, List<Listener<?, ?>>> listeners = new ConcurrentHashMap<>();

  public void addListener(String eventName, Listener<?, ?> listener) {
    listeners.computeIfAbsent(eventName, name -> new CopyOnWriteArrayList<>()).add(listener);
  }

  @SuppressWarnings("unchecked")
  public <S, D> void broadcast(String eventName, S source, D data) throws Exception {
    for (Listener<?, ?> listener : listeners.getOrDefault(eventName, List.of())) {
      ((Listener<S, D>) listener).onEvent(eventName, source, data);
    }
  }
}
