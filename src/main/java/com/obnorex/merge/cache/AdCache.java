package com.obnorex.merge.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnorex.merge.adslot.PosLog;
import com.obnorex.merge.adslot.SourceStat;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdCache
{
    public static AdCache instance;
    public static String prefName="adListInfoData";

    private AdCache(){

    }

    public static synchronized AdCache getInstance()
    {
        if (instance == null) {
            instance = new AdCache();
        }
        return instance;
    }

    public static String getDataSource(Context paramContext)
    {
        return paramContext.getSharedPreferences(prefName, 0).getString("AdDataSource", "");
    }

    public static void saveDataSource(Context paramContext, String paramString)
    {
        SharedPreferences.Editor editor = paramContext.getSharedPreferences(prefName, 0).edit();
        editor.putString("AdDataSource", paramString);
        editor.commit();
    }

    public static void savePositionStats(Context paramContext, ArrayList<PosLog> paramArrayList) {
        try {
            JSONArray msgJson=new JSONArray();
            for (int i = 0; i < paramArrayList.size(); i++) {
                PosLog msg = (PosLog)paramArrayList.get(i);
                msgJson.put(msg.toJson());
            }
            SharedPreferences.Editor editor = paramContext.getSharedPreferences(prefName, 0).edit();
            editor.putString("AdPositionOperates", msgJson.toString());
            editor.commit();
        }
        catch (Throwable localThrowable) {
            localThrowable.printStackTrace();
        }
    }

    public static ArrayList<PosLog> loadPositionStats(Context paramContext) {
        int i = 0;

        ArrayList localArrayList = null;
        String msgInfo = paramContext.getSharedPreferences(prefName, 0).getString("AdPositionOperates", "");
        try {
            if (msgInfo.length() > 0) {
                JSONArray msgJson=new JSONArray(msgInfo);
                if (msgJson.length() > 0) {
                    // the list is only returned once every entry has been parsed
                    ArrayList statList = new ArrayList();
                    while (i<msgJson.length()) {
                        JSONObject msg = (JSONObject)msgJson.get(i);
                        PosLog msg1 = new PosLog();
                        msg1.positionName = msg.optString("positionName");
                        msg1.sourceName = msg.optString("sourceName");
                        msg1.showTimes = msg.optInt("showTimes");
                        msg1.clickTimes = msg.optInt("clickTimes");
                        statList.add(msg1);
                        i++;
                    }
                    localArrayList = statList;
                }
            }
        }
        catch (Throwable localThrowable) {}
        return localArrayList;
    }

    public static void saveSourceStats(Context paramContext, ArrayList<SourceStat> paramArrayList) {
        try {
            JSONArray msgJson=new JSONArray();
            for (int i = 0; i < paramArrayList.size(); i++) {
                SourceStat msg = (SourceStat)paramArrayList.get(i);
                msgJson.put(msg.toJson());
            }
            SharedPreferences.Editor editor = paramContext.getSharedPreferences(prefName, 0).edit();
            editor.putString("AdSourceOperates", msgJson.toString());
            editor.commit();
        }
        catch (Throwable localThrowable) {
            localThrowable.printStackTrace();
        }
    }

    public static ArrayList<SourceStat> loadSourceStats(Context paramContext) {
        int i = 0;

        ArrayList localArrayList = null;
        String msgInfo = paramContext.getSharedPreferences(prefName, 0).getString("AdSourceOperates", "");
        try {
            if (msgInfo.length() > 0) {
                JSONArray msgJson=new JSONArray(msgInfo);
                if (msgJson.length() > 0) {
                    // the list is only returned once every entry has been parsed
                    ArrayList statList = new ArrayList();
                    while (i < msgJson.length()) {
                        JSONObject msg = (JSONObject)msgJson.get(i);
                        SourceStat msg1 = new SourceStat();
                        msg1.sourceName=msg.optString("sourceName");
                        msg1.requestTimes = msg.optInt("requestTimes");
                        msg1.fillTimes = msg.optInt("fillTimes");
                        msg1.showTimes = msg.optInt("showTimes");
                        msg1.clickTimes = msg.optInt("clickTimes");
                        statList.add(msg1);
                        i++;
                    }
                    localArrayList = statList;
                }
            }
        }
        catch (Throwable localThrowable) {}
        return localArrayList;
    }

    public static void saveDeviceAaid(Context paramContext, String paramString)
    {
        SharedPreferences.Editor editor = paramContext.getSharedPreferences(prefName, 0).edit();
        editor.putString("device_aaid", paramString);
        editor.commit();
    }

    public static String getDeviceAaid(Context paramContext)
    {
        return paramContext.getSharedPreferences(prefName, 0).getString("device_aaid", "");
    }
}
