/*
 * Runs the example game through Robolectric in one fixed sequence. It points AdRequester at a
 * local ad server, grants the phone-state and storage permissions, starts the game, then asks in
 * turn for splash, banner, interstitial, reward video and banner removal, printing what appears.
 * Main-looper time moves only through wait, so work posted to the UI runs only when wait is
 * called. start waits for the SDK's config thread, so ads are configured before the first show.
 */
package com.obnorex.merge.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnorex.merge.net.AdRequester;

import java.time.Duration;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the example game under Robolectric, which stands in for the phone: it starts the screens
 * that the SDK asks for and plays the user (grants permissions, closes the interstitial). Not a
 * test: `mvn test -Pexample` runs it against the stand-in ad server (README).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void playTheGame() throws Exception {
        ShadowLog.stream = System.out;
        // The adServer system property overrides the local default; it must be set before start,
        // because init's thread sends at once.
        AdRequester.baseUrl = System.getProperty("adServer", "http://127.0.0.1:8765/");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ExampleGameActivity game = start();

        ExampleGameActivity.say("--- splash");
        game.showSplash();
        // Under Robolectric the splash request only records an Intent; this builds the requested
        // activity so that it really runs.
        Activity splash = startRequestedScreen(game);
        // Four seconds of looper time pass, so delayed work the splash screen posted runs before
        // isFinishing is read.
        wait(Duration.ofSeconds(4));
        ExampleGameActivity.say("splash screen " + (splash.isFinishing() ? "closed" : "still open"));

        ExampleGameActivity.say("--- banner");
        game.showBanner();
        wait(Duration.ofMillis(100));
        ExampleGameActivity.say("banner in the game's layout: " + texts(game.gameLayout));

        ExampleGameActivity.say("--- interstitial");
        game.showInterstitial();
        wait(Duration.ofMillis(100));
        // The interstitial is read from the latest Dialog and then dismissed, which plays the user
        // closing it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ExampleGameActivity.say("on screen: " + texts(dialog.findViewById(android.R.id.content)));
        dialog.dismiss();
        wait(Duration.ofMillis(100));

        ExampleGameActivity.say("--- reward video");
        game.showRewardVideo();
        wait(Duration.ofMillis(100));

        ExampleGameActivity.say("--- hide banner");
        game.hideBanner();
        wait(Duration.ofMillis(100));
        ExampleGameActivity.say("game's layout now holds " + game.gameLayout.getChildCount() + " views");

        ExampleGameActivity.say("--- the game starts again: it reports what was counted");
        start();
    }

    /** The game's activity starts, and the SDK fetches its configuration on its own thread. */
    private static ExampleGameActivity start() throws InterruptedException {
        // Threads alive before setup are remembered, so only threads started during it are joined.
        // The default Thread- name prefix picks out the unnamed thread that init starts, and each
        // join waits at most 70 s.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(70000);
            }
        }
        // A short idle after the join lets the main looper run work that the thread posted to it.
        wait(Duration.ofMillis(100));
        return game;
    }

    private static Activity startRequestedScreen(Activity from) {
        wait(Duration.ofMillis(100));
        // The next Intent that the activity asked to start, as Robolectric recorded it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        ExampleGameActivity.say("starting " + intent.getComponent().getShortClassName());
        try {
            // The class is loaded by the name in the Intent's component and built with that
            // Intent, so the screen sees its extras.
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                    intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void wait(Duration time) {
        // Advances the main looper's clock by the given time, running every task that falls due
        // within it.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /**
     * Collects the text of every TextView under a view, depth-first, each in brackets. A group
     * holding TextViews Ad and Close gives [Ad][Close]; a view that is neither a TextView nor a
     * group gives an empty string.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return "[" + ((TextView) view).getText() + "]";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }
}
