/*
 * Adapts vivo native ads to the CacheAdUtil interface for three formats: interstitial, banner and
 * splash. The reward video and message ad methods do nothing. An interstitial is loaded ahead of
 * time into a static field and handed off once to NativeInterstitialActivity through
 * getAdInterstitialItem. A banner runs as a cycle: showBanner loads, showBannerAD draws the view
 * and queues message 1, and the handler then calls updateBanner, which loads again. A splash is
 * loaded on demand, and on fill SplashNativeActivity is started. The formats share mAdSid and
 * mPositionName, and when an ad has no fill the slot is handed back to AgentBridge.
 */
package com.obnorex.merge.agent.vivo;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.tallanex.lib_vivo.R;
import com.obnorex.merge.InterstitialCallback;
import com.obnorex.merge.MessageCallback;
import com.obnorex.merge.RewardVideoCallback;
import com.obnorex.merge.SdkManager;
import com.obnorex.merge.agent.AgentBridge;
import com.obnorex.merge.agent.CacheAdUtil;
import com.obnorex.merge.agent.vivo.activityv.NativeInterstitialActivity;
import com.obnorex.merge.agent.vivo.activityv.SplashNativeActivity;
import com.obnorex.merge.manager.AdOperateManager;
import com.obnorex.merge.util.LogInfo;
import com.obnorex.merge.util.SdkInfo;
import com.vivo.ad.model.AdError;
import com.vivo.ad.nativead.NativeAdListener;
import com.vivo.ad.nativead.NativeResponse;
import com.vivo.mobilead.manager.VivoAdManager;
import com.vivo.mobilead.nativead.NativeAdParams;
import com.vivo.mobilead.nativead.VivoNativeAd;

import java.util.List;

import org.json.JSONObject;

public class CacheVivoNativeUtil implements CacheAdUtil {
    /**
     * Built on the first loadInterstitialAD call and reused afterwards, so the loader keeps the
     * codeId of that first call and later codeIds have no effect.
     */
    VivoNativeAd mInterstitialVivoNativeAd;
    /**
     * Static so the static getter can reach it without this instance. Null means no interstitial
     * is cached, which is what hasInterstitialCache reports.
     */
    private static NativeResponse adInterstitialItem;
    /**
     * mTryCache and mTryShow are only stored here and are read and written through the CacheAdUtil
     * getters and setters at the end of the file.
     */
    private boolean mTryCache;
    private boolean mTryShow;
    String mPositionName;
    private boolean hasBannerCache;
    private boolean hasNativeCache;
    private VivoNativeAd mBannerVivoNativeAd;
    FrameLayout mBannerLayout;
    String mBannerCodeId;
    FrameLayout mWrapBanner;
    /**
     * Main-looper handler whose message 1 drives the banner refresh. It is null before the first
     * showBanner call and after destroyBanner.
     */
    Handler bannerHandler;
    /**
     * Shared by all formats, and each cache or show call overwrites it. Listeners read it when
     * they fire, so a showBanner call made while an interstitial loads changes which sid gets
     * counted for that interstitial's fill.
     */
    String mAdSid;
    RewardVideoCallback rewardCallback;
    InterstitialCallback interstitialCallback;
    private VivoNativeAd mSplashVivoNativeAd;
    private static NativeResponse mSplashAdItem;
    /**
     * Holds the config of the latest showSplash call, because the single splash listener is
     * created once and must read the current config instead of the one it was built with.
     */
    private JSONObject mSplashConfig;

