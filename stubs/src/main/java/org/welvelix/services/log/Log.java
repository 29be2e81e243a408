/* Stand-in for the portal host: a logger; a trailing Throwable among the arguments is logged as the exception. */
package org.welvelix.services.log;

public interface Log {

  void debug(String msg, Object... args);

  void info(String msg, Object... args);

  void warn(String msg, Object... args);

  void error(String msg, Object... args);
}
