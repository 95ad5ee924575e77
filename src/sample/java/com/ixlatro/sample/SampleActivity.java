/*
 * Sets up the SDK from an app screen. It builds an SdkManagerImpl on the activity and initialises
 * it with a fixed access ID, then creates a user. Only inside the createUser success callback does
 * it set the profile fields and fire the TRIGGER event. A failure only prints a line.
 */
package com.ixlatro.sample;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ixlatro.androidSDK.SdkInitialisationSuccessCallback;
import com.ixlatro.androidSDK.SdkManager;
import com.ixlatro.androidSDK.common.SdkManagerImpl;

/**
 * A sample app's screen: it sets the SDK up for a user and reports an event that has a survey.
 */
public class SampleActivity extends AppCompatActivity {

  static final String ACCESS_ID = "demo-access-id";
  static final String TRIGGER = "app_rating";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme is applied before super.onCreate, because an AppCompatActivity must be created
    // with an AppCompat theme.
    setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar);
    super.onCreate(savedInstanceState);
    SdkManager sdk = new SdkManagerImpl(this);
    sdk.initializeIxlaTroSDK(this, ACCESS_ID, true);
    // Profile calls and triggerEvent sit in onSuccess so that none of them runs before createUser
    // has reported success.
    sdk.createUser("sample-user-1", new SdkInitialisationSuccessCallback() {
      @Override
      public void onSuccess() {
        sdk.setUserName("Asha Rao");
        sdk.setUserEmail("asha@example.com");
        sdk.setUserAttribute("city", "Pune", "string");
        sdk.triggerEvent(TRIGGER);
      }

      @Override
      public void onFailure() {
        System.out.println("Sample: createUser failed");
      }
    });
  }
}
