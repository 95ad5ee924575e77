/*
 * Connects the app to the feedback service: it listens to activity and fragment lifecycle events,
 * keeps the current activity and a foreground flag, and turns SDK calls into HTTP requests made
 * through the endpoints of a CompositionRoot that is built on first use. Initialisation saves the
 * access ID on the executor. createUser waits for that task and then obtains an auth token; most
 * other calls return silently while no token is stored. Trigger lists fetched from the server are
 * kept in IxlaTroSDK. A trigger event checks the trigger against them and then either requests the
 * survey and shows it as a dialog or behind an intro prompt bar, or registers the trigger with the
 * server. Public survey methods report that a survey was shown, submitted, dismissed or completed
 * for a survey and group.
 */
package com.ixlatro.androidSDK.common;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixlatro.androidSDK.ActivityLifecycleCallback;
import com.ixlatro.androidSDK.IxlaTroSDK;
import com.ixlatro.androidSDK.R;
import com.ixlatro.androidSDK.SdkInitialisationSuccessCallback;
import com.ixlatro.androidSDK.SdkManager;
import com.ixlatro.androidSDK.networking.ApiResponse;
import com.ixlatro.androidSDK.networking.EndpointCallback;
import com.ixlatro.androidSDK.networking.Endpoints;
import com.ixlatro.androidSDK.networking.models.survey.GetSurveyQuestions;
import com.ixlatro.androidSDK.networking.models.survey.IntroTheme;
import com.ixlatro.androidSDK.networking.models.survey.submitSurvey.SubmitResponse;
import com.ixlatro.androidSDK.utility.DeviceInfo;
import com.ixlatro.androidSDK.utility.Logger;
import com.ixlatro.androidSDK.utility.Util;
import com.ixlatro.androidSDK.viewCrawler.surveyForms.SurveyFormDialog;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the activity callback handed to ActivityLifecycleCallback and as a fragment lifecycle
 * callback, which is attached to the support fragment manager of each created activity.
 */
public class SdkManagerImpl extends FragmentManager.FragmentLifecycleCallbacks implements SdkManager, ActivityLifecycleCallback.ActivityCallbacks {

  /**
   * Builds DeviceInfo and the CompositionRoot and shows toasts; its application context is used
   * when registering for lifecycle callbacks.
   */
  private final Context context;
  /**
   * Stays null until getCompositionRoot first runs, so reads should go through that getter.
   */
  private CompositionRoot compositionRoot;
  /**
   * Set when a different fragment stops while no survey dialog is showing, reset by each trigger
   * call, and passed to SurveyFormDialog.show.
   */
  private boolean isDismissCalledInBetween = false;
  /**
   * Static, so every instance shares it; set true when an activity starts and false when one
   * pauses.
   */
  private static boolean appForeground;
  /**
   * Simple class name of the fragment that last resumed, or empty until a fragment with a
   * non-empty name resumes.
   */
  private String fragmentTag = "";
  /**
   * Future of the access ID save queued by initializeIxlaTroSDK; null until that method runs.
   */
  private Future initializationTask;
  /**
   * Supplies the request headers for every call and the body for user creation.
   */
  private final DeviceInfo deviceInfo;
  /**
   * Static; holds the activity that was last created or started, which hosts the intro prompt and
   * the survey dialogs.
   */
  private static AppCompatActivity mActivity;

  public SdkManagerImpl(Context context) {
    this.context = context;
    this.deviceInfo = new DeviceInfo(context);
    // Registering here means that constructing the manager is enough to start receiving activity
    // events.
    validationApplicationLifecycleCallback(context);
  }

  /**
   * Shows a toast saying either that the Application class cannot be determined or, if it can,
   * whether the access ID is missing; any exception, including one thrown by the access ID lookup,
   * is swallowed.
   */
  private void checkApplicationClass(Context context) {
    try {
      String className = context.getApplicationInfo().className;
      if (className == null || className.isEmpty()) {
        String log = "Unable to determine Application Class";
        Util.showToast(context, log);
        Logger.i(log);
      } else {
        // An empty access ID takes priority over the class name, so that message replaces the
        // class report.
        String log = getCompositionRoot().getAccessID().isEmpty() ? "Access ID Tag missing from Manifest" :
          "Application Class is " + className;
        Util.showToast(context, log);
      }
    } catch (Exception e) {
    }
  }

  /**
   * Registers an unknown trigger with the service for the current platform; on success it fetches
   * the trigger lists again so that the new trigger is included.
   */
  private void createTrigger(String trigger) {
    try {
      if (getCompositionRoot().getAuthToken().isEmpty()) {
        return;
      }

      // A trigger that is already in the full list is not posted again, even when it is not
      // active.
      if (IxlaTroSDK.getAllTriggersList() != null && !IxlaTroSDK.getAllTriggersList().isEmpty()
        && IxlaTroSDK.getAllTriggersList().contains(trigger)) {
        return;
      }

      // Reads the field directly; the getCompositionRoot call above has already built it, so it is
      // not null here. A null or empty platform falls back to "android".
      String platform = compositionRoot.getTargetPlatform() == null || compositionRoot.getTargetPlatform().isEmpty() ?
        "android" : compositionRoot.getTargetPlatform();

      // Every request in this class is built on this same base URL literal, which is written out
      // in each method.
      String baseUrl = "https://api.feedback-service.example/api/v1/";

      HashMap<String, String> map = new HashMap<>();
      map.put("trigger", trigger);
      map.put("platform", platform);

      compositionRoot = getCompositionRoot();
      compositionRoot.getEndpoints().post(baseUrl + "user/triggers",
        deviceInfo.getHeaderMap(compositionRoot.getAuthToken()), map, new EndpointCallback() {
          @Override
          public void onSuccess(ApiResponse response) {
            // Passing null means the refetch reports its outcome to no caller.
            getTriggerList(null);
            Logger.i("CreateTrigger Success ");
          }

          @Override
          public void onFailure(ApiResponse response) {
            Logger.i("CreateTrigger Failure ");
          }
        });
    } catch (Exception e) {
    }
  }

