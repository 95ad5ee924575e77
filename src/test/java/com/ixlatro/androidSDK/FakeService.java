/*
 * Plays the SDK's backend inside the test JVM. start binds a loopback port and puts that server's
 * base URL in the ixlatro.api.url system property. From then on the handler records each request
 * under /api/v1/ and answers it from the reply registered for its "METHOD path". Tests read the
 * recorded traffic through requests, received and last.
 */
package com.ixlatro.androidSDK;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The feedback service as a test scripts it, on 127.0.0.1: a reply per "METHOD path" (by default
 * 200 with {"data": {}}), and every request received. JSON given to it may use single quotes.
 */
public class FakeService {

  /**
   * One recorded call. path has the /api/v1/ prefix removed. query is null when the URI has none,
   * and body is null when the request had no body.
   */
  public static class Request {
    public final String method;
    public final String path;
    public final String query;
    public final String authorization;
    public final JSONObject body;

    Request(String method, String path, String query, String authorization, JSONObject body) {
      this.method = method;
      this.path = path;
      this.query = query;
      this.authorization = authorization;
      this.body = body;
    }

    public String line() {
      return method + " " + path;
    }
  }

  /**
   * A CopyOnWriteArrayList lets the server thread append while test code iterates in received,
   * without a ConcurrentModificationException.
   */
  public final List<Request> requests = new CopyOnWriteArrayList<>();
  /**
   * Each value is {Integer status, String data}; the handler casts element 0 to Integer. A second
   * reply for the same line replaces the first.
   */
  private final Map<String, Object[]> replies = new ConcurrentHashMap<>();
  private HttpServer server;

  public void start() throws IOException {
    // Port 0 lets the OS pick a free port. Backlog 0 means the system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/api/v1/", exchange -> {
      // Cuts the context prefix, so "/api/v1/survey/user/t" becomes "survey/user/t", the form
      // tests use in their "METHOD path" lines.
      String path = exchange.getRequestURI().getPath().substring("/api/v1/".length());
      String text = read(exchange.getRequestBody());
      // An empty body is stored as null rather than being parsed.
      Request request = new Request(exchange.getRequestMethod(), path, exchange.getRequestURI().getQuery(),
        exchange.getRequestHeaders().getFirst("Authorization"), text.isEmpty() ? null : json(text));
      // The request is recorded before its reply is looked up, so every call counts in received
      // even when no reply was registered for it.
      requests.add(request);
      Object[] reply = replies.getOrDefault(request.line(), new Object[]{200, "{}"});
      // The data is spliced in as raw text. For example, reply("GET x", 200, "{'a':1}") is
      // answered with {"data": {"a":1}}.
      byte[] bytes = ("{\"data\": " + reply[1] + "}").getBytes(StandardCharsets.UTF_8);
      // The length is the byte count of the UTF-8 body, which is not the character count when the
      // data has non-ASCII text.
      exchange.sendResponseHeaders((Integer) reply[0], bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    });
    server.start();
    // Set only once the server is bound, since the port is known only after binding.
    System.setProperty("ixlatro.api.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1/");
  }

  public void stop() {
    server.stop(0);
  }

  /**
   * Every apostrophe becomes a double quote, so data text cannot carry a literal apostrophe.
   */
  public void reply(String line, int status, String data) {
    replies.put(line, new Object[]{status, data.replace('\'', '"')});
  }

  /** The requests received for "METHOD path". */
  public List<Request> received(String line) {
    List<Request> found = new ArrayList<>();
    for (Request request : requests) {
      if (request.line().equals(line)) {
        found.add(request);
      }
    }
    return found;
  }

  /**
   * Returns the latest match in arrival order, or null when nothing matched.
   */
  public Request last(String line) {
    List<Request> found = received(line);
    return found.isEmpty() ? null : found.get(found.size() - 1);
  }

  private static JSONObject json(String text) {
    try {
      return new JSONObject(text);
    } catch (Exception e) {
      throw new IllegalArgumentException(text, e);
    }
  }

  private static String read(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    // Reads in 4 KB chunks until read returns -1 at the end of the stream.
    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
      out.write(buffer, 0, n);
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }
}
