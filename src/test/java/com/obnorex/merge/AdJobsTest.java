/*
 * Drives each ad format end to end through AgentBridge. A test sets configAnswer, starts the game
 * and calls a show method, then checks the Recorder's events, the screen the SDK asked the game to
 * start, the views added to gameLayout, or the counts AdCache stored. Robolectric records started
 * screens without launching them, so startNext builds the next one from its intent. Countdowns and
 * refresh cycles run by advancing the main looper's clock rather than by waiting.
 */
package com.obnorex.merge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obnorex.merge.agent.AgentBridge;
import com.obnorex.merge.agent.vivo.ActivityBridgeHolder;
import com.obnorex.merge.agent.vivo.activityv.NativeInterstitialActivity;
import com.obnorex.merge.agent.vivo.activityv.SplashActivity;
import com.obnorex.merge.agent.vivo.activityv.SplashNativeActivity;
import com.obnorex.merge.cache.AdCache;
import com.tallanex.lib_vivo.R;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Loading ahead, interstitial, reward video, banner and splash, through AgentBridge.
 */
@RunWith(RobolectricTestRunner.class)
public class AdJobsTest extends SdkTestSupport {
    private final Recorder recorder = new Recorder();

    @Test
    public void failedLoadFallsBackToTheNextSourceWhoseFillIsShown() {
        // The vivo unit has an empty unitId and the higher priority 9, so it loads first and
        // fails; the native unit, priority 1, loads next.
        configAnswer = config(vivo("/s-vivo/9", null, null, null) + "," + vivoNative("n-int/s-native/1", null, null),
                position("level_end", "Interstitial", "vivo", "vivoNative"));
        startGame();
        idle();
        // The second stored source stat shows a single request, so the fallback load ran once.
        assertEquals(1, AdCache.loadSourceStats(game).get(1).requestTimes);
        AgentBridge.showInterstitial("level_end", recorder);
        Activity screen = startNext(NativeInterstitialActivity.class);
        // 100 ms of looper time lets the native screen fill its views with the loaded ad before
        // the title is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("vivo ad n-int", text(screen, R.id.text_title));
        // Opening the native screen alone reports nothing to the game's callback.
        assertTrue(recorder.events.isEmpty());
    }

    @Test
    public void vivoInterstitialReachesTheCallback() {
        configAnswer = config(vivo("v-int/s-int/1", null, null, null), position("level_end", "Interstitial", "vivo"));
        startGame();
        idle();
        AgentBridge.showInterstitial("level_end", recorder);
        idle();
        // The interstitial appears as a Dialog. Clicking the first view in its content counts as
        // an ad click, and dismissing the dialog gives the close callback, in that order.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0).performClick();
        dialog.dismiss();
        idle();
        assertEquals(Arrays.asList("show", "click", "closed"), recorder.events);
    }

    @Test
    public void rewardVideoReachesTheCallback() {
        configAnswer = config(vivo(null, "v-rv/s-rv/1", null, null), position("bonus", "RVideo", "vivo"));
        startGame();
        idle();
        AgentBridge.showRewardVideo("bonus", recorder);
        // The holder has an ActivityBridge only while the video runs; after close it is null
        // again.
        assertNotNull(ActivityBridgeHolder.getActivityBridge());
        idle();
        // One idle plays the video through. The reward line carries the position bonus, the reward
        // name reward and the amount 1, and close comes last.
        assertEquals(Arrays.asList("show", "complete", "reward bonus reward 1", "close"), recorder.events);
        assertNull(ActivityBridgeHolder.getActivityBridge());
    }

    @Test
    public void failingBannerGivesWayToTheNextAndHideRemovesIt() {
        // The banner with an empty unitId and priority 9 fails, so the native banner of priority 1
        // takes its place.
        configAnswer = config(vivo(null, null, "/s-vivo/9", null) + "," + vivoNative(null, "n-ban/s-native/1", null),
                position("bottom", "Banner", "vivo", "vivoNative"));
        startGame();
        AgentBridge.showBanner("bottom", gameLayout);
        idle();
        // The native banner's wrapper sits at index 1 behind another child, and hideBanner below
        // removes both.
        assertEquals(2, gameLayout.getChildCount());
        FrameLayout nativeWrap = (FrameLayout) gameLayout.getChildAt(1);
        assertEquals("vivo ad n-ban", ((TextView) nativeWrap.findViewById(R.id.app_title_view)).getText().toString());

        SdkManager.hideBanner();
        idle();
        assertEquals(0, gameLayout.getChildCount());
    }

