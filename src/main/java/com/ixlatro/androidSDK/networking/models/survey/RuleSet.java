package com.ixlatro.androidSDK.networking.models.survey;

import java.util.ArrayList;

/**
 * A routing rule of a question: rule_type, the option texts or the number it compares the answer
 * with, and the question order to go to.
 */
public class RuleSet {

  private String rule_type;
  private ArrayList<String> options;
  /**
   * options holds texts for select answers and option a number for rating answers; option is 0
   * when omitted.
   */
  private int option;
  private int skip_to;

  public String getRuleType() {
    return rule_type;
  }

  public ArrayList<String> getOptions() {
    return options;
  }

  public int getOption() {
    return option;
  }

  public int getSkipTo() {
    return skip_to;
  }
}
