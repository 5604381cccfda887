/*
 * Follows one interstitial's counts from the click to the server. AdCache keeps per-source and
 * per-position stats across starts, and each start reports them as actionId 20002, signed over
 * biz. The stored counts stay while the server answers code 500 and are gone after it answers code
 * 200. restart mimics a new process by clearing AdOperateManager's singleton and starting again.
 */
package com.obnorex.merge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.view.ViewGroup;

import com.obnorex.merge.adslot.PosLog;
import com.obnorex.merge.adslot.SourceStat;
import com.obnorex.merge.agent.AgentBridge;
import com.obnorex.merge.cache.AdCache;
import com.obnorex.merge.manager.AdOperateManager;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * What an ad did is counted, kept, and reported at the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportTest extends SdkTestSupport {

    @Test
    public void countsOfAShownAdAreKeptAndReportedUntilTheServerTakesThem() throws Exception {
        configAnswer = config(vivo("v-int/s-int/1", null, null, null), position("level_end", "Interstitial", "vivo"));
        startGame();
        AgentBridge.showInterstitial("level_end", new Recorder());
        idle();
        // Clicking the dialog's first content view counts one click for both the source and the
        // position.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0).performClick();

        SourceStat source = AdCache.loadSourceStats(game).get(0);
        assertEquals("s-int", source.sourceName);
        assertEquals(1, source.requestTimes);
        assertEquals(1, source.fillTimes);
        assertEquals(1, source.showTimes);
        assertEquals(1, source.clickTimes);
        PosLog position = AdCache.loadPositionStats(game).get(0);
        assertEquals("level_end", position.positionName);
        assertEquals(1, position.clickTimes);

        // A restart whose config has no slots, so nothing new is counted; the server refuses the report.
        configAnswer = config("", position("level_end", "Interstitial", "vivo"));
        restart();
        JSONObject report = received.get(received.size() - 1);
        JSONObject biz = report.getJSONObject("biz");
        // The report renames SourceStat's counts: requestTimes, fillTimes, showTimes and
        // clickTimes become reqs, matcheds, impressions and clicks under adSid.
        assertEquals("{\"adSid\":\"s-int\",\"reqs\":1,\"matcheds\":1,\"impressions\":1,\"clicks\":1}",
                biz.getJSONArray("unitLogs").getJSONObject(0).toString());
        // A position entry carries its name and the adSid it showed from, with impressions and
        // clicks only.
        assertEquals("{\"name\":\"level_end\",\"adSid\":\"s-int\",\"impressions\":1,\"clicks\":1}",
                biz.getJSONArray("posLogs").getJSONObject(0).toString());
        // The sign is the MD5 of biz's JSON text with the salt appended. %032x on a positive
        // BigInteger keeps leading zeros, which gives 32 hex digits.
        byte[] md5 = MessageDigest.getInstance("MD5").digest((biz + "YOUR_SIGN_SALT").getBytes(StandardCharsets.UTF_8));
        assertEquals(String.format("%032x", new BigInteger(1, md5)), report.getString("sign"));
        // The default answer, code 500, left the counts stored.
        assertEquals(1, AdCache.loadSourceStats(game).get(0).clickTimes);

        reportAnswer = "{\"actionId\":20003,\"code\":200,\"msg\":\"ok\"}";
        restart();
        // The second restart still sends its report as 20002; after the code 200 answer, both
        // stats lists read back as null rather than empty.
        assertEquals(20002, received.get(received.size() - 1).getInt("actionId"));
        assertNull(AdCache.loadSourceStats(game));
        assertNull(AdCache.loadPositionStats(game));
    }

    /** The game starts again in a new process. */
    private void restart() throws Exception {
        // Only AdOperateManager's singleton is reset; AdCache's stored data is kept, as it would
        // be across processes.
        Field instance = AdOperateManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        startGame();
    }
}
