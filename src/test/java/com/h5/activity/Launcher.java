/*
 * Starts MainActivity once with ShadowLog printing to standard out, then fetches the loaded URL
 * over real HTTP to show the local server answering. It replays the page-start and page-finish
 * events in their real order, then lets six seconds of main-looper time pass so the delayed ads
 * run and their logs appear.
 */
package com.h5.activity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

/**
 * Starts the app in Robolectric, its host here: `mvn -q test -Dtest=Launcher`. It does the host's part only:
 * the WebView's fetch of the page and its page-load events, and time on the main looper for the delayed ads.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        // Set before setup so the log lines from onCreate are printed too.
        ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView webView = shadowOf(activity.webView);
        String url = webView.getLastLoadedUrl();
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        System.out.println("host: GET " + url + " -> " + page.getResponseCode() + " " + page.getContentType());
        // The shadow WebView never fetches or renders the page, so the client's events are invoked
        // by hand.
        WebViewClient client = webView.getWebViewClient();
        client.onPageStarted(activity.webView, url, null);
        client.onPageFinished(activity.webView, url);
        // After page-finish, the last evaluated script is the injected hook.js, so its length
        // shows the injection took place.
        System.out.println("host: page evaluated " + webView.getLastEvaluatedJavascript().length() + " chars of hook.js");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }
}
