package com.ixlatro.androidSDK;

import android.app.Application;

/**
 * An Application for apps that have none of their own: it registers the SDK's activity lifecycle
 * callback before any activity is created.
 */
public class SdkApplication extends Application {

  @Override
  public void onCreate() {
    // register ignores a repeat call, so a subclass that registers too adds no second listener.
    ActivityLifecycleCallback.register(this);
    super.onCreate();
  }
}
