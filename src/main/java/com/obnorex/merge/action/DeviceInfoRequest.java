/*
 * Builds the device-report request (actionId 20000). On every call, toJson rebuilds biz from the
 * static SdkInfo fields, then hands off to the base toJson for the signed envelope.
 */
package com.obnorex.merge.action;

import com.obnorex.merge.util.SdkInfo;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfoRequest extends ActionRequest {
  public DeviceInfoRequest() {
    actionId = 20000;
  }

  @Override
  public final String toJson() {
    JSONObject json = new JSONObject();
    try {
      // Values are read at call time, so SdkInfo must be filled before toJson; putting a null
      // object removes that key from the JSON.
      json.put("appid", SdkInfo.appId);
      json.put("channel", SdkInfo.channel);
      json.put("appName:", SdkInfo.appName);
      json.put("appVersinoCode:", SdkInfo.appVersionCode);
      json.put("appVersionName:", SdkInfo.appVersionName);
      json.put("targetSdkVersion:", SdkInfo.targetSdkVersion);
      json.put("applicationId:", SdkInfo.applicationId);
      json.put("os", "Android");
      json.put("sdkVerion", "1.0");
      json.put("lang", SdkInfo.lang);
      json.put("imei", SdkInfo.imei);
      json.put("imsi", SdkInfo.imsi);
      json.put("androidId", SdkInfo.androidId);
      json.put("aaid", SdkInfo.aaid);
      json.put("operator", SdkInfo.operator);
      json.put("netType", SdkInfo.netType);
      json.put("cpu", SdkInfo.cpu);
      json.put("brand", SdkInfo.brand);
      json.put("manufacturer", SdkInfo.manufacturer);
      json.put("phoneModel", SdkInfo.phoneModel);
      json.put("osVersion", SdkInfo.osVersion);
      json.put("osVersionInt", SdkInfo.osVersionInt);
      json.put("resolution", SdkInfo.resolution);
      // If a put above throws, biz is not replaced and the base still signs whatever biz already
      // held.
      biz = json;
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return super.toJson();
  }
}
