package com.ixlatro.androidSDK.networking;

/**
 * A reply of the service.
 */
public class ApiResponse {

  /**
   * Never null from Endpoints: a missing body reads as "", and an error without a message as
   * "null".
   */
  private final String response;

  public ApiResponse(String response) {
    this.response = response;
  }

  /**
   * The reply's body as text, or the error's message when no reply came.
   */
  public String getResponse() {
    return response;
  }
}
