package com.ixlatro.androidSDK.networking;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Sends the SDK's requests to the feedback service over HttpURLConnection on a background worker
 * and hands the reply to the callback on the main thread. A body is sent as one JSON object of
 * strings. The system property "ixlatro.api.url", when set, replaces the service's base address.
 */
public class Endpoints {

  /**
   * Only addresses beginning with this text can be redirected by the "ixlatro.api.url" property.
   */
  static final String BASE_URL = "https://api.feedback-service.example/api/v1/";
  private static final int TIMEOUT_MILLIS = 15000;

  private final ExecutorService executorService;

  public Endpoints(ExecutorService executorService) {
    this.executorService = executorService;
  }

  public void get(String url, HashMap<String, String> headers, HashMap<String, String> body, EndpointCallback callback) {
    request("GET", url, headers, body, callback);
  }

  public void post(String url, HashMap<String, String> headers, HashMap<String, String> body, EndpointCallback callback) {
    request("POST", url, headers, body, callback);
  }

  public void put(String url, HashMap<String, String> headers, HashMap<String, String> body, EndpointCallback callback) {
    request("PUT", url, headers, body, callback);
  }

  private void request(String method, String url, HashMap<String, String> headers, HashMap<String, String> body,
                       EndpointCallback callback) {
    // The maps are read on the worker after this method has returned, so changing them after the
    // call can change what is sent.
    executorService.submit(() -> {
      boolean success = false;
      ApiResponse response;
      try {
        HttpURLConnection connection = (HttpURLConnection) toUrl(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // headers must be non-null; body may be null, and then nothing is written, as for a plain
        // GET.
        for (Map.Entry<String, String> header : headers.entrySet()) {
          connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (body != null) {
          connection.setDoOutput(true);
          try (OutputStream out = connection.getOutputStream()) {
            out.write(new JSONObject(body).toString().getBytes(StandardCharsets.UTF_8));
          }
        }
        int status = connection.getResponseCode();
        success = status >= 200 && status < 300;
        // For a non-2xx reply the error stream is read; it can be null, and read turns that into
        // "".
        response = new ApiResponse(read(success ? connection.getInputStream() : connection.getErrorStream()));
        connection.disconnect();
      } catch (Exception e) {
        // Any exception, including an unusable address or a timeout after 15 s, ends here and
        // reaches onFailure.
        response = new ApiResponse(String.valueOf(e.getMessage()));
      }
      // Copied into locals that are never reassigned, because the lambda posted below may capture
      // only effectively final variables.
      boolean succeeded = success;
      ApiResponse reply = response;
      new Handler(Looper.getMainLooper()).post(() -> {
        if (succeeded) {
          callback.onSuccess(reply);
        } else {
          callback.onFailure(reply);
        }
      });
    });
  }

  /**
   * Points the address at the configured base. An address that is already a valid URI, such as
   * one whose values are percent-encoded, is kept as it is; otherwise the characters that a URL may
   * not carry as they are, such as spaces, are quoted.
   */
  private static URL toUrl(String url) throws Exception {
    String base = System.getProperty("ixlatro.api.url");
    if (base != null && !base.isEmpty() && url.startsWith(BASE_URL)) {
      url = base + url.substring(BASE_URL.length());
    }
    try {
      // toASCIIString percent-encodes non-ASCII characters; text that is not a valid URI, such as
      // one with a space, throws and falls through.
      return new URL(new URI(url).toASCIIString());
    } catch (URISyntaxException e) {
      // quoted below
    }
    URL parsed = new URL(url);
    // These URI constructors quote illegal characters, so "?name=a b" is sent as "?name=a%20b";
    // any "#" fragment is dropped.
    return new URL(new URI(parsed.getProtocol(), parsed.getUserInfo(), parsed.getHost(), parsed.getPort(),
      parsed.getPath(), parsed.getQuery(), null).toASCIIString());
  }

  /**
   * The whole stream is read into memory and decoded as UTF-8, whatever charset the reply
   * declares.
   */
  private static String read(InputStream in) throws Exception {
    if (in == null) {
      return "";
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
      out.write(buffer, 0, n);
    }
    // Closed only once the stream is read to its end.
    in.close();
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }
}
