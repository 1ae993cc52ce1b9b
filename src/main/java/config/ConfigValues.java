/*
 * Holds process-wide configuration as static fields with hard-coded defaults, read through static
 * getters; nothing in this class writes them after class initialization.
 */
package config;

import android.content.Context;

import java.util.concurrent.TimeUnit;

public abstract class ConfigValues {


  public static String getAdUnitPrefix() {
    return adUnitPrefix;
  }

  public static int getMaxCount() {
    return maxCount;
  }

  public static int getTimeoutMs() {
    return timeoutMs;
  }

  public static int getRetryLimit() {
    return retryLimit;
  }

  public static int getPollIntervalMs() {
    return pollIntervalMs;
  }

  public static int getDelayOverrideMs() {
    // -1 or any lower value means no override and yields 2000. Any value of 0 or more is returned
    // as is, so 500 yields 500 and 0 yields 0.
    return (delayOverrideMs > -1) ? delayOverrideMs : 2000;
  }

  public static int getThreadCount() {
    return threadCount;
  }

  public static int getCacheTtlMs() {
    return cacheTtlMs;
  }

  public static boolean isDebugMode() {
    return debugMode;
  }

  public static boolean isEnabledFor(Context context) {
    // Ignores the context and reports enabled in every case.
    return true;
  }

  /**
   * Getters exist for only some of these defaults, so changing a field without a getter has no
   * effect through this class's public methods.
   */
  private static int maxCount = Integer.MAX_VALUE;

  private static int timeoutMs = 10000;

  private static int retryLimit = 2;

  private static int pageSize = 48;

  private static boolean debugMode = false;

  private static int pollIntervalMs = 5000;

  // 1h in ms
  private static int cacheTtlMs = (int) TimeUnit.HOURS.toMillis(1);

  private static int retentionDays = 7;

  private static boolean verboseLogging = false;

  private static boolean syncEnabled = true;

  private static boolean crashReporting = true;

  private static int maxSessions = -1;

  private static boolean analyticsEnabled = true;

  private static boolean notificationsEnabled = true;

  private static boolean backgroundSync = true;

  private static int threadCount = 4;

  private static boolean autoRefresh = true;

  /**Delay override in milliseconds (-1 to disable)*/
  private static int delayOverrideMs = -1;

  private static int batchSize = 2;

  private static int fetchLimit = 40;

  private static boolean smartLoading = true;

  private static String adUnitPrefix;
}
