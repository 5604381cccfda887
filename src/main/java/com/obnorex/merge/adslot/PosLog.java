/*
 * Counter record for one pair of position and ad source, kept by AdOperateManager; toJson writes
 * the four fields under their own names for a report.
 */
package com.obnorex.merge.adslot;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows and clicks of one ad source (adSid) at one position.
 */
public final class PosLog {
    public String positionName;
    public String sourceName;
    public int showTimes;
    public int clickTimes;

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("positionName", positionName);
        json.put("sourceName", sourceName);
        json.put("showTimes", showTimes);
        json.put("clickTimes", clickTimes);
        return json;
    }
}
