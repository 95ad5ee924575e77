/*
 * Loads a web page in an activity whose whole content is a WebView. openWebPage puts the URL into
 * the Intent under EXTRA_URL, and onCreate reads it back from that same key and loads it.
 */
package com.ixlatro.androidSDK.webView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a question's CTA link in a WebView.
 */
public class WebViewActivity extends Activity {

  /**
   * Key written by openWebPage and read in onCreate; SurveyDialogTest reads the started Intent's
   * extra under the same literal "url".
   */
  static final String EXTRA_URL = "url";

  public static void openWebPage(Context context, String url) {
    context.startActivity(new Intent(context, WebViewActivity.class).putExtra(EXTRA_URL, url));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView webView = new WebView(this);
    // Without a WebViewClient, a link followed inside the page would be handed to another app
    // instead of loading in this view.
    webView.setWebViewClient(new WebViewClient());
    setContentView(webView);
    webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
  }
}
