/*
 * Demo game screen for the SDK. onCreate makes a FrameLayout the activity's whole view and calls
 * SdkManager.init. The show methods then ask AgentBridge for a splash, banner, interstitial or
 * reward video at fixed position names, and hideBanner goes through SdkManager. Banners go into
 * gameLayout, so it must exist before showBanner runs. Each callback only prints what happened
 * through say.
 */
package com.obnorex.merge.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.obnorex.merge.InterstitialCallback;
import com.obnorex.merge.RewardVideoCallback;
import com.obnorex.merge.SdkManager;
import com.obnorex.merge.agent.AgentBridge;

/**
 * The game's side of the SDK: start it, then ask for ads at the positions of its configuration.
 */
public class ExampleGameActivity extends Activity {
    /**
     * Set in onCreate; ExampleRun reads it to list the banner's texts and count its children.
     */
    FrameLayout gameLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gameLayout = new FrameLayout(this);
        setContentView(gameLayout);
        SdkManager.init(this, "demo-app");
    }

    void showSplash() {
        AgentBridge.showSplash("game_splash");
    }

    void showBanner() {
        AgentBridge.showBanner("game_banner", gameLayout);
    }

    void hideBanner() {
        SdkManager.hideBanner();
    }

    void showInterstitial() {
        AgentBridge.showInterstitial("game_interstitial", new InterstitialCallback() {
            public void onAdShow() { say("interstitial shown"); }
            public void onFail(String reason) { say("interstitial failed: " + reason); }
            public void onAdClicked() { say("interstitial clicked"); }
            public void onAdClosed() { say("interstitial closed"); }
        });
    }

    void showRewardVideo() {
        AgentBridge.showRewardVideo("game_reward", new RewardVideoCallback() {
            public void onAdShow() { say("video shown"); }
            public void onVideoComplete() { say("video complete"); }
            public void onReward(String positionName, String rewardName, int rewardAmount) {
                say("reward at " + positionName + ": " + rewardAmount + " " + rewardName);
            }
            public void onAdClose() { say("video closed"); }
            public void onVideoError(int code, String msg) { say("video error " + code + ": " + msg); }
        });
    }

    /**
     * Static, so ExampleRun prints its own lines with the same GAME: prefix without an instance.
     */
    static void say(String line) {
        System.out.println("GAME: " + line);
    }
}
