package com.ixlatro.androidSDK;

import com.ixlatro.androidSDK.viewCrawler.surveyForms.SurveyFormDialog;

import java.util.ArrayList;

/**
 * SdkApplication as a fresh process would run it: Robolectric keeps static fields from test to
 * test, so the SDK's process-wide state is cleared before SdkApplication registers.
 */
public class TestApplication extends SdkApplication {

  @Override
  public void onCreate() {
    ActivityLifecycleCallback.registered = false;
    ActivityLifecycleCallback.initActivityLifecycle(null);
    IxlaTroSDK.saveActiveTriggers(new ArrayList<>());
    IxlaTroSDK.saveAllTriggers(new ArrayList<>());
    IxlaTroSDK.saveValidResponse(false);
    SurveyFormDialog.dismissDialog(null);
    // Last, so SdkApplication registers against the cleared state rather than whatever an earlier
    // test left behind.
    super.onCreate();
  }
}
