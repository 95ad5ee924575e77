/*
 * Declares the SDK's app-facing operations: initialising with a key and a debug flag, creating,
 * fetching and logging out a user, choosing the survey platform, language and theme, sending user
 * details, and firing triggers. Several of these methods come as overloads that add a callback, a
 * property map, a completion listener or an activity.
 */
package com.ixlatro.androidSDK;

import android.app.Activity;
import android.content.Context;

import com.ixlatro.androidSDK.common.OnSurveyCompletionListener;

import java.util.HashMap;
import java.util.Map;

/**
 * What an app calls on the SDK; {@link com.ixlatro.androidSDK.common.SdkManagerImpl} implements it.
 */
public interface SdkManager {

  void initializeIxlaTroSDK(Context context, String mSDKKey, boolean isDebug);

  void createUser(String userId);

  void createUser(String userId, SdkInitialisationSuccessCallback callback);

  void getUser();

  void logout();

  void setPlatform(String platform);

  void setSurveyLanguage(String langCode);

  void setSurveyTheme(String surveyTheme);

  void setUserAttribute(String filter, String filterValue, String dataType);

  void setUserEmail(String email);

  void setUserName(String name);

  /**
   * The user properties are a map of strings, while triggerEvent's properties map to any Object.
   */
  void setUserProperties(Map<String, String> properties);

  void triggerEvent(String trigger);

  void triggerEvent(String trigger, HashMap<String, Object> properties);

  void triggerEvent(String trigger, HashMap<String, Object> properties, OnSurveyCompletionListener oncompleteListener);

  void triggerEventWithActivity(Activity mActivity, String trigger);

  void triggerEventWithActivity(Activity mActivity, String trigger, HashMap<String, Object> properties);
}
