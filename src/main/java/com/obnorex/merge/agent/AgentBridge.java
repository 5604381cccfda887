package com.obnorex.merge.agent;

import android.os.SystemClock;
import android.widget.FrameLayout;

import com.obnorex.merge.InterstitialCallback;
import com.obnorex.merge.RewardVideoCallback;
import com.obnorex.merge.adslot.AdSlot;
import com.obnorex.merge.adslot.PositionConfig;
import com.obnorex.merge.manager.AdManager;
import com.obnorex.merge.manager.AdOperateManager;
import com.obnorex.merge.util.LogInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The mediation: picks the slot that loads or shows an ad, and moves on to the next source when
 * one fails. Each slot's agent carries two marks, tryCache (asked to load) and tryShow (asked to
 * show a banner or splash); a fill or show clears the marks of its type.
 */
public final class AgentBridge {
    private static final HashMap<String, Long> closeTimes = new HashMap<>();

    /**
     * Starts a cache round: each of Interstitial and RVideo without a loaded ad asks its best
     * untried slot to load.
     */
    public static void cacheAd() {
        cacheType(null, "Interstitial");
        cacheType(null, "RVideo");
    }

    /**
     * The agent failed to load an ad of the type: the next source of the type is asked.
     */
    public static void cacheAd(String agent, String type) {
        LogInfo.info(agent + " " + type + " not loaded, next source");
        cacheType(null, type);
    }

    public static void resetTryCache(String agent, String type) {
        clearMarks(type, false);
    }

    public static void resetTryShow(String agent, String type) {
        clearMarks(type, true);
    }

    public static void adClose(String type) {
        synchronized (closeTimes) {
            closeTimes.put(type, SystemClock.elapsedRealtime());
        }
    }

    public static void showInterstitial(String positionName, InterstitialCallback callback) {
        String reason = heldBack("Interstitial", AdManager.getInstance().interstitialLimitInterval);
        AdSlot slot = reason == null ? loadedSlot(positionName, "Interstitial") : null;
        if (slot != null) {
            slot.showInterstitial(positionName, callback);
            return;
        }
        if (reason == null) {
            reason = "no interstitial loaded for " + positionName;
            // The position's own slots load, so that its next call can show.
            cacheType(positionName, "Interstitial");
            cacheType(null, "RVideo");
        }
        LogInfo.info(reason);
        if (callback != null) {
            callback.onFail(reason);
        }
    }

    public static void showRewardVideo(String positionName, RewardVideoCallback callback) {
        String reason = heldBack("RVideo", AdManager.getInstance().videoLimitInterval);
        AdSlot slot = reason == null ? loadedSlot(positionName, "RVideo") : null;
        if (slot != null) {
            slot.showRewardVideo(positionName, callback);
            return;
        }
        if (reason == null) {
            reason = "no reward video loaded for " + positionName;
            cacheType(null, "Interstitial");
            cacheType(positionName, "RVideo");
        }
        LogInfo.info(reason);
        if (callback != null) {
            callback.onVideoError(-1, reason);
        }
    }

    public static void showBanner(String positionName, FrameLayout layout) {
        AdSlot slot = takeNext(positionName, "Banner", true);
        if (slot != null) {
            slot.showBanner(layout, positionName);
        }
    }

    /**
     * Destroys every banner slot's banner; their wraps leave the game's layout.
     */
    public static void clearBanner() {
        for (AdSlot slot : AdManager.getInstance().adSlots) {
            if ("Banner".equals(slot.type)) {
                slot.destroyBanner();
            }
        }
    }

    public static void showSplash(String positionName) {
        AdSlot slot = takeNext(positionName, "Splash", true);
        if (slot == null) {
            return;
        }
        try {
            JSONObject config = new JSONObject();
            config.put("positionName", positionName);
            config.put("adSid", slot.adSid);
            config.put("appId", slot.appId);
            config.put("codeId", slot.codeId);
            slot.cacheUtil.showSplash(config);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the best untried slot of the type to load, unless one is loaded; with a position, only
     * the slots that the position takes count.
     */
    private static void cacheType(String positionName, String type) {
        if (loadedSlot(positionName, type) != null) {
            return;
        }
        AdSlot slot = takeNext(positionName, type, false);
        if (slot == null) {
            return;
        }
        try {
            JSONObject config = new JSONObject();
            config.put("appId", slot.appId);
            config.put("appKey", slot.label);
            config.put("codeId", slot.codeId);
            config.put("adSid", slot.adSid);
            AdOperateManager.getInstance().countRequest(slot.adSid);
            if ("Interstitial".equals(type)) {
                slot.cacheUtil.cacheInterstitialAd(config);
            } else {
                slot.cacheUtil.cacheRewardVideo(config);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Why an ad of the type may not show yet: fewer than the interval's seconds since its last
     * close. Null when it may show.
     */
    private static String heldBack(String type, int intervalSeconds) {
        Long closed;
        synchronized (closeTimes) {
            closed = closeTimes.get(type);
        }
        long waited = closed == null ? Long.MAX_VALUE : SystemClock.elapsedRealtime() - closed;
        if (waited < intervalSeconds * 1000L) {
            return type + " held back: " + (intervalSeconds * 1000L - waited) / 1000 + " s left of its interval";
        }
        return null;
    }

    private static AdSlot loadedSlot(String positionName, String type) {
        for (AdSlot slot : slotsFor(positionName, type)) {
            if (slot.hasCache()) {
                return slot;
            }
        }
        return null;
    }

    /**
     * Marks and returns the best unmarked slot; when every slot is marked, the marks of the type
     * are cleared and nothing is returned this time.
     */
    private static synchronized AdSlot takeNext(String positionName, String type, boolean show) {
        for (AdSlot slot : slotsFor(positionName, type)) {
            if (!(show ? slot.getTryShow() : slot.getTryCache())) {
                if (show) {
                    slot.setTryShow(true);
                } else {
                    slot.cacheUtil.setTryCache(true);
                }
                return slot;
            }
        }
        clearMarks(type, show);
        return null;
    }

    private static synchronized void clearMarks(String type, boolean show) {
        for (AdSlot slot : AdManager.getInstance().adSlots) {
            if (type.equals(slot.type) && slot.cacheUtil != null) {
                if (show) {
                    slot.setTryShow(false);
                } else {
                    slot.cacheUtil.setTryCache(false);
                }
            }
        }
    }

    /**
     * The slots of the type with an agent, higher priority first. With a position whose config
     * exists, that config must take the type and name the slot's agent among its suppliers.
     */
    private static ArrayList<AdSlot> slotsFor(String positionName, String type) {
        PositionConfig position = null;
        for (PositionConfig config : AdManager.getInstance().positionConfigs) {
            if (config.name.equals(positionName)) {
                position = config;
            }
        }
        ArrayList<AdSlot> slots = new ArrayList<>();
        for (AdSlot slot : AdManager.getInstance().adSlots) {
            if (type.equals(slot.type) && slot.cacheUtil != null && (position == null
                    || position.unitTypes.contains(type) && position.suppliers.contains(slot.agentName))) {
                slots.add(slot);
            }
        }
        Collections.sort(slots, new Comparator<AdSlot>() {
            @Override
            public int compare(AdSlot a, AdSlot b) {
                return b.priority - a.priority;
            }
        });
        return slots;
    }
}
