/*
 * Turns a server reply into a typed response: parse reads actionId to pick a subclass, whose
 * parseBody then re-reads the full body.
 */
package com.obnorex.merge.action;

import com.obnorex.merge.util.JsonUtil;

import org.json.JSONObject;

public class ActionResponse {
  protected int actionId;
  protected int code = 0;
  protected String msg = "";
  private String extra = "";

  public void parseBody(String body) {
  }

  public static ActionResponse parse(String body) {
    ActionResponse response = null;
    JSONObject json = JsonUtil.toObject(body);
    if (json != null) {
      int id = json.optInt("actionId");
      // Only ids 20001 and 20003 are handled; any other id, or a body that yields no JSON object,
      // returns null.
      if (20001 == id) {
        response = new ConfigResponse();
        response.parseBody(body);
      } else if (20003 == id) {
        response = new BasicResponse();
        response.parseBody(body);
      }
    }
    return response;
  }

  public final int getActionId() {
    return actionId;
  }

  public final int getCode() {
    return code;
  }
}
