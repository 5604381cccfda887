/*
 * Holds process-wide mutable state in public static fields that any code can write and read. The
 * strings start empty rather than null and the ints start at 0, so code that reads them early gets
 * "" or 0, never a null string.
 */
package com.obnorex.merge.util;

import android.app.Activity;

/**
 * App and device fields that the requests send, filled by SdkManager.init.
 */
public final class SdkInfo {
    public static String appId = "";
    public static String channel = "";
    public static String appName = "";
    public static int appVersionCode;
    public static String appVersionName = "";
    public static int targetSdkVersion;
    public static String applicationId = "";
    public static String lang = "";
    public static String imei = "";
    public static String imsi = "";
    public static String androidId = "";
    public static String aaid = "";
    public static String operator = "";
    public static String netType = "";
    public static String cpu = "";
    public static String brand = "";
    public static String manufacturer = "";
    public static String phoneModel = "";
    public static String osVersion = "";
    public static int osVersionInt;
    public static String resolution = "";

    /**
     * getActivity returns this field as it stands, which is null until something assigns it.
     */
    public static Activity activity;

    public static Activity getActivity() {
        return activity;
    }
}
