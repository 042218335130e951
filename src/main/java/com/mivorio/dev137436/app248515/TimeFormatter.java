/*
 * Turns a millisecond count into a clock-style string, with no state.
 */
package com.mivorio.dev137436.app248515;

import java.util.Locale;

/**
 * Formats playback times.
 */
final class TimeFormatter {
  private TimeFormatter() {
  }

  /**
   * Formats a time as m:ss, or h:mm:ss from one hour on.
   * @param ms the time in milliseconds; a negative time counts as 0
   * @return e.g. "0:00", "3:07" or "1:02:03"
   */
  static String format(int ms) {
    // Integer division truncates, so 999 ms shows as "0:00". For example, 3723000 ms gives 3723 s,
    // which is 1 h, 2 min and 3 s.
    int seconds = Math.max(ms, 0) / 1000;
    int hours = seconds / 3600;
    int minutes = (seconds / 60) % 60;
    if (hours > 0) {
      // Locale.US keeps ASCII digits whatever the device locale is.
      return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
    }
    return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
  }
}
