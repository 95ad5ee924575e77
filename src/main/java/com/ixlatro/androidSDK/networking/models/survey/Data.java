/*
 * Pairs a survey's settings with its list of questions; the class has only getters, no setters.
 */
package com.ixlatro.androidSDK.networking.models.survey;

import java.util.ArrayList;

/**
 * A survey and its questions.
 */
public class Data {

  private Survey survey;
  private ArrayList<Datum> questions;

  public Survey getSurvey() {
    return survey;
  }

  public ArrayList<Datum> getQuestions() {
    return questions;
  }
}
