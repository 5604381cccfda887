/*
 * Shows a cached vivo native ad as a splash screen, with the app's icon, name and version and a
 * five-second skip countdown. onCreate binds the views, fills in the app info and posts two
 * handler messages: what 1 runs showAD after 100 ms, and what 2 starts updateJump after 1000 ms.
 * updateJump re-posts itself each second until the count reaches zero and then closes. showAD
 * reads the ad from CacheVivoNativeUtil into adItem, which the install button listener and adClick
 * share. The back key is swallowed, so the screen ends through the countdown, the countdown label
 * or jumpView; a skip removes the pending messages.
 */
package com.obnorex.merge.agent.vivo.activityv;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.tallanex.lib_vivo.R;
import com.obnorex.merge.agent.AgentBridge;
import com.obnorex.merge.agent.vivo.CacheVivoNativeUtil;
import com.obnorex.merge.manager.AdOperateManager;
import com.obnorex.merge.util.LogInfo;
import com.vivo.ad.nativead.NativeResponse;

public class SplashNativeActivity extends Activity {
    String mPositionName;
    String mAdSid;
    private ViewGroup ad_bg;
    private AQuery mAQuery;
    /**
     * Seconds left before the automatic close; it is shown in the label and decremented only by
     * updateJump.
     */
    private int countdown = 5;

    private TextView jumpTitle;

    /**
     * Dispatches on msg.what: 1 shows the ad, 2 ticks the countdown, and any other value is
     * ignored.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 1: {
                    showAD();
                    break;
                }
                case 2: {
                    updateJump();
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vivo_native_splash_activity);
        ad_bg = findViewById(R.id.ad_bg);
        jumpTitle = findViewById(R.id.countdown);
        jumpTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogInfo.info("jump finish");
                // Like jumpView, this drops the pending show and tick messages and reports the
                // close now.
                mHandler.removeCallbacksAndMessages(null);
                AgentBridge.adClose("Splash");
                finish();
            }
        });
        // Shows the starting value before the first tick arrives.
        jumpTitle.setText("点击跳过" + '(' + countdown + ')');
        mAQuery = new AQuery(this);
        mPositionName = getIntent().getStringExtra("positionName");
        mAdSid = getIntent().getStringExtra("adSid");
        // App info is filled in before the ad, so the header appears even when no ad is cached.
        initAppInfo();
        mHandler.sendEmptyMessageDelayed(1, 100);
        mHandler.sendEmptyMessageDelayed(2, 1000);
    }

    NativeResponse adItem;

    private void showAD() {
        // A null item returns before a show is counted, leaving the ad views unfilled while the
        // countdown keeps running.
        adItem = CacheVivoNativeUtil.getSplashAdItem();
        if (adItem == null) {
            return;
        } else {
            LogInfo.info("vivo native splash show AD:" + adItem.getAdType() + " " + adItem.getDesc());
            LogInfo.info("getIconUrl():" + adItem.getIconUrl());
            LogInfo.info("getImgUrl():" + adItem.getImgUrl());
            LogInfo.info("Title():" + adItem.getTitle());
            LogInfo.info("Desc():" + adItem.getDesc());
        }
        AdOperateManager.getInstance().countShow(mPositionName, mAdSid);

        // The big image takes precedence over the icon; with both URLs empty, no picture is loaded
        // and the visibility stays as laid out.
        if (!TextUtils.isEmpty(adItem.getImgUrl())) {
            findViewById(R.id.img_ad_icon).setVisibility(View.GONE);
            findViewById(R.id.img_ad_img).setVisibility(View.VISIBLE);
            mAQuery.id(R.id.img_ad_img).image(adItem.getImgUrl(), false, true);
        } else if (!TextUtils.isEmpty(adItem.getIconUrl())) {
            findViewById(R.id.img_ad_img).setVisibility(View.GONE);
            findViewById(R.id.img_ad_icon).setVisibility(View.VISIBLE);
            mAQuery.id(R.id.img_ad_icon).image(adItem.getIconUrl(), false, true);
        }
        mAQuery.id(R.id.text_title).text(adItem.getTitle());
        mAQuery.id(R.id.text_desc).text(adItem.getDesc());
        LogInfo.info("sp ad_bg isShown:" + ad_bg.isShown());
        // Exposure is reported after the views are bound, with the root ad container as the
        // exposed view.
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

    public void initAppInfo() {
        ImageView sp_app_icon = findViewById(R.id.app_icon);
        Drawable iconDrawable = getIconDrawable(this);
        sp_app_icon.setImageDrawable(iconDrawable);
        TextView sp_app_name = findViewById(R.id.app_name);
        sp_app_name.setText(getAppName(this));
        TextView sp_app_version = findViewById(R.id.app_version);
        sp_app_version.setText(getAppVersionName(this));
    }

    /**
     * Looks up the app's own ApplicationInfo through the application context and returns its icon
     * from the package manager.
     */
    public static synchronized Drawable getIconDrawable(Context context) {
        ApplicationInfo applicationInfo = null;
        PackageManager pm = null;
        try {
            Context appContext = context.getApplicationContext();
            pm = appContext.getPackageManager();
            applicationInfo = pm.getApplicationInfo(
                    context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return pm.getApplicationIcon(applicationInfo);
    }

    /**
     * Returns the label of the app's own package, or null after printing the error when the lookup
     * or the string resource fails.
     */
    public static String getAppName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null for a null context or when the package lookup fails; otherwise it returns the
     * versionName from the package info, which may itself be null.
     */
    public static String getAppVersionName(Context context) {
        String versionName = null;
        if (context == null)
            return versionName;
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (info != null) {
            versionName = info.versionName;
        }
        return versionName;
    }

    /**
     * Counts a click only once showAD has stored an item.
     */
    public void adClick(View v) {
        LogInfo.info("click ad");
        if (adItem != null) {
            adItem.onClicked(v);
            AdOperateManager.getInstance().countClick(mPositionName, mAdSid);
        }
    }

    public void jumpView(View v) {
        LogInfo.info("jump");
        mHandler.removeCallbacksAndMessages(null);
        AgentBridge.adClose("Splash");
        finish();
    }

    /**
     * Trace: the countdown starts at 5. The first tick at 1 s shows 4, the ticks at 2, 3 and 4 s
     * show 3, 2 and 1, and the tick at 5 s shows 0, does not re-post, reports the close and
     * finishes.
     */
    private void updateJump() {
        countdown--;
        jumpTitle.setText("点击跳过" + '(' + countdown + ')');
        if (countdown > 0) {
            mHandler.sendEmptyMessageDelayed(2, 1000);
        } else {
            AgentBridge.adClose("Splash");
            finish();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Consuming the back release keeps the splash on screen until the countdown or a skip ends
        // it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 禁用菜单的返回键
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
