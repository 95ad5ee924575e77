/*
 * Describes one survey question: its type, order, text, description, image, placeholder,
 * call-to-action text and link, whether it must be answered, its answer Validation, its labels and
 * options, and its routing RuleSets. The fields are exposed only through getters.
 */
package com.ixlatro.androidSDK.networking.models.survey;

import java.util.ArrayList;

/**
 * One question of a survey.
 */
public class Datum {

  private String question_id;
  private String question_type;
  /**
   * This is the value a RuleSet's skip_to points to.
   */
  private int question_order;
  private String question_text;
  private String question_desc;
  private String question_img;
  private String placeholder;
  private String cta_text;
  private String cta_link;
  /**
   * A primitive, so it reads false when never set, while the object fields read null.
   */
  private boolean is_mandatory;
  private Validation validation;
  private Properties properties;
  private ArrayList<RuleSet> rule_sets;

  public String getQuestionId() {
    return question_id;
  }

  public String getQuestionType() {
    return question_type;
  }

  public int getQuestionOrder() {
    return question_order;
  }

  public String getQuestionText() {
    return question_text;
  }

  public String getQuestionDesc() {
    return question_desc;
  }

  public String getQuestionImg() {
    return question_img;
  }

  public String getPlaceholder() {
    return placeholder;
  }

  public String getCtaText() {
    return cta_text;
  }

  public String getCtaLink() {
    return cta_link;
  }

  public boolean getIs_mandatory() {
    return is_mandatory;
  }

  public Validation getValidation() {
    return validation;
  }

  public Properties getProperties() {
    return properties;
  }

  public ArrayList<RuleSet> getRuleSets() {
    return rule_sets;
  }
}
