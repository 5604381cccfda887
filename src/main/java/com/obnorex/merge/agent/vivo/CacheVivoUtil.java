/*
 * Adapts the vivo ad SDK to the CacheAdUtil contract, so interstitial, rewarded video, banner and
 * splash ads from this source can be loaded, shown and counted. Cache methods read codeId and
 * adSid from the JSON config and build the SDK ad on the activity's UI thread. Listener callbacks
 * then set readiness, report request, fill, show and click counts to AdOperateManager, and tell
 * AgentBridge to reload, reset its retry state or close. Show methods store the position name and
 * the caller's callback in fields that the listeners read later. mPositionName and mAdSid are
 * shared by every ad type, so counts use whatever the most recent call stored.
 */
package com.obnorex.merge.agent.vivo;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.obnorex.merge.InterstitialCallback;
import com.obnorex.merge.MessageCallback;
import com.obnorex.merge.RewardVideoCallback;
import com.obnorex.merge.agent.AgentBridge;
import com.obnorex.merge.agent.CacheAdUtil;
import com.obnorex.merge.agent.vivo.activityv.SplashActivity;
import com.obnorex.merge.manager.AdOperateManager;
import com.obnorex.merge.util.LogInfo;
import com.obnorex.merge.util.SdkInfo;
import com.vivo.ad.video.VideoAdListener;
import com.vivo.ad.video.VideoAdResponse;
import com.vivo.mobilead.banner.BannerAdParams;
import com.vivo.mobilead.banner.VivoBannerAd;
import com.vivo.mobilead.interstitial.InterstitialAdParams;
import com.vivo.mobilead.interstitial.VivoInterstitialAd;
import com.vivo.mobilead.listener.IAdListener;
import com.vivo.mobilead.manager.VivoAdManager;
import com.vivo.mobilead.model.VivoAdError;
import com.vivo.mobilead.video.VideoAdParams;
import com.vivo.mobilead.video.VivoVideoAd;

import org.json.JSONObject;

public class CacheVivoUtil implements CacheAdUtil {

    /**
     * Static, so the SDK init runs once per process no matter how many instances exist. It is set
     * before the posted runnable runs, so a repeat call made before the SDK finishes initialising
     * also skips.
     */
    static boolean mHasInit = false;

    /**
     * Set by every show method and read by the listeners when they fire, so counts and rewards go
     * to the position of the most recent show of any ad type.
     */
    String mPositionName;

    VivoVideoAd mVivoVideoAd;
    VivoInterstitialAd mVivoInterstitialAd;
    VideoAdResponse mVideoAdResponse;
    VivoBannerAd mVivoBanner;
    /**
     * mBannerLayout is the caller's layout, handed back to AgentBridge when a banner fails;
     * mWrapBanner is the container that receives the SDK's banner view.
     */
    FrameLayout mBannerLayout, mWrapBanner;

    /**
     * Readiness flags set by onAdReady and onAdLoad; both start false, with or without the
     * initialiser.
     */
    boolean hasInterstitialCache, hasRewardVideoCache = false;

    /**
     * Lets onAdClosed tell a close caused by destroyBanner apart from any other close; showBanner
     * resets it for each new banner.
     */
    private boolean triggerDestroy = false;

    InterstitialCallback interstitialCallback;
    RewardVideoCallback rewardCallback;
    /**
     * Written by every cache and show call, so the last one wins for all ad types.
     */
    String mAdSid;

