/*
 * Starts the SDK from the game's activity. init stores the activity and app id in SdkInfo, fills
 * SdkInfo with app and device facts, and fixes a device id kept in AdCache. It then sends a
 * device-info request on a new thread, and a report too when counts are saved. Every SdkInfo field
 * is written before that thread starts, so requests built from SdkInfo see them. hideBanner
 * removes banners through AgentBridge.
 */
package com.obnorex.merge;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.obnorex.merge.action.DeviceInfoRequest;
import com.obnorex.merge.action.ReportRequest;
import com.obnorex.merge.agent.AgentBridge;
import com.obnorex.merge.cache.AdCache;
import com.obnorex.merge.manager.AdOperateManager;
import com.obnorex.merge.net.AdRequester;
import com.obnorex.merge.section.SectionStringReader;
import com.obnorex.merge.util.LogInfo;
import com.obnorex.merge.util.SdkInfo;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

/**
 * What the game calls: init once at start, then AgentBridge for the ads, and hideBanner.
 */
public final class SdkManager {

    /**
     * Fills SdkInfo from the activity and the device, then on a background thread fetches the ad
     * configuration and sends the saved counts.
     */
    public static void init(Activity activity, String appId) {
        SdkInfo.activity = activity;
        SdkInfo.appId = appId;
        readAppInfo(activity);
        readDeviceInfo(activity);
        // The stored id is read first, so a device keeps one id across starts; a random UUID is
        // made and saved only when none is stored.
        String aaid = AdCache.getDeviceAaid(activity);
        if (TextUtils.isEmpty(aaid)) {
            aaid = UUID.randomUUID().toString();
            AdCache.saveDeviceAaid(activity, aaid);
        }
        SdkInfo.aaid = aaid;
        LogInfo.info("init appId:" + appId + " channel:" + SdkInfo.channel);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both sends run one after the other on this thread, device info first, and never
                // on the calling thread.
                new AdRequester().send(new DeviceInfoRequest());
                // buildReport returns null when nothing is counted, and then no report is sent.
                ReportRequest report = AdOperateManager.getInstance().buildReport();
                if (report != null) {
                    new AdRequester().send(report);
                }
            }
        }).start();
    }

    public static void hideBanner() {
        AgentBridge.clearBanner();
    }

    private static void readAppInfo(Activity activity) {
        PackageManager pm = activity.getPackageManager();
        ApplicationInfo app = activity.getApplicationInfo();
        SdkInfo.applicationId = activity.getPackageName();
        SdkInfo.appName = String.valueOf(app.loadLabel(pm));
        SdkInfo.targetSdkVersion = app.targetSdkVersion;
        try {
            PackageInfo info = pm.getPackageInfo(activity.getPackageName(), 0);
            SdkInfo.appVersionCode = info.versionCode;
            SdkInfo.appVersionName = orEmpty(info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package is not found, the version fields keep their earlier values and init
            // carries on.
            e.printStackTrace();
        }
        // The channel is a string section read from the installed APK file; with no source path it
        // is empty.
        SdkInfo.channel = app.sourceDir == null ? "" : SectionStringReader.readStringSection(new File(app.sourceDir));
    }

    private static void readDeviceInfo(Activity activity) {
        SdkInfo.lang = Locale.getDefault().getLanguage();
        // Values that may be null pass through orEmpty, so these SdkInfo fields hold an empty
        // string instead of null.
        SdkInfo.androidId = orEmpty(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        SdkInfo.operator = orEmpty(telephony.getNetworkOperatorName());
        // IMEI and IMSI are read only with READ_PHONE_STATE granted; otherwise they keep whatever
        // SdkInfo held before.
        if (activity.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {
                SdkInfo.imei = orEmpty(telephony.getDeviceId());
                SdkInfo.imsi = orEmpty(telephony.getSubscriberId());
            } catch (SecurityException e) {
                // From Android 10 only privileged apps may read them.
                LogInfo.info("no imei/imsi: " + e.getMessage());
            }
        }
        NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // With no active network the type is empty.
        SdkInfo.netType = network == null ? "" : orEmpty(network.getTypeName());
        // The first supported ABI is the one the device prefers; an empty list gives an empty
        // string.
        SdkInfo.cpu = Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
        SdkInfo.brand = Build.BRAND;
        SdkInfo.manufacturer = Build.MANUFACTURER;
        SdkInfo.phoneModel = Build.MODEL;
        SdkInfo.osVersion = Build.VERSION.RELEASE;
        SdkInfo.osVersionInt = Build.VERSION.SDK_INT;
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Width by height in pixels, for example 1080x2340.
        SdkInfo.resolution = metrics.widthPixels + "x" + metrics.heightPixels;
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
