/*
 * Holds the intro prompt bar's four colours as strings; any colour that is never set stays null.
 */
package com.ixlatro.androidSDK.networking.models.survey;

/**
 * The colours of the intro prompt bar, each "#RRGGBB".
 */
public class IntroTheme {

  private String bg_color;
  private String cta_text_color;
  private String cta_bg_color;
  private String text_color;

  public String getBgColor() {
    return bg_color;
  }

  public String getCta_text_color() {
    return cta_text_color;
  }

  public String getCta_bg_color() {
    return cta_bg_color;
  }

  public String getText_color() {
    return text_color;
  }
}
