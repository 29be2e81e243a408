/* Stand-in for the portal host: hands loggers on to SLF4J. */
package org.welvelix.services.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExoLogger {

  private ExoLogger() {
  }

  public static Log getLogger(Class<?> type) {
    Logger logger = LoggerFactory.getLogger(type);
    return new Log() {
      public void debug(String msg, Object... args) {
        logger.debug(msg, args);
      }

      public void info(String msg, Object... args) {
        logger.info(msg, args);
      }

      public void warn(String msg, Object... args) {
        logger.warn(msg, args);
      }

      public void error(String msg, Object... args) {
        logger.error(msg, args);
      }
    };
  }
}
