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
    FrameLayout bannerWrapLayout;
    FrameLayout bannerLayout;
    public CacheAdUtil cacheUtil;
    public String agentName;
    public String type;
    public String appId;
    public String codeId;
    public int priority=0;
    public String adSid;
    public String label;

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

    public final void destroyBanner()
    {

        LogInfo.info("--destroyBanner:" + this.adSid);
        if (cacheUtil!= null) {
            cacheUtil.destroyBanner();
        }
        if ((bannerLayout != null) && (bannerWrapLayout != null)) {
            SdkInfo.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    bannerLayout.removeView(bannerWrapLayout);
                    bannerWrapLayout = null;
                }
            });
        }
    }

    public final void showInterstitial(String paramString, InterstitialCallback paramInterstitialCallback)
    {
        if ("Interstitial".equals(this.type))
        {
            if (cacheUtil!= null) {
                cacheUtil.showInterstitial(paramString, paramInterstitialCallback);
            }
        }
    }

    public final void showMessage(String paramString, FrameLayout paramFrameLayout, MessageCallback paramMessageCallback, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
    {
        if ("Msg".equals(this.type))
        {
            if (cacheUtil== null) {
                return;
            }
            try
            {
                JSONObject option = new JSONObject();
                option.put("positionName", paramString);
                option.put("x", paramInt1);
                option.put("y", paramInt2);
                option.put("width", paramInt3);
                option.put("height", paramInt4);
                cacheUtil.showMessageAd(option, paramFrameLayout, paramMessageCallback);
            }
            catch (JSONException localJSONException)
            {
                localJSONException.printStackTrace();
            }
        }
    }

    public final void showRewardVideo(String paramString, RewardVideoCallback paramRewardVideoCallback)
    {
        if ("RVideo".equals(this.type))
        {
            if (cacheUtil!= null) {
                cacheUtil.showRewardVideo(paramString, paramRewardVideoCallback);
            }
        }
    }

    public final void setTryShow(boolean paramBoolean)
    {
        if (cacheUtil!= null) {
            cacheUtil.setTryShow(paramBoolean);
        }
    }

    public final void showBanner(FrameLayout paramFrameLayout, String paramString)
    {
        if ((paramFrameLayout != null) && ("Banner".equals(this.type)))
        {
            if (cacheUtil== null) {
                return;
            }
            if ((this.bannerWrapLayout != null) && (this.bannerLayout == paramFrameLayout))
            {
                this.bannerLayout = paramFrameLayout;
                this.bannerWrapLayout.removeAllViews();
                LogInfo.info("mWrapBannerLayout:" + this.bannerWrapLayout);
                try
                {
                    JSONObject localJSONObject1 = new JSONObject();
                    localJSONObject1.put("appId", this.appId);
                    localJSONObject1.put("codeId", this.codeId);
                    localJSONObject1.put("positionName", paramString);
                    localJSONObject1.put("adSid", this.adSid);
                    cacheUtil.showBanner(localJSONObject1, this.bannerLayout, this.bannerWrapLayout);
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
            this.bannerLayout = paramFrameLayout;
            this.bannerWrapLayout = ((FrameLayout)LayoutInflater.from(SdkInfo.getActivity()).inflate(R.layout.ad_banner_wrap, null));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2);
            params.gravity = (Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            this.bannerWrapLayout.setLayoutParams(params);
            this.bannerLayout.addView(this.bannerWrapLayout);
            LogInfo.info("mWrapBannerLayout:" + this.bannerWrapLayout);
            try
            {
                JSONObject localJSONObject2 = new JSONObject();
                localJSONObject2.put("appId", this.appId);
                localJSONObject2.put("codeId", this.codeId);
                localJSONObject2.put("positionName", paramString);
                localJSONObject2.put("adSid", this.adSid);
                cacheUtil.showBanner(localJSONObject2, this.bannerLayout, this.bannerWrapLayout);
            }
            catch (JSONException localJSONException)
            {
                localJSONException.printStackTrace();
            }
        }
    }

    public final String toString()
    {
        StringBuilder localStringBuilder = new StringBuilder();
        localStringBuilder.append(getClass().getSimpleName());
        localStringBuilder.append("@");
        localStringBuilder.append(Integer.toHexString(hashCode()));
        localStringBuilder.append("{");
        localStringBuilder.append("adSid:").append(this.adSid);
        localStringBuilder.append(",agent:").append(this.agentName);
        localStringBuilder.append(",type:").append(this.type);
        localStringBuilder.append(",code:").append(this.codeId);
        localStringBuilder.append(",priority:").append(this.priority);
        localStringBuilder.append(",hasCache:").append(hasCache());
        localStringBuilder.append(",tryCache:").append(getTryCache());
        localStringBuilder.append(",tryShow:").append(getTryShow());
        localStringBuilder.append("}");
        return localStringBuilder.toString();
    }
}
