/*
 * Contract of an ad network agent. For each ad type there is a cache call that starts loading from
 * a JSON config, a has-cache check and a show call, plus destroy calls for banner and message ads
 * and a splash show. AgentBridge sets the tryCache and tryShow flags when it picks the agent. It
 * clears them for a whole type once every slot of that type is marked.
 */
package com.obnorex.merge.agent;

import android.widget.FrameLayout;

import com.obnorex.merge.InterstitialCallback;
import com.obnorex.merge.MessageCallback;
import com.obnorex.merge.RewardVideoCallback;

import org.json.JSONObject;

/**
 * One ad network's agent: AdSlot and AgentBridge load and show its ads through this.
 */
public interface CacheAdUtil {
    void init(JSONObject config);

    void cacheInterstitialAd(JSONObject config);

    boolean hasInterstitialCache();

    void showInterstitial(String positionName, InterstitialCallback callback);

    void cacheRewardVideo(JSONObject config);

    boolean hasRewardVideoCache();

    void showRewardVideo(String positionName, RewardVideoCallback callback);

    void cacheBanner(JSONObject config);

    boolean hasBannerCache();

    void showBanner(JSONObject config, FrameLayout bannerLayout, FrameLayout wrapLayout);

    void destroyBanner();

    void cacheMessageAd(JSONObject config);

    boolean hasMessageCache();

    void showMessageAd(JSONObject config, FrameLayout wrapLayout, MessageCallback callback);

    void destroyMessageAd();

    void showSplash(JSONObject config);

    boolean getTryCache();

    void setTryCache(boolean tryCache);

    boolean getTryShow();

    void setTryShow(boolean tryShow);
}
