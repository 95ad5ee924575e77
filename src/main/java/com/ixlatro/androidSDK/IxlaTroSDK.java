package com.ixlatro.androidSDK;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The SDK's trigger lists as last fetched from the service, and the validity of the last survey
 * answer. Held in memory for the life of the process.
 */
public final class IxlaTroSDK {

  /**
   * The saved lists are kept by reference, not copied, so a caller that changes a list after
   * saving it changes what the SDK reads.
   */
  private static ArrayList<String> activeTriggers = new ArrayList<>();
  private static ArrayList<String> allTriggers = new ArrayList<>();
  private static JSONArray triggerWithEvents = new JSONArray();
  /**
   * False until saveValidResponse is first called in this process.
   */
  private static boolean validResponse;

  private IxlaTroSDK() {
  }

  public static void saveActiveTriggers(ArrayList<String> triggers) {
    activeTriggers = triggers;
  }

  public static ArrayList<String> getActiveTriggersList() {
    return activeTriggers;
  }

  public static void saveAllTriggers(ArrayList<String> triggers) {
    allTriggers = triggers;
  }

  public static ArrayList<String> getAllTriggersList() {
    return allTriggers;
  }

  /**
   * Entries of the form {"trigger": "t", "properties": {"k": "v"}}.
   */
  public static void saveTriggerWithEvents(JSONArray triggers) {
    triggerWithEvents = triggers;
  }

  /**
   * True when an entry has this trigger and each of its properties equals, as text, the one
   * passed; e.g. {"plan": "pro"} matches {"plan": "pro", "city": "Pune"} but not {"plan": "free"}.
   */
  public static boolean checkNewPropertyInTrigger(String trigger, HashMap<String, Object> properties) {
    for (int i = 0; i < triggerWithEvents.length(); i++) {
      JSONObject entry = triggerWithEvents.optJSONObject(i);
      // trigger must be non-null, as equals is called on it; entries that are not objects are
      // skipped.
      if (entry != null && trigger.equals(entry.optString("trigger"))
        && matches(entry.optJSONObject("properties"), properties)) {
        return true;
      }
    }
    return false;
  }

  private static boolean matches(JSONObject conditions, HashMap<String, Object> properties) {
    // An entry without a properties object matches any call, a null properties map included.
    if (conditions == null) {
      return true;
    }
    for (Iterator<String> keys = conditions.keys(); keys.hasNext(); ) {
      String key = keys.next();
      // Values compare as text, so the Integer 5 matches "5"; the properties map is read only when
      // the entry lists at least one condition.
      if (!properties.containsKey(key) || !String.valueOf(properties.get(key)).equals(conditions.optString(key))) {
        return false;
      }
    }
    return true;
  }

  public static void saveValidResponse(boolean isValid) {
    validResponse = isValid;
  }

  public static boolean getValidResponse() {
    return validResponse;
  }
}