    @Override
    public void init(JSONObject config) {
        // The static flag lives on CacheVivoUtil and is set before the posted init runs, so any
        // later init call returns without posting a second SDK init.
        if (!CacheVivoUtil.mHasInit) {
            CacheVivoUtil.mHasInit = true;
            String appId = config.optString("appId");
            // runOnUiThread runs the SDK init immediately when already on the UI thread, and
            // otherwise queues it.
            SdkInfo.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    VivoAdManager.getInstance().init(SdkInfo.getActivity(), appId);
                }
            });
        }
    }


    @Override
    public void cacheBanner(JSONObject config) {

    }

    @Override
    public void cacheRewardVideo(JSONObject config) {

    }


    @Override
    public void cacheMessageAd(JSONObject config) {

    }

    @Override
    public void showMessageAd(JSONObject config, FrameLayout wrapView, MessageCallback callback) {

    }

    @Override
    public void destroyMessageAd() {

    }

    public void loadInterstitialAD(String codeId) {
        // Both building the loader and calling loadAd happen on the UI thread, whatever thread
        // cacheInterstitialAd was called from.
        SdkInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mInterstitialVivoNativeAd == null) {
                    NativeAdParams.Builder builder = new NativeAdParams.Builder(codeId);
                    mInterstitialVivoNativeAd = new VivoNativeAd(SdkInfo.getActivity(), builder.build(), new NativeAdListener() {
                        @Override
                        public void onADLoaded(List<NativeResponse> list) {
                            // Only the first response is kept, and any others in the list are
                            // dropped. An empty list is only logged, so the slot stays uncached
                            // and AgentBridge is not told.
                            if (list != null && list.size() > 0) {
                                adInterstitialItem = list.get(0);
                                // A fill is counted against mAdSid as it stands at callback time,
                                // and the try-cache state for this network and format pair is
                                // reset.
                                AdOperateManager.getInstance().countFill(mAdSid);
                                AgentBridge.resetTryCache("vivoNative", "Interstitial");
                            } else {
                                LogInfo.info("vivo native 返回广告列表为空");
                            }
                        }

                        @Override
                        public void onNoAD(AdError adError) {
                            LogInfo.info("vivo native error:" + adError.getErrorCode() + " " + adError.getErrorMsg());
                            // No fill passes the interstitial cache request back to AgentBridge
                            // under this adapter's network and format names.
                            AgentBridge.cacheAd("vivoNative", "Interstitial");
                        }
                    });

                }
                // Runs on every call, including the first, so each cacheInterstitialAd issues one
                // new request on the shared loader.
                mInterstitialVivoNativeAd.loadAd();

            }
        });

    }

    /**
     * One-shot handoff: it returns the cached response and clears the field. A second call returns
     * null, and hasInterstitialCache then reports false until the next fill.
     */
    public static NativeResponse getAdInterstitialItem() {
        NativeResponse nativeResponse = adInterstitialItem;
        adInterstitialItem = null;
        return nativeResponse;
    }

    @Override
    public void cacheInterstitialAd(JSONObject config) {
        // org.json's optString returns an empty string for a missing key, so a config without
        // codeId still reaches the loader.
        String codeId = config.optString("codeId");
        mAdSid = config.optString("adSid");
        loadInterstitialAD(codeId);
    }

    @Override
    public boolean hasInterstitialCache() {
        return adInterstitialItem != null;
    }

    @Override
    public void showInterstitial(String positionName, InterstitialCallback callback) {
        LogInfo.info("show vivo native interstitial");
        this.mPositionName = positionName;
        this.interstitialCallback = callback;
        // The ad itself is not put in the intent. It stays in the static field until
        // getAdInterstitialItem is called, and only the position and sid travel as extras.
        Intent intent = new Intent(SdkInfo.getActivity(), NativeInterstitialActivity.class);
        intent.putExtra("positionName", mPositionName);
        intent.putExtra("adSid", mAdSid);
        SdkInfo.getActivity().startActivity(intent);
    }


    //定时 刷新BANNER
    public void updateBanner() {
        LogInfo.info("updateBanner");
        AdOperateManager.getInstance().countRequest(mAdSid);
        loadBannerAD(mBannerCodeId);
    }

    @Override
    public void showBanner(JSONObject config, FrameLayout bannerLayout, FrameLayout wrapLayout) {
        // The layouts and ids are kept in fields because later refreshes and the no-fill fallback
        // run without a config.
        this.mBannerLayout = bannerLayout;
        this.mWrapBanner = wrapLayout;
        mBannerCodeId = config.optString("codeId");
        mPositionName = config.optString("positionName");
        mAdSid = config.optString("adSid");
        // The handler runs on the main looper, so updateBanner and the banner view changes run on
        // the UI thread. It is replaced on every showBanner call, after the refresh queued on the
        // earlier handler is removed.
        if (bannerHandler != null) {
            bannerHandler.removeMessages(1);
        }
        bannerHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                updateBanner();
            }
        };
        // The first banner request is counted here, and each refresh counts its own request in
        // updateBanner.
        AdOperateManager.getInstance().countRequest(mAdSid);
        loadBannerAD(mBannerCodeId);
    }

    @Override
    public boolean hasBannerCache() {
        // Always true, so the caller shows a banner through showBanner without caching one first.
        return true;
    }

    @Override
    public boolean hasMessageCache() {
        return false;
    }

    @Override
    public boolean hasRewardVideoCache() {
        return false;
    }

    @Override
    public void showRewardVideo(String positionName, RewardVideoCallback callback) {

    }

    /**
     * Runs on the caller's thread instead of being posted. Refreshes come from the main-looper
     * handler and so run on the UI thread.
     */
    public void loadBannerAD(String codeId) {
        // Built once with the first codeId, like the interstitial loader. Later showBanner calls
        // with another codeId reuse this loader.
        if (mBannerVivoNativeAd == null) {
            NativeAdParams.Builder builder = new NativeAdParams.Builder(codeId);
            mBannerVivoNativeAd = new VivoNativeAd(SdkInfo.getActivity(), builder.build(), new NativeAdListener() {
                @Override
                public void onADLoaded(List<NativeResponse> list) {
                    // An empty list does nothing: no fallback to AgentBridge and no refresh are
                    // queued.
                    if (list != null && list.size() > 0) {
                        AdOperateManager.getInstance().countFill(mAdSid);
                        AgentBridge.resetTryShow("vivoNative", "Banner");
                        // The first response is drawn immediately instead of being cached.
                        showBannerAD(list.get(0));
                    }
                }

                @Override
                public void onNoAD(AdError adError) {
                    // No fill hands the banner slot back to AgentBridge with the same position and
                    // banner layout. No refresh is scheduled in this case, so the timed cycle ends here.
                    AgentBridge.showBanner(mPositionName, mBannerLayout);
                }
            });

        }
        mBannerVivoNativeAd.loadAd();
    }

    private void showBannerAD(final NativeResponse nativeResponse) {
        if (nativeResponse != null) {
            LogInfo.info("vivo native banner show type:" + nativeResponse.getAdType() + " " + nativeResponse.getDesc());
            // Returning here also skips queuing the refresh, so the banner cycle stops when there
            // is no activity.
            if (SdkInfo.getActivity() == null) {
                return;
            }
            // Each shown banner schedules the next refresh 30 seconds later (1000 * 30 ms) through
            // message 1. The close button and destroyBanner remove message 1 to stop the cycle.
            if (bannerHandler != null) {
                bannerHandler.sendEmptyMessageDelayed(1, 1000 * 30);
            }
            AdOperateManager.getInstance().countShow(mPositionName, mAdSid);
            // Inflated with no parent, then placed as the only child of the wrap layout, so each
            // refresh replaces the previous banner view.
            final LinearLayout bannerView = (LinearLayout) SdkInfo.getActivity().getLayoutInflater().inflate(R.layout.vivo_native_banner, null);
            mWrapBanner.removeAllViews();
            mWrapBanner.addView(bannerView);
            ViewGroup bannerLayout = bannerView.findViewById(R.id.banner_layout);
            AQuery bannerQuery = new AQuery(bannerView);
            LogInfo.info("getIconUrl():" + nativeResponse.getIconUrl());
            LogInfo.info("getImgUrl():" + nativeResponse.getImgUrl());
            LogInfo.info("Title():" + nativeResponse.getTitle());
            LogInfo.info("Desc():" + nativeResponse.getDesc());
            bannerQuery.id(R.id.app_title_view).text(nativeResponse.getTitle());
            bannerQuery.id(R.id.app_desc_view).text(nativeResponse.getDesc());
            // Default button background, kept for non-app ads and for app statuses other than 0
            // and 1.
            Drawable installBtnBackground = SdkInfo.getActivity().getResources().getDrawable(R.drawable.vivo_native_bg_detail_btn);
            Button installBtnView = bannerView.findViewById(R.id.install_btn);
            // ad type 2: app download ad
            if (nativeResponse.getAdType() == 2) {
                bannerView.findViewById(R.id.app_icon_view).setVisibility(View.VISIBLE);
                bannerView.findViewById(R.id.web_icon_view).setVisibility(View.GONE);
                bannerView.findViewById(R.id.app_icon_view).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        nativeResponse.onClicked(v);
                        AdOperateManager.getInstance().countClick(mPositionName, mAdSid);
                    }
                });
                // Prefers the icon URL and falls back to the image URL, or null when both are
                // empty. For example, an empty icon with a non-empty image URL loads the image.
                String imageUrl = (!TextUtils.isEmpty(nativeResponse.getIconUrl())) ? nativeResponse.getIconUrl() : (TextUtils.isEmpty(nativeResponse.getImgUrl()) ? null : nativeResponse.getImgUrl());
                // AQuery's image(url, memCache, fileCache) here skips the memory cache and uses
                // the file cache.
                bannerQuery.id(R.id.app_icon_view).image(imageUrl, false, true);
                // Status 0 switches the button to the install background and status 1 to the
                // detail background. Any other value keeps the default.
                switch (nativeResponse.getAPPStatus()) {
                    case 0:
                        installBtnBackground = SdkInfo.getActivity().getResources().getDrawable(R.drawable.vivo_native_bg_install_btn);
                        break;
                    case 1:
                        installBtnBackground = SdkInfo.getActivity().getResources().getDrawable(R.drawable.vivo_native_bg_detail_btn);
                        break;
                }
            } else {
                bannerView.findViewById(R.id.app_icon_view).setVisibility(View.GONE);
                bannerView.findViewById(R.id.web_icon_view).setVisibility(View.VISIBLE);
                bannerView.findViewById(R.id.web_icon_view).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        nativeResponse.onClicked(v);
                        AdOperateManager.getInstance().countClick(mPositionName, mAdSid);
                    }
                });
                // The order is reversed from the app branch: the image URL comes first and the
                // icon URL is the fallback.
                String imageUrl = (!TextUtils.isEmpty(nativeResponse.getImgUrl())) ? nativeResponse.getImgUrl() : (TextUtils.isEmpty(nativeResponse.getIconUrl()) ? null : nativeResponse.getIconUrl());
                bannerQuery.id(R.id.web_icon_view).image(imageUrl, false, true);
            }

            installBtnView.setBackgroundDrawable(installBtnBackground);


            LogInfo.info("bannerLayout isShown:" + bannerLayout.isShown());
            // Exposure is reported on the inner banner_layout right after it is attached. The log
            // line above records whether it was visible at that moment.
            nativeResponse.onExposured(bannerLayout);
            // The install button reports clicks the same way as the icons, both to the SDK
            // response and to the click count for this position and sid.
            bannerQuery.id(R.id.install_btn).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nativeResponse.onClicked(v);
                    AdOperateManager.getInstance().countClick(mPositionName, mAdSid);
                }
            });
            // Closing stops the refresh and hides the banner through SdkManager, but it keeps the
            // handler. A later showBanner call replaces it.
            bannerQuery.id(R.id.close_btn).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (bannerHandler != null) {
                        bannerHandler.removeMessages(1);
                    }
                    SdkManager.hideBanner();
                }
            });


        }
    }


    @Override
    public void destroyBanner() {
        // Removing message 1 stops the pending refresh. Once the handler is nulled, showBannerAD
        // queues no refresh until showBanner creates a new handler.
        if (bannerHandler != null) {
            bannerHandler.removeMessages(1);
        }
        bannerHandler = null;
    }

    /**
     * Same one-shot handoff as the interstitial getter: it returns the splash response and clears
     * the field.
     */
    public static NativeResponse getSplashAdItem() {
        NativeResponse nativeResponse = mSplashAdItem;
        mSplashAdItem = null;
        return nativeResponse;
    }


    @Override
    public void showSplash(final JSONObject config) {
        // The codeId only matters on the first call, when the loader is built. It is read here
        // before mSplashConfig is replaced.
        final String codeId = config.optString("codeId");
        mAdSid = config.optString("adSid");
        // Counted on every call, before the load, and against this call's adSid.
        AdOperateManager.getInstance().countRequest(mAdSid);
        // As with the other formats, the splash loader is built once and reused. The listener
        // reads the config of the current call.
        mSplashConfig = config;
        if (mSplashVivoNativeAd == null) {
            NativeAdParams.Builder builder = new NativeAdParams.Builder(codeId);
            mSplashVivoNativeAd = new VivoNativeAd(SdkInfo.getActivity(), builder.build(), new NativeAdListener() {
                @Override
                public void onADLoaded(List<NativeResponse> list) {
                    // On fill, the position, sid, appId and codeId are all read from the latest
                    // config, and mPositionName and mAdSid are overwritten for the other formats
                    // too.
                    if (list != null && list.size() > 0) {
                        mSplashAdItem = list.get(0);
                        mPositionName = mSplashConfig.optString("positionName");
                        mAdSid = mSplashConfig.optString("adSid");
                        String appId = mSplashConfig.optString("appId");
                        String posId = mSplashConfig.optString("codeId");
                        AdOperateManager.getInstance().countFill(mAdSid);
                        AgentBridge.resetTryShow("vivoNative", "Splash");
                        LogInfo.info("show vivo native splash");
                        // The response stays in mSplashAdItem for getSplashAdItem. The intent
                        // carries only the ids.
                        Intent intent = new Intent(SdkInfo.getActivity(), SplashNativeActivity.class);
                        intent.putExtra("app_id", appId);
                        intent.putExtra("pos_id", posId);
                        intent.putExtra("positionName", mPositionName);
                        intent.putExtra("adSid", mAdSid);
                        SdkInfo.getActivity().startActivity(intent);
                    } else {
                        LogInfo.info("vivo native ad is null");
                        // An empty list, like onNoAD, falls back to AgentBridge.
                        AgentBridge.showSplash(mSplashConfig.optString("positionName"));
                    }
                }

                @Override
                public void onNoAD(AdError adError) {
                    LogInfo.info("vivo native ad  error:" + adError.getErrorCode() + " " + adError.getErrorMsg());
                    // No fill hands the splash back to AgentBridge under the position name of the
                    // latest config.
                    AgentBridge.showSplash(mSplashConfig.optString("positionName"));
                }
            });
        }
        // A new request is issued on every showSplash call, even when the loader was built
        // earlier.
        mSplashVivoNativeAd.loadAd();

    }

    @Override
    public boolean getTryCache() {
        return mTryCache;
    }

    @Override
    public void setTryCache(boolean tryCache) {
        this.mTryCache = tryCache;
    }

    @Override
    public boolean getTryShow() {
        return mTryShow;
    }

    @Override
    public void setTryShow(boolean tryShow) {
        this.mTryShow = tryShow;
    }
}
