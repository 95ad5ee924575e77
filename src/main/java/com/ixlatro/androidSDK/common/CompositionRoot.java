/*
 * Builds the SDK's shared collaborators: an SdkSharedPreference for the given Context, plus one
 * process-wide single-thread executor and an Endpoints built on it, which every CompositionRoot
 * shares. The save and get pairs only choose the SdkSharedPreference key, so callers never handle
 * key strings, and each getter returns "" when nothing is stored. JSON values are stored as their
 * toString() text and come back as a String, so callers must parse them again.
 */
package com.ixlatro.androidSDK.common;

import android.content.Context;

import com.ixlatro.androidSDK.networking.Endpoints;

import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Hands the SDK's parts their collaborators: the stored values, the service endpoints and the one
 * background worker, on which SDK tasks run in the order they were submitted.
 */
public class CompositionRoot {

  /**
   * Static, so all instances share one worker thread; Endpoints runs each whole HTTP call on it,
   * so a second request waits until the first one's connection and read have ended, which can take
   * up to the timeouts.
   */
  private static final ExecutorService EXECUTOR_SERVICE = Executors.newSingleThreadExecutor();
  /**
   * Built once with the same executor, so getEndpoints and getExecutorService always hand out the
   * same worker.
   */
  private static final Endpoints ENDPOINTS = new Endpoints(EXECUTOR_SERVICE);

  private final SdkSharedPreference sdkSharedPreference;

  public CompositionRoot(Context context) {
    // SdkSharedPreference keeps only preferences opened through the application context, so
    // passing an Activity here does not keep that Activity alive.
    sdkSharedPreference = new SdkSharedPreference(context);
  }

  public SdkSharedPreference getSdkSharedPreference() {
    return sdkSharedPreference;
  }

  public Endpoints getEndpoints() {
    return ENDPOINTS;
  }

  public ExecutorService getExecutorService() {
    return EXECUTOR_SERVICE;
  }

  /**
   * The access ID is not removed by clearDataOnLogout, so it stays after logout.
   */
  public void saveAccessID(String accessId) {
    sdkSharedPreference.save(SdkSharedPreference.ACCESS_ID, accessId);
  }

  public String getAccessID() {
    return sdkSharedPreference.get(SdkSharedPreference.ACCESS_ID);
  }

  /**
   * The token is removed by clearDataOnLogout.
   */
  public void saveAuthToken(String authToken) {
    sdkSharedPreference.save(SdkSharedPreference.AUTH_TOKEN, authToken);
  }

  public String getAuthToken() {
    return sdkSharedPreference.get(SdkSharedPreference.AUTH_TOKEN);
  }

  /**
   * "t" while a survey may be shown, "f" while one is requested or showing.
   */
  public void saveCanShowSurvey(String canShow) {
    // Callers compare the value with "t" or "f"; an unset status reads as "", which is neither.
    sdkSharedPreference.save(SdkSharedPreference.CAN_SHOW_SURVEY, canShow);
  }

  public String getSurveyStatus() {
    return sdkSharedPreference.get(SdkSharedPreference.CAN_SHOW_SURVEY);
  }

  public void saveLastApiCallDateTime(String dateTime) {
    sdkSharedPreference.save(SdkSharedPreference.LAST_API_CALL_DATE_TIME, dateTime);
  }

  public String getLastApiCallDateTime() {
    return sdkSharedPreference.get(SdkSharedPreference.LAST_API_CALL_DATE_TIME);
  }

  /**
   * The argument must be non-null, since toString() is called on it before anything is saved.
   */
  public void saveLastUpdatedName(JSONObject name) {
    sdkSharedPreference.save(SdkSharedPreference.LAST_UPDATED_NAME, name.toString());
  }

  public String getLastUpdatedName() {
    return sdkSharedPreference.get(SdkSharedPreference.LAST_UPDATED_NAME);
  }

  public void saveLastUpdatedEmail(JSONObject email) {
    sdkSharedPreference.save(SdkSharedPreference.LAST_UPDATED_EMAIL, email.toString());
  }

  public String getLastUpdatedEmail() {
    return sdkSharedPreference.get(SdkSharedPreference.LAST_UPDATED_EMAIL);
  }

  public void saveLastUpdatedAttribute(JSONObject attribute) {
    sdkSharedPreference.save(SdkSharedPreference.LAST_UPDATED_ATTRIBUTE, attribute.toString());
  }

  public String getLastUpdatedAttribute() {
    return sdkSharedPreference.get(SdkSharedPreference.LAST_UPDATED_ATTRIBUTE);
  }

  /**
   * Removed on logout along with the other values last sent for the user.
   */
  public void saveUserPropertiesAttribute(JSONObject properties) {
    sdkSharedPreference.save(SdkSharedPreference.USER_PROPERTIES_ATTRIBUTE, properties.toString());
  }

  /**
   * The language, theme and platform settings all stay after logout.
   */
  public void savePreferredLanguage(String langCode) {
    sdkSharedPreference.save(SdkSharedPreference.PREFERRED_LANGUAGE, langCode);
  }

  public String getPreferredLanguage() {
    return sdkSharedPreference.get(SdkSharedPreference.PREFERRED_LANGUAGE);
  }

  public void savePreferredTheme(String theme) {
    sdkSharedPreference.save(SdkSharedPreference.PREFERRED_THEME, theme);
  }

  public String getPreferredTheme() {
    return sdkSharedPreference.get(SdkSharedPreference.PREFERRED_THEME);
  }

  public void saveTargetPlatform(String platform) {
    sdkSharedPreference.save(SdkSharedPreference.TARGET_PLATFORM, platform);
  }

  public String getTargetPlatform() {
    return sdkSharedPreference.get(SdkSharedPreference.TARGET_PLATFORM);
  }
}
