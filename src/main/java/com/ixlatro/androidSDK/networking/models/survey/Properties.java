package com.ixlatro.androidSDK.networking.models.survey;

import java.util.ArrayList;

/**
 * A question's labels (rating questions) and options (select questions).
 */
public class Properties {

  private Labels labels;
  private ArrayList<Option> options;

  public Labels getLabels() {
    return labels;
  }

  /**
   * Which of the two applies depends on the question type.
   */
  public ArrayList<Option> getOptions() {
    return options;
  }
}
