/*
 * Shows a cached vivo native ad as a full-screen interstitial and reports its show and click
 * counts. onCreate inflates the layout, reads the intent extras and posts a message to the
 * handler, which runs showAD 100 ms later. showAD takes the item from CacheVivoNativeUtil, fills
 * the image, title and description, reports the exposure and wires the install button. The adItem
 * field it sets is shared with adClick and the button listener, and close is the only exit path
 * shown, since the back key is swallowed.
 */
package com.obnorex.merge.agent.vivo.activityv;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.androidquery.AQuery;
import com.tallanex.lib_vivo.R;
import com.obnorex.merge.agent.AgentBridge;
import com.obnorex.merge.agent.vivo.CacheVivoNativeUtil;
import com.obnorex.merge.manager.AdOperateManager;
import com.obnorex.merge.util.LogInfo;
import com.vivo.ad.nativead.NativeResponse;

public class NativeInterstitialActivity extends Activity {
    String appid;
    String posid;
    String mAdSid;
    String mPositionName;
    private ViewGroup ad_bg;
    private AQuery mAQuery;

    /**
     * Created while the activity is being constructed, so it posts to the main thread's looper;
     * every message, whatever its what value, runs showAD.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            showAD();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //透明状态栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.vivo_native_interstitial_activity);
        ad_bg = findViewById(R.id.ad_bg);
        mAQuery = new AQuery(this);
        appid = getIntent().getStringExtra("app_id");
        posid = getIntent().getStringExtra("pos_id");
        mPositionName = getIntent().getStringExtra("positionName");
        mAdSid = getIntent().getStringExtra("adSid");
        // The 100 ms delay makes showAD run after onCreate has returned, once the layout has been
        // set.
        handler.sendEmptyMessageDelayed(1, 100);
    }

    private void showAD() {
        // A null item makes the method return before a show is counted, leaving the layout
        // unfilled.
        adItem = CacheVivoNativeUtil.getAdInterstitialItem();
        if (adItem == null) {
            return;
        } else {
            LogInfo.info("vivo native splash show type:" + adItem.getAdType() + " " + adItem.getDesc());
            LogInfo.info("getIconUrl():" + adItem.getIconUrl());
            LogInfo.info("getImgUrl():" + adItem.getImgUrl());
            LogInfo.info("Title():" + adItem.getTitle());
            LogInfo.info("Desc():" + adItem.getDesc());
        }
        AdOperateManager.getInstance().countShow(mPositionName, mAdSid);
        // The large image takes precedence over the icon; when both URLs are empty, neither view's
        // visibility changes and no picture is loaded.
        if (!TextUtils.isEmpty(adItem.getImgUrl())) {
            findViewById(R.id.img_ad).setVisibility(View.VISIBLE);
            findViewById(R.id.img_ad_icon).setVisibility(View.GONE);
            mAQuery.id(R.id.img_ad).image(adItem.getImgUrl(), false, true);
        } else if (!TextUtils.isEmpty(adItem.getIconUrl())) {
            findViewById(R.id.img_ad).setVisibility(View.GONE);
            findViewById(R.id.img_ad_icon).setVisibility(View.VISIBLE);
            mAQuery.id(R.id.img_ad_icon).image(adItem.getIconUrl(), false, true);
        }
        mAQuery.id(R.id.text_title).text(adItem.getTitle());
        mAQuery.id(R.id.text_desc).text(adItem.getDesc());
        LogInfo.info("ad_bg isShown:" + ad_bg.isShown());
        // Exposure is reported only after the image and texts are bound, with the root container
        // as the exposed view.
        adItem.onExposured(ad_bg);
        mAQuery.id(R.id.install_btn).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adItem.onClicked(v);
                AdOperateManager.getInstance().countClick(mPositionName, mAdSid);
            }
        });
        Button installBtnView = findViewById(R.id.install_btn);
        // 动态修改installBtn样式
        if (adItem.getAdType() == 1) {

        } else if (adItem.getAdType() == 2) {
            // Only type 2 restyles the button: status 0 picks the install background, while status
            // 1 or any other value keeps this detail background.
            Drawable drawable = getResources().getDrawable(R.drawable.vivo_native_bg_detail_btn);
            switch (adItem.getAPPStatus()) {
                case 0:
                    drawable = getResources().getDrawable(R.drawable.vivo_native_bg_install_btn);
                    break;
                case 1:
                    drawable = getResources().getDrawable(R.drawable.vivo_native_bg_detail_btn);
                    break;
                default:
                    break;
            }
            installBtnView.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Reports the click the same way as the install button listener, but is guarded against being
     * called before showAD has stored an item.
     */
    public void adClick(View v) {
        LogInfo.info("click ad");
        if (adItem != null) {
            adItem.onClicked(v);
            AdOperateManager.getInstance().countClick(mPositionName, mAdSid);
        }
    }

    /**
     * Calls AgentBridge.cacheAd before reporting the Interstitial close and finishing.
     */
    public void close(View v) {
        LogInfo.info("close");
        AgentBridge.cacheAd();
        AgentBridge.adClose("Interstitial");
        finish();
    }

    NativeResponse adItem;

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Returning true consumes the back key release, so the screen is left only through close.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 禁用菜单的返回键
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

}
