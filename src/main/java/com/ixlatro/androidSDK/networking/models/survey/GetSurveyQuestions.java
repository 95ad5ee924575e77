package com.ixlatro.androidSDK.networking.models.survey;

/**
 * The service's reply to a survey request: {"data": {"survey": {...}, "questions": [...]}}, with a
 * null data when no survey applies.
 */
public class GetSurveyQuestions {

  private Data data;

  /**
   * A null data means no survey applies, so there is nothing further to read.
   */
  public Data getData() {
    return data;
  }
}
