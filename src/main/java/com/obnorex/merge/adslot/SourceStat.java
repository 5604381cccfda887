/*
 * Counter record for one ad source, kept by AdOperateManager. toJson writes its name and four
 * counts under keys equal to the field names, for a report.
 */
package com.obnorex.merge.adslot;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests, fills, shows and clicks of one ad source (adSid).
 */
public final class SourceStat {
    public String sourceName;
    public int requestTimes;
    public int fillTimes;
    public int showTimes;
    public int clickTimes;

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("sourceName", sourceName);
        json.put("requestTimes", requestTimes);
        json.put("fillTimes", fillTimes);
        json.put("showTimes", showTimes);
        json.put("clickTimes", clickTimes);
        return json;
    }
}
