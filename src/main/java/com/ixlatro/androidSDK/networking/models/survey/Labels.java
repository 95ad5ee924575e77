package com.ixlatro.androidSDK.networking.models.survey;

/**
 * The texts at the two ends of a rating scale.
 */
public class Labels {

  private String left;
  private String right;

  /**
   * Either text stays null when the reply omits it; no default is filled in here.
   */
  public String getLeft() {
    return left;
  }

  public String getRight() {
    return right;
  }
}
