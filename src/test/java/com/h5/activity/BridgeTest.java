/*
 * Robolectric tests that call MainActivity's JavaScript interfaces directly, as the page would.
 * Each result is checked through the WebView shadow's last evaluated script and through the
 * messages AdSdk logs under its tag. Every adLog starts with the "init" that the activity's setup
 * causes. Static app state such as MainActivity.adShown and AdManager's fields outlives a single
 * activity, so a test that depends on it sets it first.
 */
package com.h5.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.DisplayMetrics;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import ads.AdManager;

/** The page's bridges and the ads, through MainActivity as the page reaches them. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * setup runs create, start, resume and visible, so the bridges are registered and the page
     * load has begun before a test touches the activity.
     */
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The object registered with addJavascriptInterface under name, or null when none is.
     */
    private static Object bridge(MainActivity activity, String name) {
        return shadowOf(activity.webView).getJavascriptInterface(name);
    }

    /**
     * Every AdSdk log message since the test began, in order.
     */
    private static List<String> adLog() {
        return ShadowLog.getLogsForTag("AdSdk").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void rewardEndsInPageOrFailsWithoutAd() {
        MainActivity activity = start();
        ShadowWebView webView = shadowOf(activity.webView);
        MainActivity.JsBridge androidBridge = (MainActivity.JsBridge) bridge(activity, "androidBridge");

        // With AdSdk initialised and the activity bound, the reward is requested with the config
        // that startup applied (timeout 10000, priority -1), then shown, and the page gets
        // aj_showRewardEnd.
        androidBridge.ja_showReward(false);
        assertEquals("javascript:window.gameapi.aj_showRewardEnd()", webView.getLastEvaluatedJavascript());
        assertEquals(List.of("init", "requestAd reward timeout=10000 priority=-1", "showAd reward shown"), adLog());

        // With no activity, AdSdk.showAd reports not shown, so the same path ends in
        // aj_showRewardFail.
        AdManager.bind(null);
        androidBridge.ja_showReward(true);
        assertEquals("javascript:window.gameapi.aj_showRewardFail()", webView.getLastEvaluatedJavascript());
    }

    @Test
    public void interstitialAndFullVideoAreShown() {
        MainActivity activity = start();
        MainActivity.JsBridge androidBridge = (MainActivity.JsBridge) bridge(activity, "androidBridge");
        // Each call logs one showAd, and the admanager bridge's interstitial uses the same
        // interaction type as androidBridge's.
        androidBridge.ja_showInterstitial();
        androidBridge.ja_showFullVideo();
        ((MainActivity.AdBridge) bridge(activity, "admanager")).show_Interstitial_AD();
        assertEquals(List.of("init", "showAd interaction shown", "showAd fullvideo shown", "showAd interaction shown"),
                adLog());
    }

    @Test
    public void delayedAdsAtStartRunOncePerProcess() {
        // adShown is static and may be left set by an earlier test, so it is cleared to get the
        // first-start behaviour.
        MainActivity.adShown = false;
        start();
        // At 2.5 s only init has happened; the interstitial shows between 2.5 s and 3.5 s after
        // start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(List.of("init"), adLog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(List.of("init", "showAd interaction shown"), adLog());
        // By 5.5 s the reward has also been requested, with timeout and priority 0, and no show
        // follows it in this window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(List.of("init", "showAd interaction shown", "requestAd reward timeout=0 priority=0"), adLog());

        // A second activity in the same process logs only its own init, because the delayed ads do
        // not run again once shown.
        start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(List.of("init", "showAd interaction shown", "requestAd reward timeout=0 priority=0", "init"),
                adLog());
    }

    @Test
    public void adManagerCallsPageAndAnswersScreenSize() {
        MainActivity activity = start();
        MainActivity.AdBridge admanager = (MainActivity.AdBridge) bridge(activity, "admanager");

        // reward_ad makes the page run qg.callJS().
        admanager.reward_ad();
        assertEquals("javascript:qg.callJS()", shadowOf(activity.webView).getLastEvaluatedJavascript());

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // getSystemDeviceInfo answers a JSON object holding exactly the screen width and height in
        // pixels, taken from the display metrics.
        JSONObject info = JSON.parseObject(admanager.getSystemDeviceInfo());
        assertEquals(2, info.size());
        assertEquals(metrics.widthPixels, info.getIntValue("screenWidth"));
        assertEquals(metrics.heightPixels, info.getIntValue("screenHeight"));
    }

    @Test
    public void gameStorageKeepsValuesAcrossRestarts() {
        // The storage bridge is backed by MMKV, whose SharedPreferences outlive the activity, so
        // the second start still reads level 7 and no coins.
        MainActivity.StorageBridge storage = (MainActivity.StorageBridge) bridge(start(), "gameStorage");
        assertNull(storage.getItem("level"));
        storage.setItem("level", "7");
        storage.setItem("coins", "30");
        storage.removeItem("coins");

        MainActivity.StorageBridge restarted = (MainActivity.StorageBridge) bridge(start(), "gameStorage");
        assertEquals("7", restarted.getItem("level"));
        assertNull(restarted.getItem("coins"));
    }
}
