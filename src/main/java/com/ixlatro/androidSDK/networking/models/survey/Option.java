package com.ixlatro.androidSDK.networking.models.survey;

/**
 * An option of a select question; has_text_input is "true" for an option that asks for text.
 */
public class Option {

  private String _id;
  private String option_text;
  private int order;
  private String has_text_input;

  public String getId() {
    return _id;
  }

  public String getOptionText() {
    return option_text;
  }

  public int getOrder() {
    return order;
  }

  /**
   * This is text, not a boolean: "true" in any letter case asks for text, while null or any other
   * value does not.
   */
  public String getHasTextInput() {
    return has_text_input;
  }
}
