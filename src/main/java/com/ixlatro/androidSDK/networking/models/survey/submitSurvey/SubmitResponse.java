package com.ixlatro.androidSDK.networking.models.survey.submitSurvey;

/**
 * The service's reply to an answer: {"data": {"valid_response": true}}.
 */
public class SubmitResponse {

  private Data data;

  public Data getData() {
    return data;
  }

  public static class Data {

    /**
     * Reads false when the reply omits it; getData is null when the reply has no data object.
     */
    private boolean valid_response;

    public boolean isValidResponse() {
      return valid_response;
    }
  }
}
