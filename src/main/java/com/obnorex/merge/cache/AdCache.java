/*
 * Persists SDK data as strings in one private SharedPreferences file named by prefName. It stores
 * the raw ad config reply, per-position and per-source counters as JSON arrays, and a device id.
 * Every writer calls commit, so each write runs synchronously. Both stat loaders return null, not
 * an empty list, when nothing is stored or parsing fails.
 */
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
    /**
     * Created lazily by getInstance; the class keeps no per-instance state, since every helper is
     * static.
     */
    public static AdCache instance;
    public static String prefName="adListInfoData";

    private AdCache(){

    }

    /**
     * Synchronized so that concurrent first calls end up sharing one object.
     */
    public static synchronized AdCache getInstance()
    {
        if (instance == null) {
            instance = new AdCache();
        }
        return instance;
    }

    /**
     * Returns "" until saveDataSource has run.
     */
    public static String getDataSource(Context context)
    {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getString("AdDataSource", "");
    }

    public static void saveDataSource(Context context, String dataSource)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
        editor.putString("AdDataSource", dataSource);
        // commit blocks until the write finishes, and its boolean result is ignored.
        editor.commit();
    }

    /**
     * The whole list replaces the stored array; if any entry's toJson throws, the editor is never
     * reached and the old value stays.
     */
    public static void savePositionStats(Context context, ArrayList<PosLog> stats) {
        try {
            JSONArray msgJson=new JSONArray();
            for (int i = 0; i < stats.size(); i++) {
                PosLog msg = stats.get(i);
                msgJson.put(msg.toJson());
            }
            SharedPreferences.Editor editor = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
            editor.putString("AdPositionOperates", msgJson.toString());
            editor.commit();
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * For example, [{"positionName":"p","showTimes":2}] yields one PosLog with sourceName "" and
     * clickTimes 0 from the opt defaults; a missing key, an empty array or any parse error yields
     * null.
     */
    public static ArrayList<PosLog> loadPositionStats(Context context) {
        int i = 0;

        ArrayList<PosLog> result = null;
        String msgInfo = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getString("AdPositionOperates", "");
        try {
            if (msgInfo.length() > 0) {
                JSONArray msgJson=new JSONArray(msgInfo);
                if (msgJson.length() > 0) {
                    // the list is only returned once every entry has been parsed
                    ArrayList<PosLog> statList = new ArrayList<>();
                    while (i<msgJson.length()) {
                        // An element that is not an object throws ClassCastException, which the
                        // empty catch turns into a null result.
                        JSONObject msg = (JSONObject)msgJson.get(i);
                        PosLog stat = new PosLog();
                        stat.positionName = msg.optString("positionName");
                        stat.sourceName = msg.optString("sourceName");
                        stat.showTimes = msg.optInt("showTimes");
                        stat.clickTimes = msg.optInt("clickTimes");
                        statList.add(stat);
                        i++;
                    }
                    result = statList;
                }
            }
        }
        catch (Throwable e) {}
        return result;
    }

    /**
     * Same overwrite pattern as savePositionStats, under its own key.
     */
    public static void saveSourceStats(Context context, ArrayList<SourceStat> stats) {
        try {
            JSONArray msgJson=new JSONArray();
            for (int i = 0; i < stats.size(); i++) {
                SourceStat msg = stats.get(i);
                msgJson.put(msg.toJson());
            }
            SharedPreferences.Editor editor = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
            editor.putString("AdSourceOperates", msgJson.toString());
            editor.commit();
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Missing counters read as 0 and a missing sourceName as ""; the null rules match
     * loadPositionStats.
     */
    public static ArrayList<SourceStat> loadSourceStats(Context context) {
        int i = 0;

        ArrayList<SourceStat> result = null;
        String msgInfo = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getString("AdSourceOperates", "");
        try {
            if (msgInfo.length() > 0) {
                JSONArray msgJson=new JSONArray(msgInfo);
                if (msgJson.length() > 0) {
                    // the list is only returned once every entry has been parsed
                    ArrayList<SourceStat> statList = new ArrayList<>();
                    while (i < msgJson.length()) {
                        JSONObject msg = (JSONObject)msgJson.get(i);
                        SourceStat stat = new SourceStat();
                        stat.sourceName=msg.optString("sourceName");
                        stat.requestTimes = msg.optInt("requestTimes");
                        stat.fillTimes = msg.optInt("fillTimes");
                        stat.showTimes = msg.optInt("showTimes");
                        stat.clickTimes = msg.optInt("clickTimes");
                        statList.add(stat);
                        i++;
                    }
                    result = statList;
                }
            }
        }
        catch (Throwable e) {}
        return result;
    }

    public static void saveDeviceAaid(Context context, String aaid)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
        editor.putString("device_aaid", aaid);
        editor.commit();
    }

    /**
     * Returns "" until saveDeviceAaid has stored a value.
     */
    public static String getDeviceAaid(Context context)
    {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getString("device_aaid", "");
    }
}
