package com.ixlatro.androidSDK;

/**
 * Told whether createUser ended with the trigger lists fetched.
 */
public interface SdkInitialisationSuccessCallback {

  void onSuccess();

  /**
   * Called when createUser ended without the trigger lists fetched.
   */
  void onFailure();
}
