/*
 * Forwards five of the Application's activity lifecycle events (created, started, resumed, paused
 * and destroyed) to one static ActivityCallbacks listener, and only for activities that are
 * AppCompatActivity; stopped and save-instance-state events are dropped. initActivityLifecycle
 * sets or replaces the listener at any time, while register hooks into the Application at most
 * once per process through the registered flag. The listener is read on every event, so events
 * that arrive while it is null are ignored rather than queued.
 */
package com.ixlatro.androidSDK;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hands the Application's activity lifecycle events of each AppCompatActivity to the current
 * {@link ActivityCallbacks}.
 */
public final class ActivityLifecycleCallback {

  /**
   * Becomes true only after registerActivityLifecycleCallbacks has returned, so any later register
   * call does nothing.
   */
  public static boolean registered = false;

  private static ActivityCallbacks activityCallbacks;

  private ActivityLifecycleCallback() {
  }

  /**
   * Replaces any earlier listener; passing null stops forwarding but leaves the Application
   * callback registered.
   */
  public static void initActivityLifecycle(ActivityCallbacks callbacks) {
    activityCallbacks = callbacks;
  }

  /**
   * Registers the callback on the Application once; call it before super.onCreate() in a custom
   * Application class.
   */
  public static synchronized void register(Application application) {
    // A null application, or a second call, returns at once, so no event is ever delivered twice.
    if (application == null || registered) {
      return;
    }
    application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
      @Override
      public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Plain Activity instances are skipped because the listener's methods take an
        // AppCompatActivity.
        if (activityCallbacks != null && activity instanceof AppCompatActivity) {
          activityCallbacks.onActivityCreated((AppCompatActivity) activity);
        }
      }

      @Override
      public void onActivityStarted(Activity activity) {
        if (activityCallbacks != null && activity instanceof AppCompatActivity) {
          activityCallbacks.onActivityStarted((AppCompatActivity) activity);
        }
      }

      @Override
      public void onActivityResumed(Activity activity) {
        if (activityCallbacks != null && activity instanceof AppCompatActivity) {
          activityCallbacks.onActivityResumed((AppCompatActivity) activity);
        }
      }

      @Override
      public void onActivityPaused(Activity activity) {
        if (activityCallbacks != null && activity instanceof AppCompatActivity) {
          activityCallbacks.onActivityPaused((AppCompatActivity) activity);
        }
      }

      @Override
      public void onActivityStopped(Activity activity) {
      }

      @Override
      public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
      }

      @Override
      public void onActivityDestroyed(Activity activity) {
        if (activityCallbacks != null && activity instanceof AppCompatActivity) {
          // The framework's onActivityDestroyed maps to the listener's onActivityDestroy.
          activityCallbacks.onActivityDestroy((AppCompatActivity) activity);
        }
      }
    });
    // Set inside the synchronized method, so two concurrent callers cannot both register.
    registered = true;
  }

  public interface ActivityCallbacks {

    void onActivityCreated(AppCompatActivity activity);

    void onActivityStarted(AppCompatActivity activity);

    void onActivityResumed(AppCompatActivity activity);

    void onActivityPaused(AppCompatActivity activity);

    void onActivityDestroy(AppCompatActivity activity);
  }
}
