package com.obnorex.merge.manager;

import com.obnorex.merge.action.ActionResponse;
import com.obnorex.merge.adslot.AdSlot;
import com.obnorex.merge.adslot.PositionConfig;
import com.obnorex.merge.agent.AgentBridge;
import com.obnorex.merge.util.LogInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The ad configuration in force: ConfigResponse writes it, AgentBridge reads it.
 */
public final class AdManager {
    private static AdManager instance;

    public int status;
    public int videoLimitInterval;
    public int interstitialLimitInterval;
    public int splashLimitInterval;
    public int bannerUpdateInterval = 30;
    // Written by the config thread while the UI thread reads them.
    public final List<AdSlot> adSlots = new CopyOnWriteArrayList<>();
    public final List<PositionConfig> positionConfigs = new CopyOnWriteArrayList<>();

    private AdManager() {
    }

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /**
     * Applies a parsed answer of the ad server. A config (20001) has written itself into this
     * manager while it was parsed; a report answer (20003) with code 200 clears what was reported.
     */
    public static void updateConfig(ActionResponse response) {
        LogInfo.info("answer " + response.getActionId() + " code " + response.getCode());
        if (response.getActionId() == 20003 && response.getCode() == 200) {
            AdOperateManager.getInstance().clearReported();
        }
    }

    public void clearAdSlots() {
        for (AdSlot slot : adSlots) {
            slot.destroyBanner();
        }
        adSlots.clear();
    }

    /**
     * Starts a cache round over the slots.
     */
    public void refreshAds() {
        AgentBridge.cacheAd();
    }
}
