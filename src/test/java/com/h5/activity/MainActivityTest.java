/*
 * Robolectric tests of MainActivity's startup, page source, local server, request interception,
 * back-key exit and lifecycle. They reach the activity through its package-private webView field
 * and loadGame. They use Robolectric shadows for the WebView, package manager, dialogs and
 * process, and real sockets to reach both the local HTTP server and a JDK HttpServer that serves
 * scripts from another address.
 */
package com.h5.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;


import com.h5.webview.X5WebView;
import com.sun.net.httpserver.HttpServer;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The package's ApplicationInfo meta-data inside the shadow package manager; the tests rely on
     * puts here being what Logger reads when the activity starts next.
     */
    private static Bundle metaData() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
    }

    /**
     * openConnection does not connect; the request is sent when the response code or body is first
     * read.
     */
    private static HttpURLConnection get(String url) throws Exception {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    /**
     * Reads the whole stream as UTF-8 and closes it.
     */
    private static String read(InputStream in) throws Exception {
        try (InputStream data = in) {
            return new String(data.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * A minimal request for shouldInterceptRequest in which only getUrl carries data: a GET
     * outside the main frame, with no redirect, no gesture and no headers.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * The cast exposes the X5-typed overloads, so the tests can call them directly.
     */
    private static WebViewClient client(MainActivity activity) {
        return (WebViewClient) shadowOf(activity.webView).getWebViewClient();
    }

    @Test
    public void startLoadsGameFromLocalServerWithBridgesAndFavicon() throws Exception {
        MainActivity activity = start();
        ShadowWebView webView = shadowOf(activity.webView);

        // The game comes from the local HTTP server on whatever port it got, at game/index.html.
        String url = webView.getLastLoadedUrl();
        assertTrue(url, url.matches("http://localhost:\\d+/game/index\\.html"));
        // A real HTTP GET from the test JVM reaches NanoHTTPD, which returns the asset byte for
        // byte with type text/html.
        HttpURLConnection page = get(url);
        assertEquals(200, page.getResponseCode());
        assertEquals("text/html", page.getContentType());
        assertEquals(read(activity.getAssets().open("game/index.html")), read(page.getInputStream()));
        assertNotNull(webView.getJavascriptInterface("androidBridge"));
        assertNotNull(webView.getJavascriptInterface("admanager"));
        assertNotNull(webView.getJavascriptInterface("gameStorage"));
        // Startup copies the favicon asset into the files directory.
        assertTrue(new File(activity.getFilesDir(), "favicon.ico").length() > 0);

        // A one-element array lets the anonymous subclass report back to the test.
        boolean[] bridgesAtLoad = new boolean[1];
        // Swapping in a new WebView and calling loadGame again checks the order: the bridges must
        // be registered before loadUrl runs, so the page never starts without them.
        activity.webView = new X5WebView(activity, null) {
            @Override
            public void loadUrl(String url) {
                bridgesAtLoad[0] = shadowOf(this).getJavascriptInterface("gameStorage") != null;
                super.loadUrl(url);
            }
        };
        activity.loadGame();
        assertTrue(bridgesAtLoad[0]);
    }

    @Test
    public void faviconAlreadyCopiedIsKept() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File favicon = new File(app.getFilesDir(), "favicon.ico");
        // A favicon already present is not overwritten at startup, so its text stays "kept".
        Files.writeString(favicon.toPath(), "kept");
        start();
        assertEquals("kept", Files.readString(favicon.toPath()));
    }

    @Test
    public void gameSourceFollowsMetaData() {
        metaData().putBoolean("EnableLocalHttp", false);
        assertEquals("file:///android_asset/game/index.html", shadowOf(start().webView).getLastLoadedUrl());

        // With GameDir empty and GameUrl set, that URL is loaded as it is; EnableLocalHttp is
        // still false from the step above.
        metaData().putString("GameDir", "");
        metaData().putString("GameUrl", "http://127.0.0.1:8123/game.html");
        assertEquals("http://127.0.0.1:8123/game.html", shadowOf(start().webView).getLastLoadedUrl());
    }

    @Test
    public void localServerAnswers404ForMissingAsset() throws Exception {
        String url = shadowOf(start().webView).getLastLoadedUrl();
        // A path the assets lack gets the 404 from serve.
        assertEquals(404, get(url.replace("index.html", "missing.html")).getResponseCode());
    }

    @Test
    public void finishedPageGetsHookButHookJsDoesNot() throws Exception {
        MainActivity activity = start();
        ShadowWebView webView = shadowOf(activity.webView);

        // A finished load whose URL ends in hook.js gets no injection.
        client(activity).onPageFinished(activity.webView, "http://localhost/x/hook.js");
        assertNull(webView.getLastEvaluatedJavascript());

        // The game page gets the whole text of hook.js as a javascript: URL.
        client(activity).onPageFinished(activity.webView, webView.getLastLoadedUrl());
        assertEquals("javascript:" + read(activity.getAssets().open("hook.js")), webView.getLastEvaluatedJavascript());
    }

    @Test
    public void huhuJsIsServedWithoutLoadAdAndAssetsPathLowerCaseOrFallsBack() throws Exception {
        MainActivity activity = start();
        // Only the HUHU_showLoadAd(); call is removed from the served script; the line breaks
        // around it stay, which leaves the blank line in the expected text.
        String script = "var a = 1; // first\nHUHU_showLoadAd();\nvar b = 2;\n";
        // Port 0 gives any free port, and each handler replies with a fixed body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/huhu.js", exchange -> {
            byte[] body = script.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/game/assets/a.png", exchange -> {
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[] {1, 2, 3});
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/huhu.js";
            // A request for huhu.js is fetched by the activity itself and answered with the edited
            // script.
            WebResourceResponse response = client(activity).shouldInterceptRequest(activity.webView, request(url));
            assertEquals("var a = 1; // first\n\nvar b = 2;\n", read(response.getData()));

            // The server knows only game/assets/a.png, so getting its bytes back for game/Assets
            // shows that the fetch lower-cases that path segment; image/png follows from the
            // extension.
            response = client(activity).shouldInterceptRequest(activity.webView, request(url.replace("huhu.js", "game/Assets/a.png")));
            assertEquals("image/png", response.getMimeType());
            assertArrayEquals(new byte[] {1, 2, 3}, response.getData().readAllBytes());
        } finally {
            server.stop(0);
        }

        // A port bound and then released has nothing listening, so the fetch fails and null hands
        // the request back to the WebView.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertNull(client(activity).shouldInterceptRequest(activity.webView,
                request("http://127.0.0.1:" + closedPort + "/huhu.js")));
    }

    @Test
    public void backKeyShowsExitDialogThatCancelsOrExits() {
        MainActivity activity = start();
        Looper looper = Looper.getMainLooper();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // Back is consumed at once, but the exit dialog appears only after 500 ms: there is none
        // at 499 ms and one at 500 ms.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        shadowOf(looper).idleFor(Duration.ofMillis(499));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(looper).idleFor(Duration.ofMillis(1));
        // Cancel answers 10002 to the exit listener, which leaves the activity running and the
        // process alive.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(looper).idle();
        assertFalse(activity.isFinishing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        shadowOf(looper).idleFor(Duration.ofMillis(500));
        // Exit answers 10001, which finishes the activity and kills the process.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(looper).idle();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // Other keys such as HOME are also reported as consumed.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_HOME, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME)));
    }

    @Test
    public void lifecycleReportsToAnalyticsAndDestroysWebView() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // setup resumes the activity, which logs one MobclickAgent line, so pause adds the second.
        controller.pause();
        assertEquals(2, ShadowLog.getLogsForTag("MobclickAgent").size());
        assertTrue(ShadowLog.getLogsForTag("MobclickAgent").get(1).msg.startsWith("onPause"));
        // Destroying the activity must also destroy its WebView.
        controller.stop().destroy();
        assertTrue(shadowOf(activity.webView).wasDestroyCalled());
    }
}
