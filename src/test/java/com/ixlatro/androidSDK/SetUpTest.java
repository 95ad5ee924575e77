/*
 * Checks that, under TestApplication, activity and fragment lifecycle events reach an
 * SdkManagerImpl. RecordingSdkManager logs each callback name before delegating to the real
 * handler. The test then runs one activity through setup, a fragment commit and pause, and expects
 * the four calls in that order.
 */
package com.ixlatro.androidSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixlatro.androidSDK.common.SdkManagerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class SetUpTest {

  /** Records the lifecycle calls that reach the SDK, then lets SdkManagerImpl handle them. */
  static class RecordingSdkManager extends SdkManagerImpl {
    final List<String> calls = new ArrayList<>();

    RecordingSdkManager() {
      // Built on the Application context. The test expects the constructor, with no access ID in
      // the manifest, to raise the toast asserted below.
      super(RuntimeEnvironment.getApplication());
    }

    @Override
    public void onActivityCreated(AppCompatActivity activity) {
      calls.add("created");
      super.onActivityCreated(activity);
    }

    @Override
    public void onActivityStarted(AppCompatActivity activity) {
      calls.add("started");
      super.onActivityStarted(activity);
    }

    @Override
    public void onActivityPaused(AppCompatActivity activity) {
      calls.add("paused");
      super.onActivityPaused(activity);
    }

    @Override
    public void onFragmentResumed(FragmentManager fm, Fragment f) {
      calls.add("fragment resumed");
      super.onFragmentResumed(fm, f);
    }
  }

  @Test
  public void activityUnderSdkApplicationReachesTheSdk() {
    // The flag must already be set when the test starts, before any SDK object exists.
    assertTrue(ActivityLifecycleCallback.registered);
    RecordingSdkManager sdk = new RecordingSdkManager();
    assertEquals("Access ID Tag missing from Manifest", ShadowToast.getTextOfLatestToast());

    ActivityController<SdkTestBase.AppActivity> controller = Robolectric.buildActivity(SdkTestBase.AppActivity.class).setup();
    // commitNow adds the fragment synchronously, so its resume reaches the SDK before the pause
    // below.
    controller.get().getSupportFragmentManager().beginTransaction().add(new Fragment(), "screen").commitNow();
    controller.pause();

    // onActivityResumed is not overridden here, so it does not appear between started and the
    // fragment's resume.
    assertEquals(Arrays.asList("created", "started", "fragment resumed", "paused"), sdk.calls);
  }
}
