package com.ixlatro.androidSDK.utility;

import android.content.Context;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Small helpers: toasts, the stored date format and the log level.
 */
public final class Util {

  private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

  /**
   * OFF until setDebugLevel is called.
   */
  private static int debugLevel = LogLevel.OFF.intValue();

  private Util() {
  }

  public static void showToast(Context context, String message) {
    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
  }

  public static String getCurrentDate() {
    // Locale.US keeps the digits ASCII, so the text parses back the same on any device locale.
    return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
  }

  /**
   * Whole hours from the given date, as getCurrentDate writes it, to now; negative for a date
   * ahead of now.
   */
  public static long findDifference(String date) throws ParseException {
    Date then = new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date);
    // Both directions use the device's current time zone and truncate toward zero: 90 minutes ago
    // gives 1, and 30 minutes ahead gives 0.
    return TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis() - then.getTime());
  }

  public static void setDebugLevel(int level) {
    debugLevel = level;
  }

  static int getDebugLevel() {
    return debugLevel;
  }

  public enum LogLevel {
    OFF(0),
    INFO(1);

    private final int value;

    LogLevel(int value) {
      this.value = value;
    }

    public int intValue() {
      return value;
    }
  }
}
