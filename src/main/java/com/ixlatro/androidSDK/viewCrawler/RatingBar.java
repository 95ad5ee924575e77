package com.ixlatro.androidSDK.viewCrawler;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The star bar of a star_feedback question.
 */
public class RatingBar extends android.widget.RatingBar {

  /**
   * Only the AttributeSet constructor exists, so the bar is built by inflating XML.
   */
  public RatingBar(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
