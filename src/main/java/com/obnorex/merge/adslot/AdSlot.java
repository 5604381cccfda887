/*
 * Represents one configured ad slot and forwards show, cache and query calls to its cacheUtil. The
 * type string ("Interstitial", "RVideo", "Banner", "Msg" or "Splash") decides which cacheUtil
 * method runs. A call for the wrong type, or with no cacheUtil, does nothing or returns false.
 * Banner display keeps two views across calls: bannerLayout is the host container and
 * bannerWrapLayout is the wrapper inflated into it. showBanner creates or reuses these views, and
 * destroyBanner takes the wrapper out again.
 */
package com.obnorex.merge.adslot;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.example.mesdk.R;
import com.obnorex.merge.InterstitialCallback;
import com.obnorex.merge.MessageCallback;
import com.obnorex.merge.RewardVideoCallback;
import com.obnorex.merge.agent.CacheAdUtil;
import com.obnorex.merge.util.LogInfo;
import com.obnorex.merge.util.SdkInfo;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdSlot
{
    /**
     * Inflated by showBanner and added to bannerLayout; it is null before the first banner and
     * again once destroyBanner's posted removal has run.
     */
    FrameLayout bannerWrapLayout;
    /**
     * Host container from the last showBanner call; destroyBanner leaves it set, so it is non-null
     * whenever bannerWrapLayout is.
     */
    FrameLayout bannerLayout;
    /**
     * Every ad operation goes through this; while it is null, queries return false and show calls
     * return without effect.
     */
    public CacheAdUtil cacheUtil;
    public String agentName;
    public String type;
    public String appId;
    public String codeId;
    /**
     * Defaults to 0 and is read here only by toString.
     */
    public int priority=0;
    public String adSid;
    public String label;

    /**
     * Picks the cache check that matches type; for example a "Msg" slot with cacheUtil null falls
     * through to the final false, while an unrecognised type is always false.
     */
    public final boolean hasCache()
    {
        if ("Interstitial".equals(this.type))
        {
            if (cacheUtil!= null) {
                return cacheUtil.hasInterstitialCache();
            }
        }
        else if ("RVideo".equals(this.type))
        {
            if (cacheUtil!= null) {
                return cacheUtil.hasRewardVideoCache();
            }
        }
        else
        {
            if ("Banner".equals(this.type))
            {
                if (cacheUtil!= null) {
                    return cacheUtil.hasBannerCache();
                }
                return false;
            }
            if ("Msg".equals(this.type))
            {
                if (cacheUtil!= null) {
                    return cacheUtil.hasMessageCache();
                }
            }
            else if ("Splash".equals(this.type)) {
                // Splash reports a cache even when cacheUtil is null.
                return true;
            }
        }
        return false;
    }

    public final boolean getTryCache()
    {
        if (cacheUtil!= null) {
            return cacheUtil.getTryCache();
        }
        return false;
    }

    public final boolean getTryShow()
    {
        if (cacheUtil!= null) {
            return cacheUtil.getTryShow();
        }
        return false;
    }

    /**
     * cacheUtil is told first; the wrapper is removed and the field cleared only later, when the
     * posted Runnable runs on the UI thread.
     */
    public final void destroyBanner()
    {

        LogInfo.info("--destroyBanner:" + this.adSid);
        if (cacheUtil!= null) {
            cacheUtil.destroyBanner();
        }
        if ((bannerLayout != null) && (bannerWrapLayout != null)) {
            // Android views may only be changed on the UI thread, so the removal goes through the
            // SDK's activity.
            SdkInfo.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    bannerLayout.removeView(bannerWrapLayout);
                    bannerWrapLayout = null;
                }
            });
        }
    }

    public final void showInterstitial(String positionName, InterstitialCallback callback)
    {
        if ("Interstitial".equals(this.type))
        {
            if (cacheUtil!= null) {
                cacheUtil.showInterstitial(positionName, callback);
            }
        }
    }

    /**
     * Packs the position name and the x, y, width and height values unchanged into one JSON option
     * for cacheUtil; if building it throws, the trace is printed and no ad is shown.
     */
    public final void showMessage(String positionName, FrameLayout layout, MessageCallback callback, int x, int y, int width, int height)
    {
        if ("Msg".equals(this.type))
        {
            if (cacheUtil== null) {
                return;
            }
            try
            {
                JSONObject option = new JSONObject();
                option.put("positionName", positionName);
                option.put("x", x);
                option.put("y", y);
                option.put("width", width);
                option.put("height", height);
                cacheUtil.showMessageAd(option, layout, callback);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    public final void showRewardVideo(String positionName, RewardVideoCallback callback)
    {
        if ("RVideo".equals(this.type))
        {
            if (cacheUtil!= null) {
                cacheUtil.showRewardVideo(positionName, callback);
            }
        }
    }

    /**
     * Silently dropped when cacheUtil is null, so getTryShow keeps returning false.
     */
    public final void setTryShow(boolean tryShow)
    {
        if (cacheUtil!= null) {
            cacheUtil.setTryShow(tryShow);
        }
    }

    /**
     * Does nothing for a null layout, a non-Banner slot or a missing cacheUtil; otherwise it
     * reuses or rebuilds the wrapper and then passes appId, codeId, positionName and adSid to
     * cacheUtil.
     */
    public final void showBanner(FrameLayout layout, String positionName)
    {
        if ((layout != null) && ("Banner".equals(this.type)))
        {
            if (cacheUtil== null) {
                return;
            }
            // Same host and a live wrapper: the wrapper is kept in place and only emptied.
            if ((this.bannerWrapLayout != null) && (this.bannerLayout == layout))
            {
                this.bannerLayout = layout;
                // Clears the previous banner's views so the new banner does not stack on top of
                // them.
                this.bannerWrapLayout.removeAllViews();
                LogInfo.info("mWrapBannerLayout:" + this.bannerWrapLayout);
                try
                {
                    JSONObject config = new JSONObject();
                    config.put("appId", this.appId);
                    config.put("codeId", this.codeId);
                    config.put("positionName", positionName);
                    config.put("adSid", this.adSid);
                    cacheUtil.showBanner(config, this.bannerLayout, this.bannerWrapLayout);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                return;
            }
            // A wrapper left in another container is taken out before the new one is made.
            if (this.bannerWrapLayout != null) {
                this.bannerLayout.removeView(this.bannerWrapLayout);
            }
            this.bannerLayout = layout;
            // Inflating with a null parent drops the root's XML layout params, which is why
            // explicit params are set next.
            this.bannerWrapLayout = (FrameLayout) LayoutInflater.from(SdkInfo.getActivity()).inflate(R.layout.ad_banner_wrap, null);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // Full width and wrapped height, pinned to the bottom centre of the host.
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            this.bannerWrapLayout.setLayoutParams(params);
            this.bannerLayout.addView(this.bannerWrapLayout);
            LogInfo.info("mWrapBannerLayout:" + this.bannerWrapLayout);
            try
            {
                JSONObject config = new JSONObject();
                config.put("appId", this.appId);
                config.put("codeId", this.codeId);
                config.put("positionName", positionName);
                config.put("adSid", this.adSid);
                cacheUtil.showBanner(config, this.bannerLayout, this.bannerWrapLayout);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Calls hasCache, getTryCache and getTryShow, so it queries cacheUtil; output looks like
     * AdSlot@1b6d3586{adSid:…,agent:…,type:Banner,…}.
     */
    public final String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName());
        builder.append("@");
        builder.append(Integer.toHexString(hashCode()));
        builder.append("{");
        builder.append("adSid:").append(this.adSid);
        builder.append(",agent:").append(this.agentName);
        builder.append(",type:").append(this.type);
        builder.append(",code:").append(this.codeId);
        builder.append(",priority:").append(this.priority);
        builder.append(",hasCache:").append(hasCache());
        builder.append(",tryCache:").append(getTryCache());
        builder.append(",tryShow:").append(getTryShow());
        builder.append("}");
        return builder.toString();
    }
}
