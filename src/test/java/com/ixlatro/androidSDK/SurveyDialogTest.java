/*
 * Drives the survey dialog end to end. trigger signs in, fetches the survey from FakeService and
 * shows it. Each test then answers through the dialog's views and checks the POST survey/user/
 * body recorded for that answer. The cases cover text, data-collection, rating and select
 * questions, themed option fills, and row state under RecyclerView recycling. They also cover
 * mandatory and text-needing options, the thanks card with its completion and dismiss requests,
 * and the close button.
 */
package com.ixlatro.androidSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixlatro.androidSDK.webView.WebViewActivity;

import org.json.JSONArray;
import org.junit.Test;

import java.util.Set;

public class SurveyDialogTest extends SdkTestBase {

  /**
   * null while no answer has been posted, so a missing POST surfaces as a NullPointerException on
   * .body.
   */
  private FakeService.Request lastAnswer() {
    return service.last("POST survey/user/");
  }

  @Test
  public void textAndDataCollectionQuestionsPostTheirInput() throws Exception {
    Dialog dialog = trigger(survey("",
      question(1, "intro_prompt", ",'cta_link':'https://example.com/more'"),
      question(2, "input_feedback", ""),
      question(3, "data_collection", ",'validation':{'field_type':'email'}")));

    // The intro button shows cta_text. Pressing it opens cta_link in WebViewActivity and also
    // posts an intro_prompt answer.
    assertEquals("Next", text(dialog, R.id.btnSubmitFeedback));
    click(dialog, R.id.btnSubmitFeedback);
    // getNextStartedActivity returns the Intent the dialog started, so the URL extra can be
    // checked without running the WebView.
    Intent page = shadowOf(activity).getNextStartedActivity();
    assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
    assertEquals("https://example.com/more", page.getStringExtra("url"));
    assertEquals("intro_prompt", lastAnswer().body.getString("question_type"));

    assertEquals("Question 2", text(dialog, R.id.tvHeading));
    type(dialog, R.id.etReason, "Great app");
    click(dialog, R.id.btnSubmitFeedback);
    assertEquals("Great app", lastAnswer().body.getString("survey_input"));
    assertEquals("q2", lastAnswer().body.getString("question_id"));

    // The invalid email shows the error and posts nothing; the final count of three confirms it.
    type(dialog, R.id.etReason, "not-an-email");
    click(dialog, R.id.btnSubmitFeedback);
    assertEquals("Please enter a valid Email Id", text(dialog, R.id.tvError));
    type(dialog, R.id.etReason, "asha@example.com");
    click(dialog, R.id.btnSubmitFeedback);
    assertEquals("data_collection", lastAnswer().body.getString("question_type"));
    assertEquals("asha@example.com", lastAnswer().body.getString("survey_input"));
    assertEquals(3, service.received("POST survey/user/").size());
  }

  @Test
  public void ratingQuestionsPostTheirScaleValue() throws Exception {
    Dialog dialog = trigger(survey("",
      question(1, "nps_feedback", ",'properties':{'labels':{'left':'Unlikely','right':'Likely'}}"),
      question(2, "scale_feedback", ""),
      question(3, "star_feedback", ""),
      question(4, "emoji_feedback", "")));

    // #222222 is the theme's text_color.
    assertEquals(Color.parseColor("#222222"), ((TextView) dialog.findViewById(R.id.tvHeading)).getCurrentTextColor());
    assertEquals("Likely", text(dialog, R.id.tvLabel2));
    assertEquals(View.GONE, dialog.findViewById(R.id.layoutRatingFive).getVisibility());
    // The tap is not followed by settle. That way tvRating8 can be checked for fill #FFFFFF before
    // the next question replaces the view.
    dialog.findViewById(R.id.tvRating9).performClick();
    assertEquals(Color.parseColor("#FFFFFF"), fill(dialog.findViewById(R.id.tvRating8)));
    settle();
    assertEquals("9 nps_feedback", lastAnswer().body.getString("scale_value") + " " + lastAnswer().body.getString("question_type"));

    // The progress bar reads 25 with four questions while the second one is shown.
    assertEquals(25, ((ProgressBar) dialog.findViewById(R.id.progressBar)).getProgress());
    assertEquals(View.GONE, dialog.findViewById(R.id.layoutRatingTen).getVisibility());
    click(dialog, R.id.tvRate4);
    assertEquals("4 scale_feedback", lastAnswer().body.getString("scale_value") + " " + lastAnswer().body.getString("question_type"));

    ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(5);
    // Setting the rating submits only after a delay, so the 500 ms advance is needed before the
    // POST is there.
    advance(500);
    assertEquals("5 star_feedback", lastAnswer().body.getString("scale_value") + " " + lastAnswer().body.getString("question_type"));

    click(dialog, R.id.ivEmoji2);
    advance(500);
    // The fourth and last answer is followed by the thanks card.
    assertEquals("2 emoji_feedback", lastAnswer().body.getString("scale_value") + " " + lastAnswer().body.getString("question_type"));
    assertEquals("Thanks!", text(dialog, R.id.tvHeading));
  }

