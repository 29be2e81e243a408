package org.welvelix.documents.service;

import org.apache.commons.lang3.StringUtils;
import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.api.settings.SettingValue;
import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.commons.api.settings.data.Scope;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The retention period of the Recycle Bins, in days.
 * <p>
 * It is stored as a global setting; the property {@code exo.trashcleaner.lifetime} only gives the
 * default used while none has been stored yet.
 */
@Component
public class RecycleBinRetentionSetting {

  static final long DEFAULT_DAYS = 30L;

  static final long MIN_DAYS = 1L;

  /** A Recycle Bin keeps an item for one year at most. */
  static final long MAX_DAYS = 365L;

  static final Scope SCOPE = Scope.APPLICATION.id("DocumentsRecycleBin");

  static final String KEY = "retentionDays";

  private static final Log LOG = ExoLogger.getLogger(RecycleBinRetentionSetting.class);

  private final SettingService settingService;

  private final long defaultDays;

  public RecycleBinRetentionSetting(SettingService settingService,
                                    @Value("${exo.trashcleaner.lifetime:}") String formerLifetime) {
    this.settingService = settingService;
    this.defaultDays = readDefault(formerLifetime);
  }

  /** The stored retention period, or the default of the instance when none has been stored yet. */
  public long get() {
    // The setting is global, so one period applies to every Recycle Bin.
    SettingValue<?> stored = settingService.get(Context.GLOBAL, SCOPE, KEY);
    if (stored == null || stored.getValue() == null) {
      return defaultDays;
    }
    long days = parse(stored.getValue().toString());
    // A stored value that is not a number parses to 0 and also ends up here. The fallback is
    // DEFAULT_DAYS, not the default taken from the property.
    if (days < MIN_DAYS || days > MAX_DAYS) {
      // An out-of-range stored value falls back to the standard retention period.
      LOG.warn("The retention period stored for the Recycle Bins, '{}', is not a number of days between {} and {}: {} days apply",
               stored.getValue(),
               MIN_DAYS,
               MAX_DAYS,
               DEFAULT_DAYS);
      return DEFAULT_DAYS;
    }
    return days;
  }

  public void set(long days) {
    // The exception message is a key, not readable text.
    if (days < MIN_DAYS || days > MAX_DAYS) {
      throw new IllegalArgumentException("recycleBin.retention.invalid");
    }
    settingService.set(Context.GLOBAL, SCOPE, KEY, SettingValue.create(days));
  }

  private static long readDefault(String formerLifetime) {
    if (StringUtils.isBlank(formerLifetime)) {
      return DEFAULT_DAYS;
    }
    // A non-numeric value parses to 0 and gets the 30-day default. A value over the maximum is
    // clamped instead, so "400" gives 365 days.
    long days = parse(formerLifetime);
    if (days < MIN_DAYS) {
      LOG.warn("The property exo.trashcleaner.lifetime, '{}', is not a number of days of at least {}: it is ignored and {} days apply",
               formerLifetime,
               MIN_DAYS,
               DEFAULT_DAYS);
      return DEFAULT_DAYS;
    }
    if (days > MAX_DAYS) {
      LOG.warn("The property exo.trashcleaner.lifetime, '{}', is longer than the {} days a Recycle Bin keeps an item at most: {} days apply",
               formerLifetime,
               MAX_DAYS,
               MAX_DAYS);
      return MAX_DAYS;
    }
    return days;
  }

  private static long parse(String text) {
    try {
      // Anything that is not a long, including overflowing numbers, gives 0. That is below
      // MIN_DAYS, so every caller treats it as invalid.
      return Long.parseLong(text.trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }

}
