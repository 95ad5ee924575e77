/*
 * Holds a survey's display settings: its IDs, the delay before it shows, whether it may be
 * dismissed, the thanks card and its texts, the placeholder, right-to-left layout, logo
 * visibility, the intro card's title and call to action, and its colour theme.
 */
package com.ixlatro.androidSDK.networking.models.survey;

/**
 * A survey's settings; trigger_delay is in milliseconds.
 */
public class Survey {

  private String survey_id;
  private String group_id;
  /**
   * A primitive long, so an unset delay reads 0, meaning no wait.
   */
  private long trigger_delay;
  private boolean is_dismissible;
  private boolean show_thanks_card;
  private String thanks_card_title;
  private String thanks_card_desc;
  private String placeholder;
  private boolean rtl_language;
  private boolean show_blitz_logo;
  private String intro_card_title;
  private String intro_card_cta;
  /**
   * Null when it is never set, so callers must check it before reading any colours.
   */
  private SurveyTheme survey_theme;

  public String getSurvey_id() {
    return survey_id;
  }

  public String getGroup_id() {
    return group_id;
  }

  public long getTrigger_delay() {
    return trigger_delay;
  }

  public boolean isIs_dismissible() {
    return is_dismissible;
  }

  public boolean isShowThanksCard() {
    return show_thanks_card;
  }

  public String getThanksCardTitle() {
    return thanks_card_title;
  }

  public String getThanksCardDesc() {
    return thanks_card_desc;
  }

  public String getPlaceholder() {
    return placeholder;
  }

  public boolean isRtlLanguage() {
    return rtl_language;
  }

  public boolean isShow_blitz_logo() {
    return show_blitz_logo;
  }

  public String getIntroCardTitle() {
    return intro_card_title;
  }

  public String getIntroCardCta() {
    return intro_card_cta;
  }

  public SurveyTheme getSurveyTheme() {
    return survey_theme;
  }
}
