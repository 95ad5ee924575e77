/*
 * Shared Robolectric fixture for SDK tests. startApp starts the FakeService before building
 * HostActivity, so the service URL property is already set when the SDK object is created. stopApp
 * dismisses any survey dialog and stops the server. Surveys reach the dialog by one of two paths:
 * trigger goes over the network through signIn, while open parses a survey and hands it straight
 * to SurveyFormDialog.show. After every UI step, settle drains the SDK worker and the main looper
 * before any assertion runs.
 */
package com.ixlatro.androidSDK;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.ixlatro.androidSDK.common.CompositionRoot;
import com.ixlatro.androidSDK.common.SdkManagerImpl;
import com.ixlatro.androidSDK.networking.models.survey.GetSurveyQuestions;
import com.ixlatro.androidSDK.viewCrawler.surveyForms.SurveyFormDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * An app under TestApplication with one AppCompatActivity and an SdkManagerImpl on it, talking to
 * a FakeService. JSON in the helpers may use single quotes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public abstract class SdkTestBase {

  /**
   * The AppCompat theme is set before super.onCreate, as AppCompatActivity requires.
   */
  public static class AppActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
      setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
      super.onCreate(savedInstanceState);
    }
  }

  /** An app's activity that creates the SDK in onCreate. */
  public static class HostActivity extends AppActivity {
    /**
     * Package-private so that startApp can take the manager this activity built.
     */
    SdkManagerImpl sdk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      sdk = new SdkManagerImpl(this);
    }
  }

  /**
   * SurveyDialogTest compares these colours with the heading text colour and the fills of the
   * option rows.
   */
  static final String THEME = "{'bg_color':'#FFFFFF','text_color':'#222222','highlight_color':'#624DC2',"
    + "'cta_text_color':'#FFFFFF','option_bg_color':'#F5F5F5','border_color':'#DDDDDD','selected_text_color':'#111111',"
    + "'selected_border_color':'#624DC2','selected_option_bg_color':'#624DC2','selected_radio_button_color':'#624DC2',"
    + "'radio_button_color':'#888888','range_border_color':'#DDDDDD','range_bg_color':'#FFFFFF',"
    + "'selected_range_higlight_color':'#624DC2','input_border_color':'#CCCCCC','input_bg_color':'#FAFAFA',"
    + "'secondary_text_color':'#666666','intro':{'bg_color':'#222222','cta_text_color':'#FFFFFF',"
    + "'cta_bg_color':'#624DC2','text_color':'#FFFFFF'}}";

  /** Options A, B (which asks for text) and C of a select question. */
  static final String OPTIONS = "'properties':{'options':["
    + "{'_id':'o1','option_text':'A','order':1,'has_text_input':'false'},"
    + "{'_id':'o2','option_text':'B','order':2,'has_text_input':'true'},"
    + "{'_id':'o3','option_text':'C','order':3,'has_text_input':'false'}]}";

  /**
   * Created with the test object, but it listens only after startApp calls start.
   */
  protected final FakeService service = new FakeService();
  protected HostActivity activity;
  protected SdkManagerImpl sdk;
  /** What OnSurveyCompletionListener was told. */
  protected final List<HashMap<String, String>> completed = new ArrayList<>();

  @Before
  public void startApp() throws Exception {
    service.start();
    activity = Robolectric.buildActivity(HostActivity.class).setup().get();
    sdk = activity.sdk;
  }

  @After
  public void stopApp() {
    SurveyFormDialog.dismissDialog(activity);
    service.stop();
  }

  /** Runs the SDK's background work and the main looper until both are idle. */
  protected void settle() {
    // Waiting on an empty task lets the work queued ahead of it finish. idle() then runs what that
    // work posted to the main thread.
    ExecutorService worker = new CompositionRoot(activity).getExecutorService();
    try {
      // Eight rounds cover back-and-forth chains, such as a reply that opens a dialog which then
      // queues more background work. A longer chain is left unfinished.
      for (int i = 0; i < 8; i++) {
        worker.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
      }
    } catch (Exception e) {
      // Turns interruption or a failed task into a test failure, so helpers need no throws clause.
      throw new AssertionError(e);
    }
  }

  /**
   * idleFor runs main-thread tasks due within millis, so advance(500) runs a post delayed by 500
   * ms. settle then drains whatever those tasks started.
   */
  protected void advance(int millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    settle();
  }

  /** initializeIxlaTroSDK and createUser against a service whose active triggers are given. */
  protected void signIn(String activeTriggers) {
    // Replies are registered before the calls that fetch them.
    service.reply("POST user", 200, "{'auth_token':'tok1'}");
    // The same list fills triggers and all_triggers. For example, signIn("'t'") answers with
    // 'triggers':['t'],'all_triggers':['t'].
    service.reply("GET user/triggers", 200, "{'triggers':[" + activeTriggers + "],'all_triggers':["
      + activeTriggers + "],'trigger_with_events':[{'trigger':'paid','properties':{'plan':'pro'}}]}");
    sdk.initializeIxlaTroSDK(activity, "access-1", true);
    sdk.createUser("user-1");
    settle();
  }

  /**
   * settings is spliced right after survey_theme, so it must be empty or start with a comma. The
   * questions are joined with commas into the questions array.
   */
  static String survey(String settings, String... questions) {
    return "{'survey':{'survey_id':'s1','group_id':'g1','is_dismissible':true,'show_thanks_card':true,"
      + "'thanks_card_title':'Thanks!','thanks_card_desc':'See you','placeholder':'Type here',"
      + "'show_blitz_logo':true,'survey_theme':" + THEME + settings + "},'questions':["
      + String.join(",", questions) + "]}";
  }

  /**
   * extra must also be empty or start with a comma. order sets the id qN, question_order and the
   * heading "Question N".
   */
  static String question(int order, String type, String extra) {
    return "{'question_id':'q" + order + "','question_type':'" + type + "','question_order':" + order
      + ",'question_text':'Question " + order + "','placeholder':'','cta_text':'Next'" + extra + "}";
  }

  /** Signs in, has the service answer trigger "t" with this survey, and triggers it. */
  protected Dialog trigger(String survey) {
    signIn("'t'");
    // The survey reply is keyed on the event name t. Every answer POST gets valid_response true.
    service.reply("GET survey/user/t", 200, survey);
    service.reply("POST survey/user/", 200, "{'valid_response':true}");
    // completed::add collects each completion map the listener receives.
    sdk.triggerEvent("t", new HashMap<>(), completed::add);
    settle();
    return ShadowDialog.getLatestDialog();
  }

  /** Shows the survey the way the SDK does once a reply is in, for a signed-in user. */
  protected Dialog open(String survey) {
    // Saves the token a sign-in would have produced, because this path never calls createUser.
    new CompositionRoot(activity).saveAuthToken("tok1");
    service.reply("POST survey/user/", 200, "{'valid_response':true}");
    // Uses the same quote swap as FakeService, and wraps the survey under data so Gson fills
    // GetSurveyQuestions the same way it would from a reply body.
    GetSurveyQuestions questions = new Gson().fromJson(("{'data':" + survey + "}").replace('\'', '"'),
      GetSurveyQuestions.class);
    SurveyFormDialog.show(activity, "t", questions, false, null);
    settle();
    // getLatestDialog is the newest dialog Robolectric has seen, which may be one from an earlier
    // open in the same test.
    return ShadowDialog.getLatestDialog();
  }

  static String text(Dialog dialog, int id) {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  protected void click(Dialog dialog, int id) {
    dialog.findViewById(id).performClick();
    settle();
  }

  static void type(Dialog dialog, int id, String text) {
    ((EditText) dialog.findViewById(id)).setText(text);
  }

  /** The option row at this position of the dialog's list. */
  static View option(Dialog dialog, int position) {
    RecyclerView list = dialog.findViewById(R.id.rvOptions);
    // Nothing lays the list out on its own. Without this measure and layout the rows are never
    // bound, findViewHolderForAdapterPosition returns null, and .itemView throws.
    list.measure(0, 0);
    list.layout(0, 0, 1000, 2000);
    return list.findViewHolderForAdapterPosition(position).itemView;
  }
}
