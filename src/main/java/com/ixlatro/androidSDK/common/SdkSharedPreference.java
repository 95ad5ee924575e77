package com.ixlatro.androidSDK.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's stored values, in one SharedPreferences file of the app.
 */
public class SdkSharedPreference {

  static final String ACCESS_ID = "access_id";
  static final String AUTH_TOKEN = "auth_token";
  static final String CAN_SHOW_SURVEY = "can_show_survey";
  static final String LAST_API_CALL_DATE_TIME = "last_api_call_date_time";
  static final String LAST_UPDATED_NAME = "last_updated_name";
  static final String LAST_UPDATED_EMAIL = "last_updated_email";
  static final String LAST_UPDATED_ATTRIBUTE = "last_updated_attribute";
  static final String USER_PROPERTIES_ATTRIBUTE = "user_properties_attribute";
  static final String PREFERRED_LANGUAGE = "preferred_language";
  static final String PREFERRED_THEME = "preferred_theme";
  static final String TARGET_PLATFORM = "target_platform";

  private final SharedPreferences preferences;

  public SdkSharedPreference(Context context) {
    // Any context of the app leads to the same private "ixlatro_sdk" file, since the application
    // context is used.
    preferences = context.getApplicationContext().getSharedPreferences("ixlatro_sdk", Context.MODE_PRIVATE);
  }

  void save(String key, String value) {
    // apply writes to disk in the background, but the in-memory copy changes at once, so a get
    // right after sees the new value.
    preferences.edit().putString(key, value).apply();
  }

  /**
   * The stored value, or "" when none is stored.
   */
  String get(String key) {
    return preferences.getString(key, "");
  }

  /**
   * Forgets the user: the token and the values last sent for the user. The access ID and the
   * language, theme and platform settings stay.
   */
  public void clearDataOnLogout() {
    // One edit, so all six removals are applied together.
    preferences.edit()
      .remove(AUTH_TOKEN)
      .remove(LAST_UPDATED_NAME)
      .remove(LAST_UPDATED_EMAIL)
      .remove(LAST_UPDATED_ATTRIBUTE)
      .remove(USER_PROPERTIES_ATTRIBUTE)
      .remove(LAST_API_CALL_DATE_TIME)
      .apply();
  }
}
