/*
 * Holds a survey's colours as strings, with the intro bar's colours nested in an IntroTheme. The
 * getters come in two styles, get-prefixed ones and bare names such as selectedTextColor, so each
 * must be called exactly as it is declared.
 */
package com.ixlatro.androidSDK.networking.models.survey;

/**
 * A survey's colours, each "#RRGGBB".
 */
public class SurveyTheme {

  private String bg_color;
  private String text_color;
  private String highlight_color;
  private String cta_text_color;
  private String option_bg_color;
  private String border_color;
  private String selected_text_color;
  private String selected_border_color;
  private String selected_option_bg_color;
  private String selected_radio_button_color;
  private String radio_button_color;
  private String range_border_color;
  private String range_bg_color;
  private String selected_range_higlight_color;
  private String input_border_color;
  private String input_bg_color;
  private String secondary_text_color;
  private IntroTheme intro;

  public String getBgColor() {
    return bg_color;
  }

  public String getTextColor() {
    return text_color;
  }

  public String getHighlightColor() {
    return highlight_color;
  }

  public String getCta_text_color() {
    return cta_text_color;
  }

  public String getOptionBgColor() {
    return option_bg_color;
  }

  public String getBorderColor() {
    return border_color;
  }

  /**
   * From here on the getters drop the get prefix.
   */
  public String selectedTextColor() {
    return selected_text_color;
  }

  public String selectedBorderColor() {
    return selected_border_color;
  }

  public String selectedOptionBgColor() {
    return selected_option_bg_color;
  }

  public String selectedRadioButtonColor() {
    return selected_radio_button_color;
  }

  public String radioButtonColor() {
    return radio_button_color;
  }

  public String rangeBorderColor() {
    return range_border_color;
  }

  public String rangeBgColor() {
    return range_bg_color;
  }

  /**
   * The name is used as it stands, and it matches its field.
   */
  public String selectedRangeHiglightColor() {
    return selected_range_higlight_color;
  }

  public String inputBorderColor() {
    return input_border_color;
  }

  public String inputBgColor() {
    return input_bg_color;
  }

  public String secondaryTextColor() {
    return secondary_text_color;
  }

  /**
   * The intro bar's colours are kept in a separate object rather than in flat fields here; it is
   * null when never set.
   */
  public IntroTheme getIntro() {
    return intro;
  }
}