  /**
   * Fetches the active triggers, all triggers and trigger-with-events for the platform and stores
   * them in IxlaTroSDK. When a callback is given, it hears onSuccess only after all three are
   * stored, and onFailure after a failed request, a parse error, or an exception thrown before
   * sending.
   */
  private void getTriggerList(SdkInitialisationSuccessCallback callback) {
    try {
      if (getCompositionRoot().getAuthToken().isEmpty()) {
        return;
      }

      CompositionRoot tempCompositon = getCompositionRoot();

      String platform = tempCompositon
        .getTargetPlatform() != null && !tempCompositon.getTargetPlatform().isEmpty() ?
        tempCompositon.getTargetPlatform() : "android";

      String baseUrl = "https://api.feedback-service.example/api/v1/";

      tempCompositon.getEndpoints().get(baseUrl + "user/triggers?platform=" + platform,
        deviceInfo.getHeaderMap(tempCompositon.getAuthToken()), null, new EndpointCallback() {
          @Override
          public void onSuccess(ApiResponse response) {
            Logger.i("FETCH_TRIGGERS Success");
            // Stores "t" before parsing, so a malformed body still leaves this value set.
            getCompositionRoot().saveCanShowSurvey("t");
            try {
              JSONObject json = new JSONObject(response.getResponse());
              JSONObject jsonData = new JSONObject(json.getString("data"));

              JSONArray triggers = jsonData.getJSONArray("triggers");
              Log.d("triggers", triggers.toString());
              JSONArray allTriggers = jsonData.getJSONArray("all_triggers");
              JSONArray triggerWithEvents = jsonData.getJSONArray("trigger_with_events");

              // Each element is converted with String.valueOf, so a number in the array is stored
              // as its text form.
              ArrayList<String> tempTriggers = new ArrayList<String>(triggers.length());
              ArrayList<String> allTempTriggers = new ArrayList<String>(allTriggers.length());

              for (int i = 0; i < triggers.length(); i++) {
                tempTriggers.add(String.valueOf(triggers.get(i)));
              }
              for (int i = 0; i < allTriggers.length(); i++) {
                allTempTriggers.add(String.valueOf(allTriggers.get(i)));
              }

              IxlaTroSDK.saveActiveTriggers(tempTriggers);
              IxlaTroSDK.saveAllTriggers(allTempTriggers);
              // The trigger_with_events array is passed on as a raw JSONArray, not converted to
              // strings.
              IxlaTroSDK.saveTriggerWithEvents(triggerWithEvents);

              if (callback != null) {
                callback.onSuccess();
              }
            } catch (Exception e) {
              e.printStackTrace();
              if (callback != null) {
                callback.onFailure();
              }
            }
          }

          @Override
          public void onFailure(ApiResponse response) {
            Logger.i("FETCH_TRIGGERS Failure");
            if (callback != null) {
              callback.onFailure();
            }
          }
        });
    } catch (Exception e) {
      if (callback != null) {
        callback.onFailure();
      }
    }
  }

  /**
   * Percent-encodes text for a URL path segment or query value, a space as %20.
   */
  private static String encode(String text) throws UnsupportedEncodingException {
    // URLEncoder writes a space as + and a literal plus as %2B, so this replace changes only
    // spaces; for example "app open" becomes app%20open.
    return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
  }

  private static boolean isAppForeground() {
    return appForeground;
  }

  /**
   * Posts an app-open report with no body; only a successful post updates the stored time of the
   * last call.
   */
  private void recordEvent() {
    try {
      if (getCompositionRoot().getAuthToken().isEmpty()) {
        return;
      }

      // Skip the app-open report if the last one is recent enough
      if (!getCompositionRoot().getLastApiCallDateTime().isEmpty()
        && Util.findDifference(getCompositionRoot().getLastApiCallDateTime()) > -1L
        && Util.findDifference(getCompositionRoot().getLastApiCallDateTime()) < 24L) {
        return;
      }

      CompositionRoot tempCompositon = getCompositionRoot();
      tempCompositon.getEndpoints().post("https://api.feedback-service.example/api/v1/" + "user/app-open",
        deviceInfo.getHeaderMap(tempCompositon.getAuthToken()), null, new EndpointCallback() {
          @Override
          public void onSuccess(ApiResponse response) {
            // Because only success moves the stored time forward, a failed report is sent again on
            // the next call.
            tempCompositon.saveLastApiCallDateTime(Util.getCurrentDate());
          }

          @Override
          public void onFailure(ApiResponse response) {
          }
        });
    } catch (Exception e) {
    }
  }

  private void saveAccessId(String accessId) {
    getCompositionRoot().saveAccessID(accessId);
  }

  /**
   * Adds the intro layout as its own overlay window, full width, with the height of the dimen_70dp
   * resource and anchored to the bottom, then styles it when the survey theme has intro settings.
   */
  private void showIntroPrompt(GetSurveyQuestions surveyQuestions, String mtrigger) {
    int heightInPixels = mActivity.getResources().getDimensionPixelSize(R.dimen.dimen_70dp);
    WindowManager manager = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);

    LayoutInflater inflater = LayoutInflater.from(mActivity);
    View parentView = inflater.inflate(R.layout.dialog_intro_prompt, null);

