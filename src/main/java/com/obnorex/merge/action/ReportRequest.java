/*
 * Builds the statistics report (actionId 20002). The caller fills unitLogs and posLogs, and toJson
 * turns them into JSON arrays inside biz next to the app and device identifiers. The base class
 * then signs and wraps the result.
 */
package com.obnorex.merge.action;

import com.obnorex.merge.adslot.PosLog;
import com.obnorex.merge.adslot.SourceStat;
import com.obnorex.merge.util.SdkInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上报接口
 */
public final class ReportRequest extends ActionRequest {
  /**
   * Per-source counters; a null list is sent as an empty array.
   */
  public ArrayList<SourceStat> unitLogs;
  public ArrayList<PosLog> posLogs;

  public ReportRequest() {
    actionId = 20002;
  }

  private JSONArray buildUnitLogs() {
    JSONArray array = new JSONArray();
    if (unitLogs != null) {
      for (int i = 0; i < unitLogs.size(); i++) {
        // The try covers one entry at a time, so an entry that fails is skipped and the rest are
        // still sent.
        try {
          JSONObject json = new JSONObject();
          // Field names differ from the wire keys: sourceName goes out as adSid, requestTimes as
          // reqs, fillTimes as matcheds and showTimes as impressions.
          json.put("adSid", unitLogs.get(i).sourceName);
          json.put("reqs", unitLogs.get(i).requestTimes);
          json.put("matcheds", unitLogs.get(i).fillTimes);
          json.put("impressions", unitLogs.get(i).showTimes);
          json.put("clicks", unitLogs.get(i).clickTimes);
          array.put(json);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }
    return array;
  }

  private JSONArray buildPosLogs() {
    JSONArray array = new JSONArray();
    if (posLogs != null) {
      for (int i = 0; i < posLogs.size(); i++) {
        try {
          JSONObject json = new JSONObject();
          // Each position entry carries name and adSid keys but no request or fill counts.
          json.put("name", posLogs.get(i).positionName);
          json.put("adSid", posLogs.get(i).sourceName);
          json.put("impressions", posLogs.get(i).showTimes);
          json.put("clicks", posLogs.get(i).clickTimes);
          array.put(json);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }
    return array;
  }

  @Override
  public final String toJson() {
    JSONObject json = new JSONObject();
    try {
      json.put("appid", SdkInfo.appId);
      json.put("channel", SdkInfo.channel);
      json.put("imei", SdkInfo.imei);
      json.put("imsi", SdkInfo.imsi);
      json.put("androidId", SdkInfo.androidId);
      json.put("unitLogs", buildUnitLogs());
      json.put("posLogs", buildPosLogs());
      biz = json;
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return super.toJson();
  }

}
