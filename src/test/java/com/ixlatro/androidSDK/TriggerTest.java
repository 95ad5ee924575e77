/*
 * Robolectric tests that fire trigger events through the SDK against a scripted fake service, then
 * check when a survey dialog appears and which requests go out. Each test signs in, scripts a
 * reply for a method and path, fires the event and settles pending work before it asserts on the
 * latest dialog, the window manager's views or the recorded requests. Delays are checked by
 * advancing the clock by the survey's trigger delay.
 */
package com.ixlatro.androidSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManagerImpl;

import com.ixlatro.androidSDK.common.CompositionRoot;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.HashMap;
import java.util.List;

public class TriggerTest extends SdkTestBase {

  /**
   * One free-text question, reused as the only question of every survey reply here; its heading
   * reads back as "Question 1".
   */
  private static final String TEXT_QUESTION = question(1, "input_feedback", "");

  @Test
  public void activeTriggerShowsItsSurveyAfterTheTriggerDelay() throws Exception {
    signIn("'t'");
    service.reply("GET survey/user/t", 200, survey(",'trigger_delay':2000", TEXT_QUESTION));
    sdk.triggerEvent("t");
    settle();
    // With a 2000 ms trigger delay, settling alone leaves no dialog yet.
    assertNull(ShadowDialog.getLatestDialog());

    // Advancing exactly the delay shows the dialog and sends the shown report carrying survey id
    // s1.
    advance(2000);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals("Question 1", text(dialog, R.id.tvHeading));
    assertEquals("s1", service.last("POST survey/user/shown").body.getString("survey_id"));
  }

  @Test
  public void introCardOpensThroughThePromptBar() throws Exception {
    signIn("'t'");
    service.reply("GET survey/user/t", 200, survey(",'intro_card_title':'Got a minute?','intro_card_cta':'Go'",
      TEXT_QUESTION));
    sdk.triggerEvent("t");
    settle();
    assertNull(ShadowDialog.getLatestDialog());

    // Intro card fields make the survey open as a bar added through the window manager, not a
    // dialog; the last added view is taken as that bar.
    ShadowWindowManagerImpl windows = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
    List<View> views = windows.getViews();
    View bar = views.get(views.size() - 1);
    assertEquals("Got a minute?", ((android.widget.TextView) bar.findViewById(R.id.tvIntroText)).getText().toString());
    // Clicking the intro's parent view is what opens the question dialog.
    bar.findViewById(R.id.rvParentIntro).performClick();
    settle();
    assertEquals("Question 1", text(ShadowDialog.getLatestDialog(), R.id.tvHeading));
  }

  @Test
  public void pendingSurveyBlocksBothTriggerVariants() throws Exception {
    signIn("'t'");
    service.reply("GET survey/user/t", 200, survey("", TEXT_QUESTION));
    // "f" as read back from the stored file: an equal text, not the String the SDK wrote.
    new CompositionRoot(activity).saveCanShowSurvey(new String("f"));
    sdk.triggerEvent("t");
    sdk.triggerEventWithActivity(activity, "t");
    settle();
    // Neither trigger variant fetches the survey while the stored flag equals "f".
    assertNull(service.last("GET survey/user/t"));
  }

  @Test
  public void propertyMatchCountsAsActiveAndUnknownTriggerIsRegistered() throws Exception {
    signIn("'t'");
    service.reply("GET survey/user/paid", 200, "null");
    HashMap<String, Object> properties = new HashMap<>();
    properties.put("plan", "free");
    // With plan "free", no survey is fetched; instead "paid" is posted as a trigger and the
    // trigger list is fetched a second time.
    sdk.triggerEvent("paid", properties);
    settle();
    assertNull(service.last("GET survey/user/paid"));
    assertEquals("paid", service.last("POST user/triggers").body.getString("trigger"));
    assertEquals(2, service.received("GET user/triggers").size());

    // Changing plan to "pro" fetches the survey, with the properties passed as JSON in the query.
    properties.put("plan", "pro");
    sdk.triggerEvent("paid", properties);
    settle();
    assertTrue(service.last("GET survey/user/paid").query.contains("properties={\"plan\":\"pro\"}"));
  }
}
