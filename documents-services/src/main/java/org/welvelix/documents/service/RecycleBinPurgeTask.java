package org.welvelix.documents.service;

import org.apache.commons.lang3.StringUtils;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.scheduling.support.CronExpression;

/**
 * Purges the expired items of the Recycle Bins on a schedule.
 * <p>
 * The schedule is the cron expression of the property {@code documents.recycleBin.purge.cron};
 * when it is left empty or is not a valid expression, the purge runs every day at 2 a.m.
 */
@Configuration
@EnableScheduling
public class RecycleBinPurgeTask implements SchedulingConfigurer {

  /** 2 a.m., every day. */
  static final String DEFAULT_CRON = "0 0 2 * * *";

  private static final Log LOG = ExoLogger.getLogger(RecycleBinPurgeTask.class);

  private final RecycleBinService recycleBinService;

  private final String cron;

  /**
   * A missing property resolves to an empty string, which selects the default schedule.
   */
  public RecycleBinPurgeTask(RecycleBinService recycleBinService,
                             @Value("${documents.recycleBin.purge.cron:}") String configuredCron) {
    this.recycleBinService = recycleBinService;
    this.cron = readCron(configuredCron);
  }

  @Override
  public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
    // At each firing, the purge runs on the registrar's scheduler thread.
    taskRegistrar.addCronTask(recycleBinService::purgeExpired, cron);
  }

  /** The schedule that will actually fire. */
  String getCron() {
    return cron;
  }

  /**
   * A blank value silently gives the default. An invalid value logs a warning and gives the
   * default. A valid one is used trimmed. Spring cron expressions have six fields, seconds first.
   */
  private static String readCron(String configuredCron) {
    if (StringUtils.isBlank(configuredCron)) {
      return DEFAULT_CRON;
    }
    if (! CronExpression.isValidExpression(configuredCron.trim())) {
      LOG.warn("The property documents.recycleBin.purge.cron, '{}', is not a schedule: "
               + "the daily run of the Recycle Bins starts at '{}'",
               configuredCron,
               DEFAULT_CRON);
      return DEFAULT_CRON;
    }
    return configuredCron.trim();
  }

}
