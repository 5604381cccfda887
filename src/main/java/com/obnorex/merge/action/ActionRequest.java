/*
 * Wraps a request as JSON: actionId, the biz payload, a fresh random noncestr and a sign.
 * Subclasses set actionId and fill biz before calling toJson.
 */
package com.obnorex.merge.action;

import com.obnorex.merge.util.SignUtil;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionRequest {
  protected int actionId;
  protected JSONObject biz;
  private String sign = "";

  public String toJson() {
    JSONObject json = new JSONObject();
    try {
      json.put("actionId", actionId);
      json.put("biz", biz);
      if (biz != null) {
        // Signs the biz text plus a fixed suffix; with a null biz, sign keeps its last value.
        sign = SignUtil.sign(biz.toString() + "YOUR_SIGN_SALT");
      }
      json.put("noncestr", UUID.randomUUID());
      json.put("sign", sign);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return json.toString();
  }

  public final int getActionId() {
    return actionId;
  }
}
