package com.ixlatro.androidSDK.networking;

/**
 * Told on the main thread how a request to the service ended: onSuccess for a 2xx reply,
 * onFailure for any other status or when the service could not be reached.
 */
public interface EndpointCallback {

  /**
   * Exactly one of the two methods runs for each request.
   */
  void onSuccess(ApiResponse response);

  void onFailure(ApiResponse response);
}