  @Test
  public void singleSelectPostsTheCheckedOption() throws Exception {
    Dialog dialog = trigger(survey("",
      question(1, "single_select_feedback", "," + OPTIONS),
      question(2, "input_feedback", "")));

    assertEquals(View.GONE, dialog.findViewById(R.id.btnSubmitAnswer).getVisibility());
    option(dialog, 2).findViewById(R.id.cbOption).performClick();
    assertEquals(View.VISIBLE, dialog.findViewById(R.id.btnSubmitAnswer).getVisibility());
    click(dialog, R.id.btnSubmitAnswer);

    JSONArray responses = new JSONArray(lastAnswer().body.getString("responses"));
    assertEquals(1, responses.length());
    assertEquals("C o3", responses.getJSONObject(0).getString("option_text") + " " + responses.getJSONObject(0).getString("_id"));
    assertEquals("Question 2", text(dialog, R.id.tvHeading));
  }

  @Test
  public void singleSelectRowsKeepTheirOwnLookWhenScrolled() throws Exception {
    StringBuilder options = new StringBuilder();
    // Thirty options make the list much taller than the 300 px viewport, so scrolling recycles
    // rows.
    for (int i = 0; i < 30; i++) {
      options.append(i == 0 ? "" : ",").append("{'_id':'o").append(i).append("','option_text':'Option ").append(i)
        .append("','order':").append(i).append(",'has_text_input':'false'}");
    }
    Dialog dialog = open(survey("", question(1, "single_select_feedback", ",'properties':{'options':[" + options + "]}"),
      question(2, "input_feedback", "")));
    RecyclerView list = dialog.findViewById(R.id.rvOptions);
    // An exact 1000x300 measure keeps only the first few rows attached.
    list.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
    list.layout(0, 0, 1000, 300);
    list.getChildAt(1).findViewById(R.id.cbOption).performClick();
    // Colours are in AARRGGBB form. The unselected row is option_bg_color #F5F5F5 at alpha CC, and
    // the selected row is #624DC2 at alpha 1A.
    assertEquals(Color.parseColor("#CCF5F5F5"), fill(list.getChildAt(0).findViewById(R.id.cbOption)));
    assertEquals(Color.parseColor("#1A624DC2"), fill(list.getChildAt(1).findViewById(R.id.cbOption)));

    // After 40 steps of 60 px (2400 px down), the checked row's holder has been reused, and none
    // of the rows now shown may appear checked.
    for (int step = 0; step < 40; step++) {
      list.scrollBy(0, 60);
    }
    for (int i = 0; i < list.getChildCount(); i++) {
      assertFalse(((CheckBox) list.getChildAt(i).findViewById(R.id.cbOption)).isChecked());
    }
    for (int step = 0; step < 40; step++) {
      list.scrollBy(0, -60);
    }
    // Scrolling the same 2400 px back returns to the top, where the second row must be checked
    // again. Submitting then sends Option 1.
    assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.cbOption)).isChecked());
    click(dialog, R.id.btnSubmitAnswer);
    assertEquals("Option 1", new JSONArray(lastAnswer().body.getString("responses")).getJSONObject(0).getString("option_text"));
  }

  /** The fill colour of a view's themed background. */
  private static int fill(View view) {
    LayerDrawable layer = (LayerDrawable) view.getBackground();
    return ((GradientDrawable) layer.findDrawableByLayerId(R.id.gradientDrawble)).getColor().getDefaultColor();
  }

  @Test
  public void multiSelectNeedsAnAnswerAndTheOtherText() throws Exception {
    Dialog dialog = trigger(survey("",
      question(1, "multi_select_feedback", ",'is_mandatory':true," + OPTIONS),
      question(2, "multi_select_feedback", ",'is_mandatory':true," + OPTIONS)));

    // Submitting the mandatory question with nothing checked shows tvError.
    click(dialog, R.id.btnSubmitAnswer);
    assertEquals(View.VISIBLE, dialog.findViewById(R.id.tvError).getVisibility());
    option(dialog, 0).findViewById(R.id.cbOption).performClick();
    View other = option(dialog, 1);
    other.findViewById(R.id.cbOption).performClick();
    // Checking B reveals its text box. Submitting with that box empty posts nothing.
    assertEquals(View.VISIBLE, other.findViewById(R.id.etReason).getVisibility());
    click(dialog, R.id.btnSubmitAnswer);
    assertTrue(service.received("POST survey/user/").isEmpty());

    ((TextView) other.findViewById(R.id.etReason)).setText(" too slow ");
    // The input " too slow " is posted trimmed as survey_input. responses lists A, then B with
    // has_text_input true.
    click(dialog, R.id.btnSubmitAnswer);
    JSONArray responses = new JSONArray(lastAnswer().body.getString("responses"));
    assertEquals("A", responses.getJSONObject(0).getString("option_text"));
    assertTrue(responses.getJSONObject(1).getBoolean("has_text_input"));
    assertEquals("too slow", lastAnswer().body.getString("survey_input"));
    assertEquals("Question 2", text(dialog, R.id.tvHeading));

    // The next mandatory multi-select shows no error until its own Next is pressed.
    Thread.sleep(600);
    settle();
    assertEquals(View.GONE, dialog.findViewById(R.id.tvError).getVisibility());
    click(dialog, R.id.btnSubmitAnswer);
    assertEquals(View.VISIBLE, dialog.findViewById(R.id.tvError).getVisibility());
    option(dialog, 0).findViewById(R.id.cbOption).performClick();
    click(dialog, R.id.btnSubmitAnswer);
    assertEquals("q2", lastAnswer().body.getString("question_id"));
  }

  @Test
  public void lastAnswerShowsThanksAndCompletesTheSurvey() throws Exception {
    Dialog dialog = trigger(survey("", question(1, "input_feedback", "")));
    type(dialog, R.id.etReason, "fine");
    click(dialog, R.id.btnSubmitFeedback);

    // Title and description come from the thanks card fields set in survey().
    assertEquals("Thanks! See you", text(dialog, R.id.tvHeading) + " " + text(dialog, R.id.tvSubHeading));
    // Completion goes to the service with the group id, and to the listener with the survey, group
    // and event name.
    assertEquals("g1", service.last("POST survey/user/mark-complete").body.getString("group_id"));
    assertEquals("{survey_id=s1, group_id=g1, event_name=t}", completed.get(0).toString());
    // After 3000 ms the thanks card is expected to dismiss itself, posting survey/user/dismiss.
    advance(3000);
    assertEquals("s1", service.last("POST survey/user/dismiss").body.getString("survey_id"));
    assertFalse(dialog.isShowing());
  }

  @Test
  public void closeButtonDismissesTheSurvey() throws Exception {
    // Snapshot of the threads alive before the survey, so that only the Timer threads it started
    // are checked.
    Set<Thread> before = Thread.getAllStackTraces().keySet();
    Dialog dialog = trigger(survey("", question(1, "multi_select_feedback", ",'is_mandatory':true," + OPTIONS)));
    click(dialog, R.id.ivClose);
    assertEquals("g1", service.last("POST survey/user/dismiss").body.getString("group_id"));
    assertFalse(dialog.isShowing());
    assertTrue(completed.isEmpty());
    // The mandatory question's error timer ends with the dialog.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      // Each new Timer- thread must end within 2 s of the close.
      if (thread.getName().startsWith("Timer-") && !before.contains(thread)) {
        thread.join(2000);
        assertFalse(thread.isAlive());
      }
    }
  }
}
