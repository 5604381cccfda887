/*
 * Runs the vivo SDK splash ad and finishes itself once the ad is done or cannot be shown,
 * reporting each outcome to AgentBridge and AdOperateManager. onCreate reads the intent extras and
 * calls doInit. On Android 6.0 and later, doInit first checks the phone-state and storage
 * permissions and only then calls fetchSplashAD; a refused request sends the user to the app
 * settings screen instead. The canJump flag, shared by onPause, onResume and onADDismissed, holds
 * the close back until the activity is in the foreground.
 */
package com.obnorex.merge.agent.vivo.activityv;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.obnorex.merge.agent.AgentBridge;
import com.obnorex.merge.manager.AdOperateManager;
import com.obnorex.merge.util.LogInfo;
import com.vivo.ad.model.AdError;
import com.vivo.ad.splash.SplashAdListener;
import com.vivo.mobilead.splash.SplashAdParams;
import com.vivo.mobilead.splash.VivoSplashAd;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends Activity implements SplashAdListener {
    private static final String TAG = "SplashActivity";

    String appid;
    String posid;
    String mAdSid;
    String mPositionName;
    /**
     * True while the activity is resumed and false after onPause; next reads it to decide whether
     * to close now or on the next resume.
     */
    public boolean canJump = false;

    protected VivoSplashAd vivoSplashAd;
    protected Context mContext;
    protected SplashAdParams.Builder builder;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        appid = getIntent().getStringExtra("app_id");
        posid = getIntent().getStringExtra("pos_id");
        mPositionName = getIntent().getStringExtra("positionName");
        mAdSid = getIntent().getStringExtra("adSid");
        doInit();
    }

    protected void doInit() {
        // Runtime permissions exist from API 23, so older devices fetch the ad straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkAndRequestPermission();
        } else {
            fetchSplashAD(this, posid, this);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkAndRequestPermission() {
        // Collects only the permissions not yet granted; when both are already granted the list
        // stays empty and the ad is fetched at once.
        List<String> lackedPermission = new ArrayList<>();
        if (!(checkSelfPermission(Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_GRANTED)) {
            lackedPermission.add(Manifest.permission.READ_PHONE_STATE);
        }

        // External
        if (!(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED)) {
            lackedPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }


        // 如果需要的权限都已经有了，那么直接调用SDK
        if (lackedPermission.size() == 0) {
            fetchSplashAD(this, posid, this);
        } else {
            // 请求所缺少的权限，在onRequestPermissionsResult中再看是否获得权限，如果获得权限就可以调用SDK，否则不要调用SDK。
            String[] requestPermissions = new String[lackedPermission.size()];
            lackedPermission.toArray(requestPermissions);
            // 1024 is the request code that onRequestPermissionsResult checks before fetching.
            requestPermissions(requestPermissions, 1024);
        }
    }

    private boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
        for (int grantResult : grantResults) {
            // An empty result array counts as all granted.
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any other request code, or a single denial, takes the else branch: a toast, a Splash
        // close report, the app details settings screen, and then finish.
        if (requestCode == 1024 && hasAllPermissionsGranted(grantResults)) {
            fetchSplashAD(this, posid, this);
        } else {
            Toast.makeText(this, "应用缺少必要的权限！请点击\"权限\"，打开所需要的权限。",
                    Toast.LENGTH_LONG).show();
            AgentBridge.adClose("Splash");
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
            finish();
        }

    }

    /**
     * Resolves the label resource of the app's own package; any failure, including a missing
     * label, is printed and yields null.
     */
    public static synchronized String getAppName(Context context) {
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
     * Builds the parameters with a 3000 ms fetch timeout, the app name as title and orientation
     * value 1, then constructs VivoSplashAd with the listener passed in; if any step throws, the
     * activity closes at once.
     */
    protected void fetchSplashAD(Activity activity, String posId, SplashAdListener listener) {
        try {
            LogInfo.info("posId:" + posId);
            builder = new SplashAdParams.Builder(posId);
            builder.setFetchTimeout(3000);
            builder.setAppTitle(getAppName(activity));
            builder.setAppDesc("娱乐休闲首选游戏");
            builder.setSplashOrientation(1);
            vivoSplashAd = new VivoSplashAd(activity, listener, builder.build());
        } catch (Exception e) {
            Log.e("----------", "error", e);
            e.printStackTrace();
            toNextActivity();
        }
    }

    @Override
    public void onADDismissed() {
        LogInfo.info("onADDismissed");
        next();
    }

    @Override
    public void onNoAD(AdError adError) {
        // Closes this activity first, then calls AgentBridge.showSplash with the same position
        // name.
        LogInfo.info("onNoAD:" + adError.getErrorCode() + " " + adError.getErrorMsg());
        toNextActivity();
        AgentBridge.showSplash(mPositionName);
    }

    @Override
    public void onADPresent() {
        LogInfo.info("onADPresent");
        // Fill and show are both counted only when the SDK reports the ad as presented.
        AdOperateManager.getInstance().countFill(mAdSid);
        AdOperateManager.getInstance().countShow(mPositionName, mAdSid);
        AgentBridge.resetTryShow("vivo", "Splash");
    }

    @Override
    public void onADClicked() {
        LogInfo.info("onADClicked");
        AdOperateManager.getInstance().countClick(mPositionName, mAdSid);
    }

    /**
     * Worked case: the ad is dismissed while another screen covers this one, so onPause has set
     * canJump to false. next sets it to true, and the following onResume sees true, calls next
     * again and finishes. If the activity is in front, canJump is already true and it finishes at
     * once.
     */
    private void next() {
        if (canJump) {
            toNextActivity();
        } else {
            canJump = true;
        }
    }

    private void toNextActivity() {
        AgentBridge.adClose("Splash");
        this.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        canJump = false;

    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume canJump is still false, so this call only marks the activity as in
        // front.
        if (canJump) {
            next();
        }
        canJump = true;

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and home presses are consumed here and never reach the default handling while the
        // splash is up.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
