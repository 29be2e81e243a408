package org.welvelix.documents.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;

import jakarta.annotation.PreDestroy;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

/**
 * The daily purge's wiring and schedule.
 */
class RecycleBinPurgeTaskTest {

  /**
   * The purge is mocked so the tests can see whether a run reached it.
   */
  private final RecycleBinService recycleBinService = mock(RecycleBinService.class);

  @Test
  void thePlatformFindsTheScheduleTheServiceAndItsSettingAndStopsThePurgeWithIt() throws Exception {
    // The schedule, the service and its setting are components of the platform.
    assertNotNull(RecycleBinPurgeTask.class.getAnnotation(Configuration.class));
    assertNotNull(RecycleBinPurgeTask.class.getAnnotation(EnableScheduling.class));
    assertNotNull(RecycleBinServiceImpl.class.getAnnotation(Service.class));
    assertNotNull(RecycleBinRetentionSetting.class.getAnnotation(Component.class));
    // A running purge is stopped when the service is destroyed.
    assertNotNull(RecycleBinServiceImpl.class.getDeclaredMethod("stopPurge").getAnnotation(PreDestroy.class));
  }

  @Test
  void theDailyRunStartsAtTwoWhenNoScheduleIsConfigured() {
    // Every night at 2 a.m.
    assertEquals("0 0 2 * * *", new RecycleBinPurgeTask(recycleBinService, null).getCron());
    // A blank schedule is no schedule.
    assertEquals("0 0 2 * * *", new RecycleBinPurgeTask(recycleBinService, " ").getCron());
  }

  @Test
  void aConfiguredScheduleAppliesWhenItIsOne() {
    assertEquals("0 30 3 * * *", new RecycleBinPurgeTask(recycleBinService, "0 30 3 * * *").getCron());
    // Spaces around a configured cron are trimmed before it is used.
    assertEquals("0 30 3 * * *", new RecycleBinPurgeTask(recycleBinService, " 0 30 3 * * * ").getCron());
    // A cron that isn't one is ignored, at the daily time.
    assertEquals("0 0 2 * * *", new RecycleBinPurgeTask(recycleBinService, "every night").getCron());
    // Hour 25 lies outside 0 to 23, so the cron is rejected and the default applies.
    assertEquals("0 0 2 * * *", new RecycleBinPurgeTask(recycleBinService, "0 0 25 * * *").getCron());
  }

  @Test
  void theScheduleStartsTheDailyRunAndNothingElse() {
    // The registrar only collects tasks here, because it is never started.
    ScheduledTaskRegistrar registrar = new ScheduledTaskRegistrar();
    new RecycleBinPurgeTask(recycleBinService, "0 30 3 * * *").configureTasks(registrar);

    // Exactly one cron task is registered, with the configured expression.
    assertEquals(1, registrar.getCronTaskList().size());
    assertEquals("0 30 3 * * *", registrar.getCronTaskList().get(0).getExpression());
    // The registration itself starts nothing: the run belongs to the moment
    // the schedule ticks.
    verifyNoInteractions(recycleBinService);

    // Running the registered task is what starts the purge.
    registrar.getCronTaskList().get(0).getRunnable().run();
    verify(recycleBinService).purgeExpired();
  }

}