    @Override
    public void init(JSONObject jObj) {
        if (!mHasInit) {
            mHasInit = true;
            final String appId = jObj.optString("appId");
            // appId is read before posting so the runnable captures it as a final local.
            SdkInfo.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    VivoAdManager.getInstance().init(SdkInfo.getActivity(), appId);
                }
            });
        }
    }

    @Override
    public void cacheInterstitialAd(JSONObject jObj) {
        LogInfo.info("cache vivo interstitial");
        // Cleared before the asynchronous load, as for the reward video, so the new ad reads as
        // ready only after onAdReady.
        hasInterstitialCache = false;
        final String codeId = jObj.optString("codeId");
        mAdSid = jObj.optString("adSid");
        SdkInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InterstitialAdParams.Builder builder = new InterstitialAdParams.Builder(codeId);
                // Each cache call replaces the previous interstitial object; its listener reads
                // the callback and position fields only when each event fires.
                mVivoInterstitialAd = new VivoInterstitialAd(SdkInfo.getActivity(), builder.build(), new IAdListener() {
                    @Override
                    public void onAdShow() {
                        if (interstitialCallback != null) {
                            interstitialCallback.onAdShow();
                        }
                        AdOperateManager.getInstance().countShow(mPositionName, mAdSid);
                    }

                    @Override
                    public void onAdFailed(VivoAdError vivoAdError) {
                        if (interstitialCallback != null) {
                            // Load failures also reach the caller's onFail if a callback from an
                            // earlier show is still stored.
                            interstitialCallback.onFail(vivoAdError.getErrorMsg());
                        }
                        // Reports the failed load to AgentBridge with this source and ad type.
                        AgentBridge.cacheAd("vivo", "Interstitial");
                    }

                    @Override
                    public void onAdReady() {
                        hasInterstitialCache = true;
                        AdOperateManager.getInstance().countFill(mAdSid);
                        // A successful fill clears AgentBridge's retry state for this source's
                        // interstitials.
                        AgentBridge.resetTryCache("vivo", "Interstitial");
                    }

                    @Override
                    public void onAdClick() {
                        if (interstitialCallback != null) {
                            interstitialCallback.onAdClicked();
                        }
                        AdOperateManager.getInstance().countClick(mPositionName, mAdSid);
                    }

                    @Override
                    public void onAdClosed() {
                        // A new load is requested before the close is reported and before the
                        // caller hears onAdClosed.
                        AgentBridge.cacheAd();
                        AgentBridge.adClose("Interstitial");
                        if (interstitialCallback != null) {
                            interstitialCallback.onAdClosed();
                        }
                    }
                });
                mVivoInterstitialAd.load();
            }
        });
    }

    @Override
    public boolean hasInterstitialCache() {
        // Both checks are needed: the flag is cleared at the start of each cache call, and the ad
        // object exists only once the posted runnable has run.
        return mVivoInterstitialAd != null && hasInterstitialCache;
    }

    @Override
    public void showInterstitial(String positionName, InterstitialCallback callback) {
        mPositionName = positionName;
        interstitialCallback = callback;
        // The flag is cleared before showAd, so a second show before the next onAdReady does
        // nothing. When no ad is ready, the callback is stored but the caller gets no event.
        if (mVivoInterstitialAd != null && hasInterstitialCache) {
            hasInterstitialCache = false;
            mVivoInterstitialAd.showAd();
        }
    }

    @Override
    public void cacheRewardVideo(JSONObject jObj) {
        // Reward readiness is actually judged by mVideoAdResponse; this flag is only set and
        // cleared.
        hasRewardVideoCache = false;
        final String codeId = jObj.optString("codeId");
        mAdSid = jObj.optString("adSid");
        SdkInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VideoAdParams.Builder builder = new VideoAdParams.Builder(codeId);
                mVivoVideoAd = new VivoVideoAd(SdkInfo.getActivity(), builder.build(), new VideoAdListener() {
                    // onNetError, onRequestLimit and onFrequency have empty bodies, so these
                    // outcomes reach neither AgentBridge nor the caller.
                    @Override
                    public void onNetError(String errormsg) {
                    }

                    @Override
                    public void onRequestLimit() {
                    }

                    @Override
                    public void onAdLoad(VideoAdResponse videoAdResponse) {
                        // The response is what showRewardVideo plays; keeping it marks the video
                        // as ready.
                        mVideoAdResponse = videoAdResponse;
                        hasRewardVideoCache = true;
                        AdOperateManager.getInstance().countFill(mAdSid);
                        AgentBridge.resetTryCache("vivo", "RVideo");
                    }

                    @Override
                    public void onFrequency() {
                    }

                    @Override
                    public void onAdFailed(String errormsg) {
                        AgentBridge.cacheAd("vivo", "RVideo");
                    }

                    @Override
                    public void onVideoStart() {
                        if (rewardCallback != null) {
                            rewardCallback.onAdShow();
                        }
                        AdOperateManager.getInstance().countShow(mPositionName, mAdSid);
                    }

                    @Override
                    public void onVideoCompletion() {
                        if (rewardCallback != null) {
                            rewardCallback.onVideoComplete();
                            // The reward is fixed: name "reward", amount 1. It is given once per
                            // completion and only if a callback was passed to showRewardVideo.
                            rewardCallback.onReward(mPositionName, "reward", 1);
                        }
                    }

                    @Override
                    public void onVideoClose(int code) {
                        // Clears the activity bridge set in showRewardVideo. Both close paths,
                        // with or without completion, do the same cleanup, reload and close
                        // report.
                        ActivityBridgeHolder.setActivityBridge(null);
                        AgentBridge.cacheAd();
                        AgentBridge.adClose("RVideo");
                        if (rewardCallback != null) {
                            rewardCallback.onAdClose();
                        }
                    }

                    @Override
                    public void onVideoCloseAfterComplete() {
                        ActivityBridgeHolder.setActivityBridge(null);
                        AgentBridge.cacheAd();
                        AgentBridge.adClose("RVideo");
                        if (rewardCallback != null) {
                            rewardCallback.onAdClose();
                        }
                    }

                    @Override
                    public void onVideoError(String msg) {
                        LogInfo.error("vivo video error:" + msg);
                        // A playback error triggers a reload and passes the message to the caller
                        // with error code 0.
                        AgentBridge.cacheAd("vivo", "RVideo");
                        if (rewardCallback != null) {
                            rewardCallback.onVideoError(0, msg);
                        }
                    }
                });
                mVivoVideoAd.loadAd();
            }
        });
    }

    @Override
    public boolean hasRewardVideoCache() {
        // True from onAdLoad until the next show, because showRewardVideo nulls the response after
        // starting playback.
        return mVideoAdResponse != null;
    }

    @Override
    public void showRewardVideo(String positionName, RewardVideoCallback callback) {
        LogInfo.info("show vivo reward");
        mPositionName = positionName;
        rewardCallback = callback;
        if (mVideoAdResponse != null) {
            // The SDK ad's activity bridge goes into ActivityBridgeHolder before playback starts.
            // Nulling the response afterwards means each loaded video plays once.
            ActivityBridgeHolder.setActivityBridge(mVivoVideoAd.getActivityBridge());
            mVideoAdResponse.playVideoAD(SdkInfo.getActivity());
            mVideoAdResponse = null;
        }
    }

    @Override
    public boolean hasBannerCache() {
        // Always true, because banners are not preloaded; showBanner creates and loads each one on
        // demand.
        return true;
    }

    @Override
    public void showBanner(JSONObject jObj, FrameLayout bannerLayout, FrameLayout wrapLayout) {
        // Reset so that closes of this new banner reach AgentBridge.clearBanner.
        triggerDestroy = false;
        LogInfo.info("showBanner triggerDestroy:" + triggerDestroy);
        mBannerLayout = bannerLayout;
        mWrapBanner = wrapLayout;
        mPositionName = jObj.optString("positionName");
        mAdSid = jObj.optString("adSid");
        String codeId = jObj.optString("codeId");
        // Banners count their request here because each show is also a fresh load.
        AdOperateManager.getInstance().countRequest(mAdSid);
        BannerAdParams.Builder builder = new BannerAdParams.Builder(codeId);
        // Sets a 30-second refresh interval.
        builder.setRefreshIntervalSeconds(30);
        mVivoBanner = new VivoBannerAd(SdkInfo.getActivity(), builder.build(), new IAdListener() {
            @Override
            public void onAdShow() {
                AdOperateManager.getInstance().countShow(mPositionName, mAdSid);
                // A banner that appears clears AgentBridge's retry-show state for vivo banners.
                AgentBridge.resetTryShow("vivo", "Banner");
            }

            @Override
            public void onAdFailed(VivoAdError vivoAdError) {
                LogInfo.info("vivo banner error:" + vivoAdError.getErrorCode() + " " + vivoAdError.getErrorMsg());
                // On failure the position is handed back to AgentBridge with the game's banner
                // layout, which can fill it from another source.
                AgentBridge.showBanner(mPositionName, mBannerLayout);
            }

            @Override
            public void onAdReady() {
                AdOperateManager.getInstance().countFill(mAdSid);
            }

            @Override
            public void onAdClick() {
                AdOperateManager.getInstance().countClick(mPositionName, mAdSid);
            }

            @Override
            public void onAdClosed() {
                LogInfo.info("vivo banner closed");
                // A close caused by destroyBanner returns early, so only other closes clear the
                // banner through AgentBridge.
                if (triggerDestroy) {
                    return;
                }
                AgentBridge.clearBanner();
            }
        });
        View adView = mVivoBanner.getAdView();
        // If the SDK returns no view, nothing is added to the wrap layout.
        if (adView != null) {
            mWrapBanner.addView(adView);
        }
    }

    /**
     * Banner caching does nothing, because showBanner loads directly.
     */
    @Override
    public void cacheBanner(JSONObject jObj) {

    }

    /**
     * Message ads do nothing for this source: caching, showing and destroying are empty, and
     * hasMessageCache always reports false.
     */
    @Override
    public void cacheMessageAd(JSONObject jObj) {

    }

    @Override
    public boolean hasMessageCache() {
        return false;
    }

    @Override
    public void showMessageAd(JSONObject jObj, FrameLayout wrapLayout, MessageCallback callback) {

    }

    @Override
    public void destroyBanner() {
        LogInfo.info("destroy mVivoBanner:" + mVivoBanner);
        if (mVivoBanner != null) {
            // Set before destroy() so that an onAdClosed fired while the banner is torn down sees
            // the flag.
            triggerDestroy = true;
            LogInfo.info("triggerDestroy:" + triggerDestroy);
            mVivoBanner.destroy();
        }
    }

    @Override
    public void destroyMessageAd() {

    }

    @Override
    public void showSplash(JSONObject jObj) {
        // Splash ads are shown in a separate SplashActivity. The config is passed as intent
        // extras, with appId and codeId under the keys app_id and pos_id.
        mPositionName = jObj.optString("positionName");
        mAdSid = jObj.optString("adSid");
        String appId = jObj.optString("appId");
        String codeId = jObj.optString("codeId");
        AdOperateManager.getInstance().countRequest(mAdSid);
        LogInfo.info("show vivo splash");
        Intent intent = new Intent(SdkInfo.getActivity(), SplashActivity.class);
        intent.putExtra("app_id", appId);
        intent.putExtra("pos_id", codeId);
        intent.putExtra("positionName", mPositionName);
        intent.putExtra("adSid", mAdSid);
        SdkInfo.getActivity().startActivity(intent);
    }

    /**
     * mTryCache and mTryShow are plain per-instance flags with no logic here; they are only stored
     * and returned through the CacheAdUtil accessors below.
     */
    private boolean mTryCache;

    @Override
    public boolean getTryCache() {
        return mTryCache;
    }

    @Override
    public void setTryCache(boolean tryCache) {
        mTryCache = tryCache;
    }

    private boolean mTryShow;

    @Override
    public boolean getTryShow() {
        return mTryShow;
    }

    @Override
    public void setTryShow(boolean tryShow) {
        mTryShow = tryShow;
    }

}
