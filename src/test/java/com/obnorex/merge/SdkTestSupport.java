/*
 * Gives every test the SDK as a new process would see it. Before each test it resets the SDK's
 * static singletons and flags by reflection, starts an HTTP server on a free local port and points
 * AdRequester.baseUrl at it. The server keeps each parsed JSON request in received, answering
 * actionId 20000 with configAnswer and all others with reportAnswer. startGame builds the game's
 * activity, calls SdkManager.init, waits for the threads init started and drains the main looper,
 * so assertions can follow at once. The builders write JSON with single quotes, which config turns
 * into double quotes.
 */
package com.obnorex.merge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.obnorex.merge.agent.AgentBridge;
import com.obnorex.merge.agent.vivo.CacheVivoNativeUtil;
import com.obnorex.merge.agent.vivo.CacheVivoUtil;
import com.obnorex.merge.manager.AdManager;
import com.obnorex.merge.manager.AdOperateManager;
import com.obnorex.merge.net.AdRequester;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/**
 * A game that starts the SDK against a local stand-in of the ad server.
 */
public abstract class SdkTestSupport {
    /** The vivo supplier's units: Interstitial, RVideo, Banner and Splash, as "unitId/adSid/priority". */
    protected static String vivo(String interstitial, String video, String banner, String splash) {
        // Units go in as type and value pairs; a null value leaves that unit type out of the
        // supplier.
        return supplier("vivo", "Interstitial", interstitial, "RVideo", video, "Banner", banner, "Splash", splash);
    }

    protected static String vivoNative(String interstitial, String banner, String splash) {
        return supplier("vivoNative", "Interstitial", interstitial, "Banner", banner, "Splash", splash);
    }

    /**
     * Each value splits on '/'. For example, "v-int/s-int/5" gives unitId v-int, adSid s-int and
     * priority 5 written as a bare number, while "/s-vivo/9" gives an empty unitId. A value with
     * fewer than three parts throws ArrayIndexOutOfBoundsException.
     */
    private static String supplier(String type, String... units) {
        List<String> json = new ArrayList<>();
        for (int i = 0; i < units.length; i += 2) {
            if (units[i + 1] != null) {
                String[] unit = units[i + 1].split("/");
                json.add("{'unitType':'" + units[i] + "','unitId':'" + unit[0] + "','adSid':'" + unit[1]
                        + "','priority':" + unit[2] + "}");
            }
        }
        // The appid is the type with an app- prefix, e.g. app-vivo.
        return "{'type':'" + type + "','appid':'app-" + type + "','appKey':'key','units':[" + String.join(",", json) + "]}";
    }

    protected static String position(String name, String type, String... suppliers) {
        // Several suppliers are joined into one array in the given order, and suppliersPercent is
        // always left empty.
        return "{'name':'" + name + "','unitTypes':['" + type + "'],'suppliers':['" + String.join("','", suppliers)
                + "'],'suppliersPercent':[]}";
    }

    /** A config answer (20001, code 200) with intervals of 0 s. */
    protected static String config(String suppliers, String positions) {
        // The swap applies to the whole text, so a single quote inside any name passed in also
        // becomes a double quote.
        return ("{'actionId':20001,'code':200,'msg':'ok','biz':{'videoLimitInterval':0,'interstitialLimitInterval':0,"
                + "'suppliers':[" + suppliers + "],'positions':[" + positions + "]}}").replace('\'', '"');
    }

    protected HttpServer server;
    /** The JSON bodies that the server received. */
    protected final List<JSONObject> received = new CopyOnWriteArrayList<>();
    /** What the server answers to 20000, and to 20002: by default it keeps no report, so the counts stay. */
    protected volatile String configAnswer;
    protected volatile String reportAnswer = "{\"actionId\":20003,\"code\":500,\"msg\":\"busy\"}";
    protected Activity game;
    protected FrameLayout gameLayout;

    @Before
    public void startServer() throws Exception {
        // The SDK's singletons outlive a test; each test starts from a new process's state.
        setStatic(AdManager.class, "instance", null);
        setStatic(AdOperateManager.class, "instance", null);
        setStatic(CacheVivoUtil.class, "mHasInit", false);
        setStatic(CacheVivoNativeUtil.class, "adInterstitialItem", null);
        setStatic(CacheVivoNativeUtil.class, "mSplashAdItem", null);
        // AgentBridge keeps close times in a static map; clearing it keeps one test's close out of
        // the next test's interval checks.
        closeTimes().clear();

        // Port 0 lets the system pick a free port, which is read back below for baseUrl; a backlog
        // of 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            JSONObject request;
            try {
                // A body that is not JSON fails the exchange and is not added to received.
                request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new java.io.IOException(e);
            }
            received.add(request);
            // Only 20000 gets configAnswer; the report, 20002, and any other action get
            // reportAnswer.
            String answer = request.optInt("actionId") == 20000 ? configAnswer : reportAnswer;
            byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
            // A null answer becomes HTTP 500 with no body, which is how a test makes the fetch
            // fail; -1 tells the server that no body follows.
            exchange.sendResponseHeaders(answer == null ? 500 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        AdRequester.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** The game's activity with a FrameLayout for banners; it starts the SDK and waits for the SDK's thread. */
    protected void startGame() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        gameLayout = new FrameLayout(game);
        game.setContentView(gameLayout);
        // Threads are listed before init so that only the ones init starts are joined.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        SdkManager.init(game, "test-app");
        try {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Only new threads with default names, such as Thread-0, are joined, each for up
                // to 10 s; a thread still running after that is left behind.
                if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                    thread.join(10000);
                }
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Idling runs whatever those threads posted to the main thread.
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes down what a game's callbacks hear. */
    protected static final class Recorder implements InterstitialCallback, RewardVideoCallback {
        /**
         * Each callback appends one string in arrival order, e.g. show, click, closed for a
         * clicked and dismissed interstitial.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        public void onAdShow() { events.add("show"); }
        public void onFail(String reason) { events.add("fail: " + reason); }
        public void onAdClicked() { events.add("click"); }
        public void onAdClosed() { events.add("closed"); }
        public void onVideoComplete() { events.add("complete"); }
        public void onReward(String positionName, String rewardName, int rewardAmount) {
            events.add("reward " + positionName + " " + rewardName + " " + rewardAmount);
        }
        public void onAdClose() { events.add("close"); }
        public void onVideoError(int code, String msg) { events.add("error: " + msg); }
    }

    /** AgentBridge's close times by ad type. */
    protected static java.util.Map<?, ?> closeTimes() throws Exception {
        Field closeTimes = AgentBridge.class.getDeclaredField("closeTimes");
        closeTimes.setAccessible(true);
        // The live static map is returned, so clearing it clears AgentBridge's own state.
        return (java.util.Map<?, ?>) closeTimes.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
