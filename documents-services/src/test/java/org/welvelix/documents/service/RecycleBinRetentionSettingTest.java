/*
 * Checks how RecycleBinRetentionSetting picks and stores the recycle bin retention period in days.
 * A mocked SettingService stands in for the platform settings, and the constructor's second
 * argument is the configured lifetime as raw text. The helper stored stubs every read, whatever
 * its context, scope or key, so that it returns a mocked SettingValue holding the given object.
 * Each read test then calls get, and the write tests inspect the arguments that set passed to the
 * service through captors.
 */
package org.welvelix.documents.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.api.settings.SettingValue;
import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.commons.api.settings.data.Scope;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

/**
 * The retention period is the one an administrator stored globally under the
 * recycle bin's application scope. While none is stored, the configured
 * lifetime applies: above 365 days it is capped at 365, and one that is not a
 * whole number of at least one day gives way to the 30 days default. A stored
 * period outside 1 to 365 days is never handed out, and setting one is
 * refused.
 */
class RecycleBinRetentionSettingTest {

  /**
   * Recreated before each test, so stubbings and recorded calls from one test never reach the
   * next.
   */
  private SettingService settingService;

  @BeforeEach
  void setUp() {
    settingService = mock(SettingService.class);
  }

  @Test
  void thirtyDaysApplyWhileNoPeriodIsSetNorConfigured() {
    // With nothing stubbed, the Mockito mock answers null to get, so no period is stored and only
    // the blank configured text is left to fall back from.
    assertEquals(30L,
                 new RecycleBinRetentionSetting(settingService, null).get());
    assertEquals(30L,
                 new RecycleBinRetentionSetting(settingService, "").get());
    assertEquals(30L,
                 new RecycleBinRetentionSetting(settingService, "  ").get());

    // A stored SettingValue whose value is null counts the same as no stored setting.
    stored(null);
    assertEquals(30L,
                 new RecycleBinRetentionSetting(settingService, null).get());
  }

  @Test
  void theLifetimeOfTheFormerCleanerAppliesWhileNoPeriodIsSetWhenTheBoundsAcceptIt() {
    // A configured lifetime within the bounds applies as it is
    assertEquals(45L, new RecycleBinRetentionSetting(settingService, "45").get());
    // Surrounding spaces are trimmed before parsing, so " 45 " gives 45.
    assertEquals(45L, new RecycleBinRetentionSetting(settingService, " 45 ").get());
    assertEquals(1L,
                 new RecycleBinRetentionSetting(settingService, "1").get());
    assertEquals(365L,
                 new RecycleBinRetentionSetting(settingService, "365").get());

    // A configured lifetime above the maximum is capped at it
    assertEquals(365L,
                 new RecycleBinRetentionSetting(settingService, "366").get());
    // A lifetime far above the maximum is capped, not refused.
    assertEquals(365L,
                 new RecycleBinRetentionSetting(settingService, "4000").get());

    // One below the minimum or not a whole number falls back to the default
    assertEquals(30L,
                 new RecycleBinRetentionSetting(settingService, "0").get());
    assertEquals(30L,
                 new RecycleBinRetentionSetting(settingService, "-3").get());
    assertEquals(30L,
                 new RecycleBinRetentionSetting(settingService, "a month").get());
    // A decimal value is not rounded: "1.5" gives the default, not 1 or 2.
    assertEquals(30L,
                 new RecycleBinRetentionSetting(settingService, "1.5").get());
  }

  @Test
  void thePeriodAnAdministratorSetAppliesWhateverIsConfigured() {
    // If nothing were stored, the configured 45 would apply, so each stored value shown here
    // overrides it.
    RecycleBinRetentionSetting retention = new RecycleBinRetentionSetting(settingService, "45");
    stored(7L);
    assertEquals(7L, retention.get());
    stored(1L);
    assertEquals(1L, retention.get());
    stored(365L);
    assertEquals(365L, retention.get());
    // A stored value may be text as well as a Long, and it is trimmed like the configured one.
    stored(" 12 ");
    assertEquals(12L, retention.get());
  }

  @Test
  void aStoredPeriodOutsideTheBoundsIsNeverHandedOut() {
    RecycleBinRetentionSetting retention = new RecycleBinRetentionSetting(settingService, "45");
    // Unlike a configured lifetime, a stored 366 or 100000 is not capped at 365 and falls to the
    // default 30, not the configured 45. The message argument names the failing case.
    for (Object notAPeriod : new Object[] { 0L, -1L, 366L, 100000L, "never" }) {
      stored(notAPeriod);
      assertEquals(30L, retention.get(), String.valueOf(notAPeriod));
    }
  }

  @Test
  void aPeriodIsStoredForTheWholePlatformWhenTheBoundsAcceptIt() {
    // The configured lifetime plays no part in storing, so it is left null.
    RecycleBinRetentionSetting retention = new RecycleBinRetentionSetting(settingService, null);

    retention.set(1L);
    retention.set(365L);

    ArgumentCaptor<Scope> scope = ArgumentCaptor.forClass(Scope.class);
    ArgumentCaptor<SettingValue<?>> value = ArgumentCaptor.forClass(SettingValue.class);
    // Both calls are recorded, and the captors keep them in call order, so index 0 holds the 1 and
    // index 1 holds the 365.
    verify(settingService, times(2)).set(eq(Context.GLOBAL),
                                         scope.capture(),
                                         eq("retentionDays"),
                                         value.capture());
    assertEquals("APPLICATION", scope.getValue().getName());
    assertEquals("DocumentsRecycleBin", scope.getValue().getId());
    assertEquals(Long.valueOf(1L), value.getAllValues().get(0).getValue());
    assertEquals(Long.valueOf(365L), value.getAllValues().get(1).getValue());
  }

  @Test
  void aPeriodOutsideTheBoundsIsRefusedAndNothingIsStored() {
    RecycleBinRetentionSetting retention = new RecycleBinRetentionSetting(settingService, null);

    // Long.MAX_VALUE must be refused too, so the bound check cannot wrap around.
    for (long notAPeriod : new long[] { 0, -5, 366, Long.MAX_VALUE }) {
      IllegalArgumentException refusal = assertThrows(IllegalArgumentException.class,
                                                      () -> retention.set(notAPeriod));
      assertEquals("recycleBin.retention.invalid", refusal.getMessage());
    }

    // Matching any arguments proves that no refused value reached the service at all.
    verify(settingService, never()).set(any(), any(), anyString(), any());
  }

  @Test
  void thePeriodIsReadWhereItIsStored() {
    RecycleBinRetentionSetting retention = new RecycleBinRetentionSetting(settingService, null);

    retention.get();

    ArgumentCaptor<Scope> scope = ArgumentCaptor.forClass(Scope.class);
    ArgumentCaptor<Context> context = ArgumentCaptor.forClass(Context.class);
    // Verifying once, the default, also shows that a single get reads the setting only one time.
    verify(settingService).get(context.capture(), scope.capture(), eq("retentionDays"));
    assertSame(Context.GLOBAL, context.getValue());
    assertEquals("APPLICATION", scope.getValue().getName());
    assertEquals("DocumentsRecycleBin", scope.getValue().getId());
  }

  /**
   * The raw SettingValue type lets one helper stub a Long, a String or null.
   */
  private void stored(Object value) {
    SettingValue setting = mock(SettingValue.class);
    when(setting.getValue()).thenReturn(value);
    when(settingService.get(any(), any(), anyString())).thenReturn(setting);
  }

}