    @Test
    public void nativeSplashShowsTheAppAndCountsDownToItsClose() {
        configAnswer = config(vivoNative(null, null, "n-sp/s-native/1"), position("start", "Splash", "vivoNative"));
        startGame();
        AgentBridge.showSplash("start");
        idle();
        Activity splash = startNext(SplashNativeActivity.class);
        // The splash names the game itself, using the app module's app_name string rather than the
        // ad.
        assertEquals(game.getString(com.example.mesdk.R.string.app_name), text(splash, R.id.app_name));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("vivo ad n-sp", text(splash, R.id.text_title));
        // At 4.1 s the splash is still open and by 5.1 s it is finishing, so the countdown ends
        // between 4 s and 5 s after the start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(!splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void tappingTheNativeSplashCountdownClosesAtOnceAndStopsTheTicks() throws Exception {
        configAnswer = config(vivoNative(null, null, "n-sp/s-native/1"), position("start", "Splash", "vivoNative"));
        startGame();
        AgentBridge.showSplash("start");
        idle();
        Activity splash = startNext(SplashNativeActivity.class);
        // The label is read after 1 s of ticking, so it can be compared once the splash is closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String label = text(splash, R.id.countdown);
        splash.findViewById(R.id.countdown).performClick();
        assertTrue(splash.isFinishing());
        // The tap records a close time for Splash in AgentBridge's static map.
        assertTrue(closeTimes().containsKey("Splash"));
        // Five more seconds leave the label as it was, so no tick ran after the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(label, text(splash, R.id.countdown));
    }

    @Test
    public void nativeBannerKeepsOneRefreshCycleThatHideStops() {
        configAnswer = config(vivoNative(null, "n-ban/s-native/1", null), position("shop_banner", "Banner", "vivoNative"));
        startGame();
        AgentBridge.showBanner("shop_banner", gameLayout);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // A repeat show at 5 s must not start a second cycle: across 101 s in all, the source has
        // exactly 5 requests.
        AgentBridge.showBanner("shop_banner", gameLayout);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(96));
        assertEquals(5, AdCache.loadSourceStats(game).get(0).requestTimes);

        SdkManager.hideBanner();
        // 70 s after hideBanner the count is still 5, so hiding ended the refresh cycle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
        assertEquals(5, AdCache.loadSourceStats(game).get(0).requestTimes);
    }

    @Test
    public void nativeSplashWithoutFillFallsBackToTheNextSource() {
        // The position puts vivoNative first. Its splash has an empty unitId and fails, so the
        // vivo splash is tried next.
        configAnswer = config(vivo(null, null, null, "v-sp/s-sp/5") + "," + vivoNative(null, null, "/s-native/9"),
                position("p_c", "Splash", "vivoNative", "vivo"));
        startGame();
        AgentBridge.showSplash("p_c");
        idle();
        // The fallback starts the vivo SplashActivity and passes on the same position name, p_c.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("p_c", intent.getStringExtra("positionName"));
    }

    @Test
    public void aLaterNativeSplashCarriesItsOwnPosition() {
        configAnswer = config(vivoNative(null, null, "n-sp/s-native/1"),
                position("p_a", "Splash", "vivoNative") + "," + position("p_b", "Splash", "vivoNative"));
        startGame();
        AgentBridge.showSplash("p_a");
        idle();
        assertEquals("p_a", startNext(SplashNativeActivity.class).getIntent().getStringExtra("positionName"));
        // The second splash must carry p_b, not the p_a of the earlier one.
        AgentBridge.showSplash("p_b");
        idle();
        assertEquals("p_b", startNext(SplashNativeActivity.class).getIntent().getStringExtra("positionName"));
    }

    @Test
    public void vivoSplashFetchesOncePermittedAndRefusalOpensTheSettings() {
        configAnswer = config(vivo(null, null, null, "v-sp/s-sp/1"), position("start", "Splash", "vivo"));
        startGame();
        AgentBridge.showSplash("start");
        // showSplash starts SplashActivity at once; its intent is kept and used to build the
        // screen twice below.
        Intent intent = shadowOf(game).getNextStartedActivity();
        // Granting both permissions before the screen is built lets it fetch the ad instead of
        // asking for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        idle();
        assertEquals(1, AdCache.loadSourceStats(game).get(0).showTimes);
        // Within 3 s of looper time after the show, the splash closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(splash.isFinishing());

        // With READ_PHONE_STATE denied, the permission result is fed in by hand with request code
        // 1024 and -1, the value of PackageManager.PERMISSION_DENIED.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        SplashActivity refused = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        refused.onRequestPermissionsResult(1024, new String[] {Manifest.permission.READ_PHONE_STATE}, new int[] {-1});
        // A refusal opens the app's details page in Settings and finishes the splash.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(refused).getNextStartedActivity().getAction());
        assertTrue(refused.isFinishing());
    }

    /** Starts the screen that the SDK asked the game to start, as Android would. */
    private Activity startNext(Class<? extends Activity> screen) {
        Intent intent = shadowOf(game).getNextStartedActivity();
        // A different screen fails here; when no screen was started, the null intent throws
        // instead.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
