/*
 * Robolectric tests for the user lifecycle: initialising, creating a user, refreshing its token,
 * sending user details, logging out and reporting failures. Results are checked through requests
 * recorded by the fake service, values read back from a fresh CompositionRoot, log lines under the
 * SDK's tag, and the outcomes collected by the callback in call order.
 */
package com.ixlatro.androidSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.ixlatro.androidSDK.common.CompositionRoot;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class UserTest extends SdkTestBase {

  /**
   * Outcome strings in call order, so a test can assert a sequence such as two failures.
   */
  private final List<String> callbacks = new ArrayList<>();

  private final SdkInitialisationSuccessCallback callback = new SdkInitialisationSuccessCallback() {
    @Override
    public void onSuccess() {
      callbacks.add("success");
    }

    @Override
    public void onFailure() {
      callbacks.add("failure");
    }
  };

  /**
   * Maps each recorded request to its line, so a test can assert the exact order of calls.
   */
  private List<String> lines() {
    List<String> lines = new ArrayList<>();
    for (FakeService.Request request : service.requests) {
      lines.add(request.line());
    }
    return lines;
  }

  @Test
  public void initializeStoresTheKeyAsAccessId() throws Exception {
    sdk.initializeIxlaTroSDK(activity, "access-1", false);
    settle();
    assertEquals("access-1", new CompositionRoot(activity).getAccessID());
  }

  @Test
  public void createUserRegistersFetchesTriggersAndReportsAppOpen() throws Exception {
    service.reply("POST user", 200, "{'auth_token':'tok1'}");
    service.reply("GET user/triggers", 200, "{'triggers':['t'],'all_triggers':['t','u'],'trigger_with_events':[]}");
    // Debug set to true, which is why the test later expects log lines under the SDK's tag.
    sdk.initializeIxlaTroSDK(activity, "access-1", true);
    sdk.createUser("user-1", callback);
    settle();

    // Creating the user is followed by the trigger fetch and then the app-open report, in that
    // order.
    assertEquals(Arrays.asList("POST user", "GET user/triggers", "POST user/app-open"), lines());
    FakeService.Request create = service.requests.get(0);
    assertEquals("user-1", create.body.getString("user_id"));
    assertEquals("access-1", create.body.getString("access_id"));
    // The trigger fetch is authorised with the token returned by the create call.
    assertEquals("platform=android", service.requests.get(1).query);
    assertEquals("Bearer tok1", service.requests.get(1).authorization);
    // The all-triggers list comes from all_triggers (t and u), not from triggers (t only).
    assertEquals(Arrays.asList("t", "u"), IxlaTroSDK.getAllTriggersList());
    assertEquals(Arrays.asList("success"), callbacks);
    assertFalse(ShadowLog.getLogsForTag("IxlaTroSDK").isEmpty());
  }

  @Test
  public void getUserRefreshesTheToken() throws Exception {
    signIn("'t'");
    service.reply("POST user", 200, "{'auth_token':'tok2'}");
    sdk.getUser();
    settle();
    // The refresh sends no body and is authorised with the old token; the next request then
    // carries the new token, so the refresh stores it.
    assertNull(service.last("POST user").body);
    assertEquals("Bearer tok1", service.last("POST user").authorization);

    sdk.setUserName("Asha");
    settle();
    assertEquals("Bearer tok2", service.last("PUT user/name").authorization);
  }

  @Test
  public void userDetailsAreSentAndSkippedWhenUnchanged() throws Exception {
    signIn("'t'");
    HashMap<String, String> properties = new HashMap<>();
    properties.put("plan", "pro");
    // Sends the same details twice; the second name differs only in letter case.
    for (int i = 0; i < 2; i++) {
      sdk.setUserName(i == 0 ? "Asha" : "ASHA");
      sdk.setUserEmail("asha@example.com");
      sdk.setUserAttribute("city", "Pune", "string");
      sdk.setUserProperties(properties);
      settle();
    }

    // The case-only name change counts as unchanged, and the email and attribute are also sent
    // once, while the properties map is sent on both passes.
    assertEquals(1, service.received("PUT user/name").size());
    assertEquals("Asha", service.last("PUT user/name").body.getString("user_name"));
    assertEquals(1, service.received("PUT user/email").size());
    assertEquals("asha@example.com", service.last("PUT user/email").body.getString("user_email"));
    assertEquals(1, service.received("PUT user/attribute").size());
    FakeService.Request attribute = service.last("PUT user/attribute");
    assertEquals("city Pune string", attribute.body.getString("filter") + " "
      + attribute.body.getString("filter_value") + " " + attribute.body.getString("data_type"));
    assertEquals(2, service.received("PUT user/attributes").size());
    assertEquals("{\"plan\":\"pro\"}", service.last("PUT user/attributes").body.getString("properties"));

    // A new attribute value is sent again.
    sdk.setUserAttribute("city", "Mumbai", "string");
    settle();
    assertEquals(2, service.received("PUT user/attribute").size());
  }

  @Test
  public void platformLanguageAndThemeGoWithRequests() throws Exception {
    // Settings made before sign-in still reach the trigger fetch and the survey query.
    sdk.setPlatform("ios");
    sdk.setSurveyLanguage("hi");
    sdk.setSurveyTheme("dark");
    signIn("'t'");
    assertEquals("platform=ios", service.last("GET user/triggers").query);

    sdk.triggerEventWithActivity(activity, "t");
    settle();
    String query = service.last("GET survey/user/t").query;
    assertTrue(query, query.contains("lang_code=hi") && query.contains("platform=ios") && query.contains("theme=dark"));
  }

  @Test
  public void logoutForgetsTheUserSoCreateUserRegistersAgain() throws Exception {
    signIn("'t'");
    sdk.setUserName("Asha");
    settle();
    sdk.logout();
    CompositionRoot stored = new CompositionRoot(activity);
    // Logout clears the token and the last sent name but keeps the access id, so a later
    // createUser registers again and reports app open again.
    assertEquals("", stored.getAuthToken());
    assertEquals("", stored.getLastUpdatedName());
    assertEquals("access-1", stored.getAccessID());

    sdk.createUser("user-2");
    settle();
    assertEquals(2, service.received("POST user").size());
    assertEquals("user-2", service.last("POST user").body.getString("user_id"));
    assertEquals(2, service.received("POST user/app-open").size());
  }

  @Test
  public void manifestAccessIdWinsAndDebugOffLogsNothing() throws Exception {
    // An access id in the manifest meta-data overrides the one passed to initialise, and debug off
    // leaves no log lines.
    Bundle metaData = new Bundle();
    metaData.putString("com.ixlatro.androidSDK.ACCESS_ID", "from-manifest");
    shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
      .applicationInfo.metaData = metaData;
    service.reply("POST user", 200, "{'auth_token':'tok1'}");
    sdk.initializeIxlaTroSDK(activity, "access-1", false);
    sdk.createUser("user-1");
    settle();
    assertEquals("from-manifest", service.last("POST user").body.getString("access_id"));
    assertTrue(ShadowLog.getLogsForTag("IxlaTroSDK").isEmpty());
  }

  @Test
  public void appOpenIsReportedAtMostOnceIn24Hours() throws Exception {
    signIn("'t'");
    // Repeating createUser here sends neither a new user request nor a second app-open report.
    sdk.createUser("user-1");
    settle();
    assertEquals(1, service.received("POST user/app-open").size());
    assertEquals(1, service.received("POST user").size());

    // Moving the stored last call time far into the past lets app open be reported again.
    new CompositionRoot(activity).saveLastApiCallDateTime("2000-01-01 00:00:00");
    sdk.createUser("user-1");
    settle();
    assertEquals(2, service.received("POST user/app-open").size());
  }

  @Test
  public void failedRepliesReachOnFailure() throws Exception {
    // Two failure paths: a 401 on create, then a 500 on the trigger fetch after a successful
    // create. Each reports failure once, and the token from the second create stays stored.
    sdk.initializeIxlaTroSDK(activity, "unknown", false);
    service.reply("POST user", 401, "{}");
    sdk.createUser("user-1", callback);
    settle();
    service.reply("POST user", 200, "{'auth_token':'tok1'}");
    service.reply("GET user/triggers", 500, "{}");
    sdk.createUser("user-1", callback);
    settle();

    assertEquals(Arrays.asList("failure", "failure"), callbacks);
    assertEquals("tok1", new CompositionRoot(activity).getAuthToken());
  }

  @Test
  public void blankOrZeroUserIdCreatesNoUser() throws Exception {
    sdk.initializeIxlaTroSDK(activity, "access-1", false);
    // A blank id or "0" sends no request at all.
    sdk.createUser(" ", callback);
    sdk.createUser("0", callback);
    settle();
    assertTrue(service.requests.isEmpty());
  }
}