    WindowManager.LayoutParams params;
    // Below API 26 the window type is TYPE_SYSTEM_OVERLAY; from API 26 on it is
    // TYPE_APPLICATION_OVERLAY, the overlay type Android allows apps to use there. With
    // FLAG_NOT_TOUCH_MODAL, touches outside the bar go to the windows behind it.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      params = new WindowManager.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        heightInPixels,
        WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
        PixelFormat.TRANSLUCENT);
    } else {
      params = new WindowManager.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        heightInPixels,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
        PixelFormat.TRANSLUCENT);
    }

    params.gravity = Gravity.BOTTOM;
    // The view is added before styling, so when the intro theme is missing the bar still appears,
    // with its layout defaults and no click handlers.
    manager.addView(parentView, params);

    // getData and getSurvey are not checked here; the only caller reaches this after
    // showSurveyOrIntroPrompt has already read a non-null survey.
    if (surveyQuestions.getData().getSurvey().getSurveyTheme() != null && surveyQuestions.getData().getSurvey()
      .getSurveyTheme().getIntro() != null) {
      setUiForIntroPrompt(parentView, surveyQuestions.getData().getSurvey().getSurveyTheme().getIntro(),
        surveyQuestions.getData().getSurvey().getIntroCardTitle(),
        surveyQuestions.getData().getSurvey().getIntroCardCta(),
        surveyQuestions, mtrigger, manager);
    }
  }

  /**
   * Each colour is parsed with Color.parseColor, which throws IllegalArgumentException on a string
   * it cannot read. Tapping the CTA only removes the bar; tapping the bar removes it and opens the
   * survey dialog if none is showing.
   */
  private void setUiForIntroPrompt(View view, IntroTheme introTheme, String title, String cta,
                                   GetSurveyQuestions surveyQuestions, String mTrigger, WindowManager manager) {

    RelativeLayout parentRelative = view.findViewById(R.id.rvParentIntro);
    parentRelative.setBackgroundColor(Color.parseColor(introTheme.getBgColor()));

    TextView btnGo = view.findViewById(R.id.btnGo);
    btnGo.setText(cta);
    btnGo.setTextColor(Color.parseColor(introTheme.getCta_text_color()));

    btnGo.setOnClickListener(v -> {
      // Removal is skipped once the current activity is null or finishing.
      if (mActivity != null && !mActivity.isFinishing()) {
        manager.removeView(view);
      }
    });

    parentRelative.setOnClickListener(v -> {
      if (mActivity != null && !mActivity.isFinishing()) {
        manager.removeView(view);
        if (!SurveyFormDialog.isDialogShowing()) {
          // No completion listener is passed on this path.
          SurveyFormDialog.show(mActivity, mTrigger, surveyQuestions, isDismissCalledInBetween, null);
        }
      }
    });

    // Takes the first child drawable of the button's StateListDrawable background and recolours
    // it. The casts throw unless the background is a StateListDrawable whose first child is a
    // GradientDrawable.
    GradientDrawable gradientDrawable = (GradientDrawable) ((DrawableContainer.DrawableContainerState)
      ((StateListDrawable) btnGo.getBackground()).getConstantState()).getChildren()[0];

    gradientDrawable.setColor(Color.parseColor(introTheme.getCta_bg_color()));

    TextView tvIntroText = view.findViewById(R.id.tvIntroText);
    tvIntroText.setText(title);
    tvIntroText.setTextColor(Color.parseColor(introTheme.getText_color()));
  }

  /**
   * Hooks this manager into ActivityLifecycleCallback and registers with the Application only if
   * no registration existed before. It then logs and shows a toast when still unregistered and the
   * app is not in the foreground, and finally reports the Application class.
   */
  private void validationApplicationLifecycleCallback(Context context) {
    /*
     * null check as the context comes from the public constructor
     * */
    if (context == null) {
      return;
    }

    // Read before initActivityLifecycle, so it reflects only registration made before this call.
    boolean isAlreadyRegistered = ActivityLifecycleCallback.registered;

    /*
     * Calling the initActivityLifecycle in order to get callback when any activity
     * is loaded
     * */
    ActivityLifecycleCallback.initActivityLifecycle(this);

    if (!isAlreadyRegistered) {
      // The cast assumes getApplicationContext returns the Application, as it does for an ordinary
      // app context.
      ActivityLifecycleCallback.register((Application) context.getApplicationContext());
    }
    try {
      if (!ActivityLifecycleCallback.registered && !isAppForeground()) {
        Log.v("validation", "\"Activity Lifecycle Callback not registered. Either set the android:name in your AndroidManifest.xml application tag to " +
          "com.ixlatro.androidSDK.SdkApplication, \\n or, \"\n" +
          "                            +\n" +
          "                            \"if you have a custom Application class, call ActivityLifecycleCallback.register(this); before super.onCreate() in your class\");");
        Util.showToast(context, "Activity Lifecycle Callback not registered. Either set the android:name in your AndroidManifest.xml application tag to " +
          "com.ixlatro.androidSDK.SdkApplication, \n or, if you have a custom Application class, call ActivityLifecycleCallback.register(this); before super.onCreate() in your class");
      }
      checkApplicationClass(context);
    } catch (Exception e) {
    }
  }

  /**
   * Marks the survey complete for the group. On success it stores "t" through saveCanShowSurvey
   * and gives the listener a map of survey_id, group_id and event_name, which is the trigger. A
   * null listener throws inside the inner try; that exception is swallowed and the success log
   * still runs.
   */
  public void completeSurvey(String surveyId, String groupId, OnSurveyCompletionListener surveyCompletionListener,
                             String mTrigger) {
    try {
      if (getCompositionRoot().getAuthToken().isEmpty()) {
        return;
      }

      HashMap<String, String> map = new HashMap<>();
      map.put("group_id", groupId);
      map.put("survey_id", surveyId);

      CompositionRoot tempCompositon = getCompositionRoot();
      tempCompositon.getEndpoints().post("https://api.feedback-service.example/api/v1/" + "survey/user/mark-complete",
        deviceInfo.getHeaderMap(tempCompositon.getAuthToken()), map, new EndpointCallback() {
          @Override
          public void onSuccess(ApiResponse response) {
            getCompositionRoot().saveCanShowSurvey("t");
            try {
              HashMap<String, String> map = new HashMap<>();
              map.put("survey_id", surveyId);
              map.put("group_id", groupId);
              map.put("event_name", mTrigger);
              surveyCompletionListener.onSurveyCompleted(map);
            } catch (Exception e) {
            }
            Logger.i("CompleteSurveyResponse Success");
          }

          @Override
          public void onFailure(ApiResponse response) {
            Logger.i("CompleteSurveyResponse Failure");
          }
        });
    } catch (Exception e) {
    }

  }

  /**
   * Runs the full user flow with no callback.
   */
  @Override
  public void createUser(String userId) {
    try {
      createUser(userId, null);
    } catch (Exception e) {
      Logger.i("createUser Failure");
    }
  }

  /**
   * Runs on the executor. With an auth token already stored, it only refreshes the triggers and
   * records the app open. Otherwise it posts the user id with the access ID, stores the returned
   * auth_token, and then does the same refresh. The callback hears nothing when the access ID is
   * empty or the user id is rejected.
   */
  @Override
  public void createUser(final String userId, SdkInitialisationSuccessCallback callback) {
    try {
      getCompositionRoot().getExecutorService().submit(() -> {
        // Blocks this worker until the access ID from initializeIxlaTroSDK has been saved, so
        // the access ID check below sees it; without the wait a createUser call made right after
        // initialisation could return early with no user created.
        if (initializationTask != null && !initializationTask.isDone()) {
          try {
            initializationTask.get();
          } catch (InterruptedException | ExecutionException e) {
            // Thrown inside the submitted task, so it does not reach the caller of createUser or
            // the callback.
            throw new RuntimeException(e);
          }
        }
        if (getCompositionRoot().getAccessID() == null || getCompositionRoot().getAccessID().isEmpty()) {
          return;
        }

        if (!getCompositionRoot().getAuthToken().isEmpty()) {
          getTriggerList(callback);
          recordEvent();
        } else {
          // "" and "   " are rejected as blank, and "0" is rejected in any case; " 0 " is still
          // posted, because only the blank test trims.
          if (userId.trim().isEmpty() || userId.equalsIgnoreCase("0")) {
            return;
          }

          CompositionRoot tempCompositon = getCompositionRoot();

          tempCompositon.getEndpoints().post("https://api.feedback-service.example/api/v1/" + "user",
            deviceInfo.getHeaderMap(tempCompositon.getAuthToken()),
            deviceInfo.getCreateUserHashMap(userId, tempCompositon.getAccessID()), new EndpointCallback() {
              @Override
              public void onSuccess(ApiResponse response) {
                Logger.i("CreateUser Success");
                try {
                  JSONObject json = new JSONObject(response.getResponse());
                  JSONObject jsonData = new JSONObject(json.getString("data"));
                  String authToken = jsonData.getString("auth_token");
                  tempCompositon.saveAuthToken(authToken);
                  // The trigger refresh receives the callback, so the caller hears onSuccess only
                  // once the triggers have loaded.
                  getTriggerList(callback);
                  recordEvent();
                } catch (Exception e) {
                  e.printStackTrace();
                  if (callback != null) {
                    callback.onFailure();
                  }
                }
              }

              @Override
              public void onFailure(ApiResponse response) {
                Logger.i("createUser Failure");
                if (callback != null) {
                  callback.onFailure();
                }
              }
            });
        }
      });
    } catch (Exception e) {
      if (callback != null) {
        callback.onFailure();
      }
    }
  }

  /**
   * Reports a dismissal; the dialog is closed only when the server accepts it, so after a failure
   * it stays open.
   */
  public void dismissSurvey(String surveyId, String groupId, Dialog dialog) {
    try {
      if (getCompositionRoot().getAuthToken().isEmpty()) {
        return;
      }

      HashMap<String, String> map = new HashMap<>();
      map.put("group_id", groupId);
      map.put("survey_id", surveyId);

      CompositionRoot tempCompositon = getCompositionRoot();
      tempCompositon.getEndpoints().post("https://api.feedback-service.example/api/v1/" + "survey/user/dismiss",
        deviceInfo.getHeaderMap(tempCompositon.getAuthToken()), map, new EndpointCallback() {
          @Override
          public void onSuccess(ApiResponse response) {
            getCompositionRoot().saveCanShowSurvey("t");
            Logger.i("DismissSurveyResponse Success");
            dialog.dismiss();
          }

          @Override
          public void onFailure(ApiResponse response) {
            Logger.i("DismissSurveyResponse Failure");
          }
        });
    } catch (Exception e) {
    }
  }

  /**
   * Builds the CompositionRoot on the first call and returns the same one on later calls.
   */
  public CompositionRoot getCompositionRoot() {
    if(compositionRoot ==  null){
      compositionRoot =  new CompositionRoot(context);
    }
    return this.compositionRoot;
  }

  /**
   * Posts to the user endpoint with no body and replaces the stored auth token with the auth_token
   * from the response's data; failures are only printed or ignored.
   */
  @Override
  public void getUser() {
    try {
      if (getCompositionRoot().getAuthToken().isEmpty()) {
        return;
      }

      CompositionRoot tempCompositon = getCompositionRoot();

      tempCompositon.getEndpoints().post("https://api.feedback-service.example/api/v1/" + "user", deviceInfo.getHeaderMap(tempCompositon.getAuthToken()),
        null, new EndpointCallback() {
          @Override
          public void onSuccess(ApiResponse response) {
            try {
              JSONObject json = new JSONObject(response.getResponse());
              JSONObject jsonData = new JSONObject(json.getString("data"));

              String authToken = jsonData.getString("auth_token");

              tempCompositon.saveAuthToken(authToken);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
          @Override
          public void onFailure(ApiResponse response) {
          }
        });
    } catch (Exception e) {
    }

  }

    /**
     * Queues the access ID save and the log level on the executor and keeps the Future so that
     * createUser can wait for it. A non-empty access ID from the manifest wins over mSDKKey.
     */
    @Override
    public void initializeIxlaTroSDK(Context context, String mSDKKey, boolean isDebug) {
        try {
          initializationTask =  getCompositionRoot().getExecutorService().submit(() -> {
                saveAccessId((deviceInfo.fetchAccessIdFromManifest() != null && !deviceInfo.fetchAccessIdFromManifest().isEmpty()) ?
                    deviceInfo.fetchAccessIdFromManifest() : mSDKKey);

                // Debug mode sets INFO logging; otherwise logging is OFF.
                Util.setDebugLevel((isDebug ? Util.LogLevel.INFO : Util.LogLevel.OFF).intValue());
            });
        } catch (Exception e) {
        }
    }

  /**
   * Delegates the clearing to the shared preference object's clearDataOnLogout.
   */
  @Override
  public void logout() {
    if (getCompositionRoot() == null) {
      return;
    }
    getCompositionRoot().getSdkSharedPreference().clearDataOnLogout();
  }

  /**
   * Records the activity and attaches this object to its fragment manager with recursive set to
   * false, so fragments nested inside other fragments do not report.
   */
  @Override
  public void onActivityCreated(AppCompatActivity activity) {
    try {
      mActivity = activity;
      activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(this, false);
    } catch (Exception e) {
    }
  }

  @Override
  public void onActivityDestroy(AppCompatActivity activity) {

  }

  /**
   * The next activity to start sets the flag back to true, so switching activities ends with it
   * true.
   */
  @Override
  public void onActivityPaused(AppCompatActivity activity) {
    setAppForeground(false);
  }

  @Override
  public void onActivityResumed(AppCompatActivity activity) {

  }

  /**
   * Also refreshes the current activity, so dialogs use the activity that is visible now.
   */
  @Override
  public void onActivityStarted(AppCompatActivity activity) {
    try {
      setAppForeground(true);
      mActivity = activity;
    } catch (Exception e) {
    }
  }

  /**
   * Anonymous classes have an empty simple name and leave the previous tag in place.
   */
  @Override
  public void onFragmentResumed(FragmentManager fm, Fragment f) {
    super.onFragmentResumed(fm, f);
    try {
      if (!f.getClass().getSimpleName().isEmpty()) {
        fragmentTag = f.getClass().getSimpleName();
      }
    } catch (Exception e) {
    }
  }

  /**
   * When a fragment other than the last resumed one stops and no survey dialog is up, it records
   * that the screen changed after the trigger; names are compared ignoring case.
   */
  @Override
  public void onFragmentStopped(FragmentManager fm, Fragment f) {
    super.onFragmentStopped(fm, f);
    try {
      if (!f.getClass().getSimpleName().isEmpty() &&
        !(f.getClass().getSimpleName().equalsIgnoreCase(fragmentTag)) && !SurveyFormDialog.isDialogShowing()) {
        isDismissCalledInBetween = true;
      }
    } catch (Exception e) {
    }
  }

  private static void setAppForeground(boolean appForeground) {
    SdkManagerImpl.appForeground = appForeground;
  }

  /**
   * With a positive trigger_delay, the display is posted to a Handler after that many
   * milliseconds, and the showing check runs when the post fires, so a dialog opened in the
   * meantime wins. A null response or null data stores "t", replacing the "f" that triggerEvent
   * stored before sending.
   */
  private void setSurveyFormsUI(String mTrigger, GetSurveyQuestions surveyQuestions,
                                OnSurveyCompletionListener oncompleteListener) {
    if (surveyQuestions != null && surveyQuestions.getData() != null) {
      if (surveyQuestions.getData().getSurvey() != null && surveyQuestions.getData().getSurvey().getTrigger_delay() > 0) {
        try {
          // new Handler() uses the current thread's Looper and throws on a thread that has none;
          // the catch below then drops the survey.
          new Handler().postDelayed(() -> {
            try {
              if (!SurveyFormDialog.isDialogShowing()) {
                showSurveyOrIntroPrompt(mTrigger, surveyQuestions, oncompleteListener);
              }
            } catch (Exception ignored) {
            }
          }, surveyQuestions.getData().getSurvey().getTrigger_delay());
        } catch (Exception e) {
        }
      } else {
        try {
          if (!SurveyFormDialog.isDialogShowing()) {
            showSurveyOrIntroPrompt(mTrigger, surveyQuestions, oncompleteListener);
          }
        } catch (Exception e) {
        }
      }
    } else {
      // Reached when the response could not be parsed into data.
      getCompositionRoot().saveCanShowSurvey("t");
    }
  }

  /**
   * A survey with an intro card title opens through the intro prompt bar; tapping the bar opens
   * the survey. Any other survey opens its dialog at once.
   */
  private void showSurveyOrIntroPrompt(String mTrigger, GetSurveyQuestions surveyQuestions,
                                       OnSurveyCompletionListener oncompleteListener) {
    // A null survey gives no intro title, so the dialog path is taken.
    String introCardTitle = surveyQuestions.getData().getSurvey() == null ? null
      : surveyQuestions.getData().getSurvey().getIntroCardTitle();
    if (introCardTitle != null && !introCardTitle.isEmpty()) {
      showIntroPrompt(surveyQuestions, mTrigger);
    } else {
      SurveyFormDialog.show(mActivity, mTrigger, surveyQuestions, isDismissCalledInBetween, oncompleteListener);
    }
  }

  /**
   * Applies the same delay rule as setSurveyFormsUI, but always opens the dialog on the given
   * activity, never the intro prompt, with no completion listener, and stores nothing when the
   * response is null.
   */
  private void setSurveyFormsUIWithActivity(Activity mActivity, String mTrigger,
                                            GetSurveyQuestions surveyQuestions) {
    if (surveyQuestions != null && surveyQuestions.getData() != null) {
      if (surveyQuestions.getData().getSurvey() != null && surveyQuestions.getData().getSurvey().getTrigger_delay() > 0) {
        try {
          new Handler().postDelayed(() -> {
            try {
              if (!SurveyFormDialog.isDialogShowing()) {
                SurveyFormDialog.show(mActivity, mTrigger, surveyQuestions, isDismissCalledInBetween,
                  null);
              }
            } catch (Exception ignored) {

            }
          }, surveyQuestions.getData().getSurvey().getTrigger_delay());
        } catch (Exception e) {
        }
      } else {
        try {
          if (!SurveyFormDialog.isDialogShowing()) {
            SurveyFormDialog.show(mActivity, mTrigger, surveyQuestions, isDismissCalledInBetween, null);
          }
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * Stored for later calls: createTrigger, getTriggerList and the activity trigger variant read
   * it, with empty treated as "android".
   */
  @Override
  public void setPlatform(String platform) {
    try {
      getCompositionRoot().saveTargetPlatform(platform);
    } catch (Exception e) {
    }
  }

  /**
   * Stored and sent as lang_code in later survey requests.
   */
  @Override
  public void setSurveyLanguage(String langCode) {
    try {
      getCompositionRoot().savePreferredLanguage(langCode);
    } catch (Exception e) {
    }
  }

  /**
   * Stored and sent as theme in later survey requests.
   */
  @Override
  public void setSurveyTheme(String surveyTheme) {
    try {
      getCompositionRoot().savePreferredTheme(surveyTheme);
    } catch (Exception e) {
    }
  }

  /**
   * Runs on the executor. Skips the request when the stored last-updated attributes already hold
   * this value for the filter, compared ignoring case. After success it merges the pair into that
   * JSON. Example: with {"plan":"Gold"} stored, plan and "gold" sends nothing, while plan and
   * "silver" sends and stores {"plan":"silver"}.
   */
  @Override
  public void setUserAttribute(String filter, String filterValue, String dataType) {
    try {
      getCompositionRoot().getExecutorService().submit(() -> {
        if (getCompositionRoot().getAuthToken().isEmpty()) {
          return;
        }

        if (filter.trim().isEmpty() || filterValue.trim().isEmpty()) {
          return;
        }

        if (!getCompositionRoot().getLastUpdatedAttribute().isEmpty()) {
          try {
            JSONObject object = new JSONObject(getCompositionRoot().getLastUpdatedAttribute());
            if (object.has(filter)) {
              if (object.getString(filter).equalsIgnoreCase(filterValue)) {
                return;
              }
            }
          } catch (JSONException e) {
            // Stored JSON that cannot be read is printed, and the request still goes out.
            e.printStackTrace();
          }
        }

        CompositionRoot tempCompositon = getCompositionRoot();

        HashMap<String, String> map = new HashMap<>();
        map.put("filter", filter);
        map.put("filter_value", filterValue);
        map.put("data_type", dataType);

        tempCompositon.getEndpoints().put("https://api.feedback-service.example/api/v1/" + "user/attribute",
          deviceInfo.getHeaderMap(tempCompositon.getAuthToken()), map, new EndpointCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
              Logger.i("SetUserAttribute Success");
              try {
                JSONObject object  = new JSONObject();
                // The stored JSON is read again at success time, so keys saved in the meantime by
                // other calls are kept.
                if (!getCompositionRoot().getLastUpdatedAttribute().isEmpty()) {
                  object = new JSONObject(getCompositionRoot().getLastUpdatedAttribute());
                }
                  object.put(filter, filterValue);
                  tempCompositon.saveLastUpdatedAttribute(object);
              } catch (JSONException e) {
                e.printStackTrace();
              }
            }

            @Override
            public void onFailure(ApiResponse response) {
              Logger.i("SetUserAttribute Failure");
            }
          });
      });
    } catch(Exception e) {
    }
  }

  /**
   * Runs on the caller's thread. Skips the request when the stored JSON already holds this email,
   * ignoring case; after success the stored JSON is replaced by {"email": email}, not merged.
   */
  @Override
  public void setUserEmail(String email) {
    try {
      if (getCompositionRoot().getAuthToken().isEmpty()) {
        return;
      }

      if (!getCompositionRoot().getLastUpdatedEmail().isEmpty()) {
        try {
          JSONObject object = new JSONObject(getCompositionRoot().getLastUpdatedEmail());
          if (object.has("email")) {
            if (object.getString("email").equalsIgnoreCase(email)) {
              return;
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      CompositionRoot tempCompositon = getCompositionRoot();

      HashMap<String, String> map = new HashMap<>();
      map.put("user_email", email);

      tempCompositon.getEndpoints().put("https://api.feedback-service.example/api/v1/" + "user/email",
        deviceInfo.getHeaderMap(tempCompositon.getAuthToken()), map, new EndpointCallback() {
          @Override
          public void onSuccess(ApiResponse response) {
            Logger.i("SetUserEmail Success");
            JSONObject object = new JSONObject();
            try {
                object.put("email", email);
                tempCompositon.saveLastUpdatedEmail(object);
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }

          @Override
          public void onFailure(ApiResponse response) {
            Logger.i("SetUserEmail Failure");
          }
        });
    } catch (Exception e) {
    }

  }

  /**
   * Works like setUserEmail, keyed on "name" and sending user_name.
   */
  @Override
  public void setUserName(String name) {
    try {
      if (getCompositionRoot().getAuthToken().isEmpty()) {
        return;
      }

      if (!getCompositionRoot().getLastUpdatedName().isEmpty()) {
        try {
          JSONObject object = new JSONObject(getCompositionRoot().getLastUpdatedName());
          if (object.has("name")) {
            if (object.getString("name").equalsIgnoreCase(name)) {
              return;
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      CompositionRoot tempCompositon = getCompositionRoot();

      HashMap<String, String> map = new HashMap<>();
      map.put("user_name", name);

        tempCompositon.getEndpoints().put("https://api.feedback-service.example/api/v1/" + "user/name",
          deviceInfo.getHeaderMap(tempCompositon.getAuthToken()), map, new EndpointCallback() {
          @Override
          public void onSuccess(ApiResponse response) {
            Logger.i("SetUserName Success");
            JSONObject object = new JSONObject();
            try {
                object.put("name", name);
                tempCompositon.saveLastUpdatedName(object);
            } catch (JSONException e) {
              e.printStackTrace();
            }

          }

          @Override
          public void onFailure(ApiResponse response) {
            Logger.i("SetUserName Failure");
          }
        });
    } catch (Exception e) {
    }

  }

  /**
   * Sends the whole map as one JSON string in the properties field, with no check against earlier
   * values, and on success saves that same JSON object.
   */
  @Override
  public void setUserProperties(Map<String, String> properties) {
    try {
      if (getCompositionRoot().getAuthToken().isEmpty()) {
        return;
      }

      JSONObject properties_jsonobject = new JSONObject(properties);

      HashMap<String, String> map = new HashMap<>();
      map.put("properties", properties_jsonobject.toString());

      CompositionRoot tempCompositon = getCompositionRoot();
      tempCompositon.getEndpoints().put("https://api.feedback-service.example/api/v1/" + "user/attributes",
        deviceInfo.getHeaderMap(tempCompositon.getAuthToken()), map, new EndpointCallback() {
          @Override
          public void onSuccess(ApiResponse response) {
            Logger.i("UPDATE_USER_PROPERTIES Success");
            tempCompositon.saveUserPropertiesAttribute(properties_jsonobject);
          }

          @Override
          public void onFailure(ApiResponse response) {
            Logger.i("UPDATE_USER_PROPERTIES Failure");
          }
        });
    } catch (Exception e) {
    }

  }

  /**
   * Adds response_duration to the caller's map, which is changed in place, and posts it. On
   * success it saves a valid response in IxlaTroSDK and has SurveyFormDialog move the dialog on
   * using the type and question order.
   */
  public void submitSurveyResponse(HashMap<String, String> map, Dialog mDialog, int type, int questionOrder, long startTimeMillis) {
    try {
      if (getCompositionRoot().getAuthToken().isEmpty()) {
        return;
      }

      if (!Objects.isNull(startTimeMillis)){
        // Example: a start of 1000 and a current time of 4500 give "3500" milliseconds.
        map.put("response_duration", String.valueOf(System.currentTimeMillis() - startTimeMillis));
      }

      CompositionRoot tempCompositon = getCompositionRoot();
      tempCompositon.getEndpoints().post("https://api.feedback-service.example/api/v1/" + "survey/user/", deviceInfo.getHeaderMap(tempCompositon.getAuthToken()),
        map, new EndpointCallback() {
          @Override
          public void onSuccess(ApiResponse response) {
            Logger.i("SubmitSurveyResponse Success");
            SubmitResponse submitResponse = new Gson()
              .fromJson(response.getResponse(), SubmitResponse.class);

            // Only a true value is saved; a false one leaves the earlier saved value unchanged.
            if (submitResponse.getData().isValidResponse()) {
              IxlaTroSDK.saveValidResponse(submitResponse.getData().isValidResponse());
            }

            // The static current activity is passed, not the one the dialog was opened on.
            SurveyFormDialog.updateDialog(mDialog, type,
              questionOrder, mActivity);

          }

          @Override
          public void onFailure(ApiResponse response) {
            Logger.i("SubmitSurveyResponse Failure");
          }
        });

    } catch (Exception e) {
    }


  }

  /**
   * Forwards with an empty properties map and no listener after the same token check.
   */
  @Override
  public void triggerEvent(String trigger) {
    try {
      if (getCompositionRoot().getAuthToken().isEmpty()) {
        return;
      }
      triggerEvent(trigger, new HashMap<String, Object>(), null);
    } catch (Exception ignored) {
    }
  }

  /**
   * Forwards with no listener after the same token check.
   */
  @Override
  public void triggerEvent(String trigger, HashMap<String, Object> properties) {
    try {
      if (getCompositionRoot().getAuthToken().isEmpty()) {
        return;
      }
      triggerEvent(trigger, properties, null);
    } catch (Exception ignored) {
    }
  }

  /**
   * Returns early when no token is stored or the survey status is "f". Otherwise it requests the
   * survey for an active or property-matched trigger and passes the parsed response to
   * setSurveyFormsUI; a trigger that matches neither goes to createTrigger instead.
   */
  @Override
  public void triggerEvent(final String trigger, HashMap<String, Object> objectHashMap, final OnSurveyCompletionListener oncompleteListener) {
    try {
      if (getCompositionRoot().getAuthToken().isEmpty()) {
        return;
      }

      // An empty status is handled like any value other than "f".
      if (!getCompositionRoot().getSurveyStatus().isEmpty() && getCompositionRoot().getSurveyStatus().equals("f")) {
        return;
      }

      // Reset before the request, so only fragment stops after this call count.
      isDismissCalledInBetween = false;
      // A trigger counts as active when it is in the active list, or when
      // IxlaTroSDK.checkNewPropertyInTrigger reports a match for these properties; either one
      // starts the survey request.
      Boolean checkTriggerContainsProperties = IxlaTroSDK.checkNewPropertyInTrigger(trigger, objectHashMap);
      if ((IxlaTroSDK.getActiveTriggersList() != null && !IxlaTroSDK.getActiveTriggersList().isEmpty() || checkTriggerContainsProperties)
        && (IxlaTroSDK.getActiveTriggersList().contains(trigger) || checkTriggerContainsProperties)) {
        CompositionRoot compositionRoot = getCompositionRoot();
        Endpoints endpoints = compositionRoot.getEndpoints();

        // Stored before the request is sent; the activity variant stores it only after a
        // successful response.
        getCompositionRoot().saveCanShowSurvey("f");

        JSONObject objectJSON = new JSONObject(objectHashMap);

        // The properties map is sent as JSON text in the query string, each value percent-encoded;
        // the platform here is always "android", unlike the activity variant, which uses the
        // stored target platform.
        endpoints.get("https://api.feedback-service.example/api/v1/" + "survey/user/" + encode(trigger) + "?lang_code=" + encode(compositionRoot
          .getPreferredLanguage()) + "&properties=" + encode(objectJSON.toString()) + "&platform=android&theme=" + encode(compositionRoot
          .getPreferredTheme()), deviceInfo.getHeaderMap(compositionRoot.getAuthToken()), null, new EndpointCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
              GetSurveyQuestions getSurveyQuestions = new Gson().fromJson(response.getResponse(), GetSurveyQuestions.class);

              // Gson returns null for an empty body, which setSurveyFormsUI treats as no survey.
              setSurveyFormsUI(trigger, getSurveyQuestions, oncompleteListener);
            }

            @Override
            public void onFailure(ApiResponse response) {
              Logger.i("TriggerEvent Failure ");
            }
          });

      } else {
        createTrigger(trigger);
      }
    } catch (Exception e) {
    }
  }

  /**
   * Forwards with an empty properties map after the same token check.
   */
  @Override
  public void triggerEventWithActivity(final Activity mActivity, final String trigger) {
    try {
      if (getCompositionRoot().getAuthToken().isEmpty()) {
        return;
      }
      triggerEventWithActivity(mActivity, trigger, new HashMap<String, Object>());
    } catch (Exception e) {
    }
  }

  /**
   * Works like triggerEvent, but shows the dialog on the given activity and reads the platform
   * from storage instead of fixing it.
   */
  @Override
  public void triggerEventWithActivity(final Activity mActivity, final String trigger, HashMap<String, Object> objectHashMap) {
    try {
      if (getCompositionRoot().getAuthToken().isEmpty()) {
        return;
      }

      if (!getCompositionRoot().getSurveyStatus().isEmpty() && getCompositionRoot().getSurveyStatus().equals("f")) {
        return;
      }

      isDismissCalledInBetween = false;
      Boolean checkTriggerContainsProperties = IxlaTroSDK.checkNewPropertyInTrigger(trigger, objectHashMap);
      if ((IxlaTroSDK.getActiveTriggersList() != null && !IxlaTroSDK.getActiveTriggersList().isEmpty() || checkTriggerContainsProperties)
        && (IxlaTroSDK.getActiveTriggersList().contains(trigger) || checkTriggerContainsProperties)) {
        CompositionRoot compositionRoot = getCompositionRoot();
        Endpoints endpoints = compositionRoot.getEndpoints();

        JSONObject objectJSON = new JSONObject(objectHashMap);

        // A null or empty stored platform falls back to "android".
        String platform = compositionRoot.getTargetPlatform() == null || compositionRoot.getTargetPlatform().isEmpty() ?
          "android" : compositionRoot.getTargetPlatform();

        endpoints.get("https://api.feedback-service.example/api/v1/" + "survey/user/" + encode(trigger) + "?lang_code=" + encode(compositionRoot
          .getPreferredLanguage()) + "&platform=" + encode(platform) + "&theme=" + encode(compositionRoot
          .getPreferredTheme()) + "&properties=" + encode(objectJSON.toString()), deviceInfo.getHeaderMap(compositionRoot.getAuthToken()), null,
          new EndpointCallback() {
          @Override
          public void onSuccess(ApiResponse response) {
            // "f" is stored only on success here, so a failed request leaves the status as it was.
            getCompositionRoot().saveCanShowSurvey("f");
            Logger.i("TriggerEvent Success ");

            GetSurveyQuestions getSurveyQuestions = new Gson()
              .fromJson(response.getResponse(), GetSurveyQuestions.class);

            setSurveyFormsUIWithActivity(mActivity, trigger, getSurveyQuestions);
          }

          @Override
          public void onFailure(ApiResponse response) {
            Logger.i("TriggerEvent Failure ");
          }
        });
      } else {
        createTrigger(trigger);
      }
    } catch (Exception e) {
    }
  }

  /**
   * Reports that the survey was shown to the user for the group; the outcome is only logged.
   */
  public void userShownSurvey(String surveyId, String groupId) {
    try {
      if (getCompositionRoot().getAuthToken().isEmpty()) {
        return;
      }

      HashMap<String, String> map = new HashMap<>();
      map.put("group_id", groupId);
      map.put("survey_id", surveyId);
      CompositionRoot tempCompositon = getCompositionRoot();
      tempCompositon.getEndpoints().post("https://api.feedback-service.example/api/v1/" + "survey/user/shown", deviceInfo.getHeaderMap(tempCompositon.getAuthToken()),
        map, new EndpointCallback() {
          @Override
          public void onSuccess(ApiResponse response) {
            Logger.i("UserShownSurvey Success");
          }

          @Override
          public void onFailure(ApiResponse response) {
            Logger.i("UserShownSurvey Failure");
          }
        });
    } catch (Exception e) {
    }

  }

}
