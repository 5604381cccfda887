/*
 * Reads only actionId and code from a reply; an empty or malformed body leaves the defaults, so
 * code stays 0.
 */
package com.obnorex.merge.action;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 基础类性响应结果
 */
public final class BasicResponse extends ActionResponse {
  @Override
  public final void parseBody(String body) {
    if (!TextUtils.isEmpty(body)) {
      try {
        JSONObject json = new JSONObject(body);
        actionId = json.optInt("actionId");
        code = json.optInt("code");
      } catch (JSONException e) {
      }
    }
  }
}
