package com.ixlatro.androidSDK.networking.models.survey;

/**
 * The check on a data_collection answer: field_type "number" or "email", and length limits that
 * apply when above 0.
 */
public class Validation {

  private String field_type;
  /**
   * A length of 0, which is also the value when omitted, sets no limit; for example min 0 and max
   * 10 checks only the upper bound.
   */
  private int min_length;
  private int max_length;

  public String getFieldType() {
    return field_type;
  }

  public int getMinLength() {
    return min_length;
  }

  public int getMaxLength() {
    return max_length;
  }
}
