/*
 * Checks the choices behind each show and load. At startup units load by priority, a position
 * shows only from the suppliers it lists, and an unconfigured position takes whatever is loaded.
 * Once all sources have failed they are retried together, and an interstitial waits its interval
 * after a close. Results are read from Recorder strings, AdCache's stored stats, slot flags and
 * the next screen the game was asked to start.
 */
package com.obnorex.merge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obnorex.merge.adslot.AdSlot;
import com.obnorex.merge.adslot.SourceStat;
import com.obnorex.merge.agent.AgentBridge;
import com.obnorex.merge.agent.vivo.activityv.NativeInterstitialActivity;
import com.obnorex.merge.cache.AdCache;
import com.obnorex.merge.manager.AdManager;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The rules that AgentBridge picks slots by.
 */
@RunWith(RobolectricTestRunner.class)
public class MediationRulesTest extends SdkTestSupport {
    private final Recorder recorder = new Recorder();

    @Test
    public void higherPriorityLoadsFirstAndPositionsChooseTheirSuppliers() {
        // The native unit has priority 5 and the vivo unit has priority 1, so the native one loads
        // first.
        configAnswer = config(vivo("v-int/s-vivo/1", null, null, null) + "," + vivoNative("n-int/s-native/5", null, null),
                position("vivo_only", "Interstitial", "vivo") + "," + position("banner_only", "Banner", "vivo", "vivoNative"));
        startGame();
        idle();
        List<SourceStat> stats = AdCache.loadSourceStats(game);
        // The native unit fills, so only one stat exists and the vivo unit is never requested at
        // start.
        assertEquals(1, stats.size());
        assertEquals("s-native", stats.get(0).sourceName);

        AgentBridge.showInterstitial("vivo_only", recorder);
        AgentBridge.showInterstitial("banner_only", recorder);
        // vivo_only lists only vivo, which nothing loaded, and banner_only is a Banner position;
        // both calls fail and name the position.
        assertEquals("fail: no interstitial loaded for vivo_only", recorder.events.get(0));
        assertEquals("fail: no interstitial loaded for banner_only", recorder.events.get(1));

        // A position absent from the config has no supplier list, so the loaded native
        // interstitial is shown.
        AgentBridge.showInterstitial("unconfigured", recorder);
        assertEquals(NativeInterstitialActivity.class.getName(),
                shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPositionWithoutTheLoadedSourceLoadsItsOwnAfterOneFailedCall() {
        configAnswer = config(vivo("v-int/s-vivo/2", null, null, null) + "," + vivoNative("n-int/s-native/1", null, null),
                position("pause", "Interstitial", "vivo", "vivoNative") + "," + position("pause_native", "Interstitial", "vivoNative"));
        startGame();
        idle();
        // Only the priority-2 vivo unit was loaded at start, so this call fails. The failed call
        // loads the native unit during the idle, and the second call shows it.
        AgentBridge.showInterstitial("pause_native", recorder);
        idle();
        assertEquals("fail: no interstitial loaded for pause_native", recorder.events.get(0));
        AgentBridge.showInterstitial("pause_native", recorder);
        assertEquals(NativeInterstitialActivity.class.getName(),
                shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void whenEverySourceFailedTheMarksClearForTheNextRound() {
        // Both units have empty unitIds, so both loads fail at start.
        configAnswer = config(vivo("/s-vivo/5", null, null, null) + "," + vivoNative("/s-native/1", null, null),
                position("level_end", "Interstitial", "vivo", "vivoNative"));
        startGame();
        idle();
        List<SourceStat> stats = AdCache.loadSourceStats(game);
        assertEquals(1, stats.get(0).requestTimes);
        assertEquals(1, stats.get(1).requestTimes);
        // Once every source has failed, no slot is left marked as tried, so cacheAd requests each
        // one again and both counts reach 2.
        for (AdSlot slot : AdManager.getInstance().adSlots) {
            assertTrue(!slot.getTryCache());
        }

        AgentBridge.cacheAd();
        idle();
        stats = AdCache.loadSourceStats(game);
        assertEquals(2, stats.get(0).requestTimes);
        assertEquals(2, stats.get(1).requestTimes);
    }

    @Test
    public void anInterstitialWaitsItsIntervalAfterTheLastClose() {
        // The interval is raised from 0 to 10 s by editing the answer text.
        configAnswer = config(vivo("v-int/s-int/1", null, null, null), position("level_end", "Interstitial", "vivo"))
                .replace("\"interstitialLimitInterval\":0", "\"interstitialLimitInterval\":10");
        startGame();
        idle();
        AgentBridge.showInterstitial("level_end", recorder);
        idle();
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        AgentBridge.showInterstitial("level_end", recorder);
        // The events so far are show, closed, then this failure at index 2; the message argument
        // prints the event if it is not the expected one.
        assertTrue(recorder.events.get(2), recorder.events.get(2).startsWith("fail: Interstitial held back"));

        // 10 s of looper time after the close, the interval has passed, so the fourth event is
        // show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        AgentBridge.showInterstitial("level_end", recorder);
        idle();
        assertEquals("show", recorder.events.get(3));
    }
}
