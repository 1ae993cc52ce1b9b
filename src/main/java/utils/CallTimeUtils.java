package utils;

import android.text.format.Time;

/**
 * Day arithmetic for grouping the call log by day.
 */
public final class CallTimeUtils {
    private CallTimeUtils() {
    }

    /**
     * Number of calendar days between the two times in the local time zone, always positive: 0
     * for the same day, 1 for the day before (or after).
     */
    public static int dayDifference(Time time, long callTime, long now) {
        time.set(now);
        int currentDay = Time.getJulianDay(now, time.gmtoff);
        time.set(callTime);
        int callDay = Time.getJulianDay(callTime, time.gmtoff);
        return Math.abs(currentDay - callDay);
    }
}
