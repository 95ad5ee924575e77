package com.ixlatro.sample;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ixlatro.androidSDK.R;
import com.ixlatro.androidSDK.SdkApplication;
import com.ixlatro.androidSDK.common.CompositionRoot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Runs SampleActivity under SdkApplication with Robolectric playing the device, against the
 * service that the system property ixlatro.api.url names, and prints what the survey dialog shows.
 * Not part of the tests: src/sample/run.sh starts it with the stand-in service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkApplication.class)
public class SampleRun {

  @Test
  public void run() throws Exception {
    // The activity is built under SdkApplication, so the SDK is in place before the activity's
    // lifecycle calls arrive.
    SampleActivity activity = Robolectric.buildActivity(SampleActivity.class).setup().get();
    // As a device would: the SDK's worker and the main thread run on, for up to 10 s of app time.
    for (int i = 0; i < 100 && !isShowing(ShadowDialog.getLatestDialog()); i++) {
      // This waits until an empty task on the SDK's executor has run, which gives work queued
      // there before it a turn.
      new CompositionRoot(activity).getExecutorService().submit(() -> { }).get();
      // Each pass moves the main looper on by 100 ms, so 100 passes cover at most 10 s.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue("no survey dialog opened", isShowing(dialog));
    // The dialog's context is a wrapper, and its base context is the activity that shows the
    // dialog. The cast throws if the context is not a wrapper.
    Context owner = ((ContextWrapper) dialog.getContext()).getBaseContext();
    System.out.println("Survey dialog on " + owner.getClass().getSimpleName()
      + ": \"" + ((TextView) dialog.findViewById(R.id.tvHeading)).getText() + "\" (" + kind(dialog) + ")");
  }

  private static boolean isShowing(Dialog dialog) {
    return dialog != null && dialog.isShowing();
  }

  /** The kind of question, from the views the dialog shows. */
  private static String kind(Dialog dialog) {
    if (shown(dialog, R.id.layoutRatingTen)) {
      return "nps_feedback: 0-10 buttons";
    } else if (shown(dialog, R.id.layoutRatingFive)) {
      return "scale_feedback: 1-5 buttons";
    } else if (shown(dialog, R.id.ratingBar)) {
      return "star_feedback: stars";
    } else if (shown(dialog, R.id.ivEmoji1)) {
      return "emoji_feedback: five faces";
    } else if (shown(dialog, R.id.rvOptions)) {
      return "select question: option list";
    } else if (shown(dialog, R.id.etReason)) {
      return "input_feedback or data_collection: text box";
    }
    return "intro_prompt: button";
  }

  /**
   * A view the layout lacks counts as not shown.
   */
  private static boolean shown(Dialog dialog, int id) {
    View view = dialog.findViewById(id);
    return view != null && view.getVisibility() == View.VISIBLE;
  }
}
