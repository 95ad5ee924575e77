/*
 * Builds the device's side of the SDK's requests: a header map with a bearer token and a JSON
 * content type, the create-user body with the user and access IDs plus the platform, device model
 * and OS release, and the access ID declared in the app manifest's meta-data. Its only state is
 * the Context, which it uses to look up the manifest.
 */
package com.ixlatro.androidSDK.utility;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.util.HashMap;

/**
 * The device's side of the requests: headers, the create-user fields and the app's access ID.
 */
public class DeviceInfo {

  static final String ACCESS_ID_META_DATA = "com.ixlatro.androidSDK.ACCESS_ID";

  private final Context context;

  public DeviceInfo(Context context) {
    this.context = context;
  }

  public HashMap<String, String> getHeaderMap(String token) {
    HashMap<String, String> headers = new HashMap<>();
    // Built by string concatenation, so a null token gives the text "Bearer null".
    headers.put("Authorization", "Bearer " + token);
    headers.put("Content-Type", "application/json");
    return headers;
  }

  public HashMap<String, String> getCreateUserHashMap(String userId, String accessId) {
    HashMap<String, String> map = new HashMap<>();
    map.put("user_id", userId);
    map.put("access_id", accessId);
    map.put("platform", "android");
    // Build.MODEL and Build.VERSION.RELEASE describe the device the app is running on.
    map.put("device_model", Build.MODEL);
    map.put("os_version", Build.VERSION.RELEASE);
    return map;
  }

  /**
   * The application meta-data com.ixlatro.androidSDK.ACCESS_ID, or null when the manifest has
   * none.
   */
  public String fetchAccessIdFromManifest() {
    try {
      ApplicationInfo info = context.getPackageManager()
        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      Bundle metaData = info.metaData;
      // Bundle.getString also returns null when the meta-data value is not a string, for example a
      // numeric value.
      return metaData == null ? null : metaData.getString(ACCESS_ID_META_DATA);
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }
}
