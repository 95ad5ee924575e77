package com.ixlatro.androidSDK.utility;

import android.util.Log;

/**
 * The SDK's log, written while the debug level set through Util allows it.
 */
public final class Logger {

  private static final String TAG = "IxlaTroSDK";

  private Logger() {
  }

  public static void i(String message) {
    // With OFF, the default level, every message is dropped.
    if (Util.getDebugLevel() >= Util.LogLevel.INFO.intValue()) {
      Log.i(TAG, message);
    }
  }
}
