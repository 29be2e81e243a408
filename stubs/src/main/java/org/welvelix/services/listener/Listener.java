/* Stand-in for the portal host: hears the events of a name that the listener service broadcasts. */
package org.welvelix.services.listener;

@FunctionalInterface
public interface Listener<S, D> {

  void onEvent(String eventName, S source, D data) throws Exception;
}
