/*
 * Hosts an H5 game in an X5 WebView and links it to native ads, key-value storage and the platform
 * exit dialog. onCreate stores the static instance and sets up helpers; loadGame then copies the
 * favicon, reads hook.js into hookScript, installs the WebViewClient, picks the game URL,
 * registers three JavaScript bridges and loads the page. The client injects hookScript after each
 * page finishes, serves huhu.js with one call removed, and redirects "/Assets/" paths to
 * "/assets/". Two seconds after onCreate, if AdSdk reports ready, showDelayedAds schedules an
 * interstitial and a reward request, guarded by the static adShown flag. The back key opens the
 * SDK exit dialog instead of closing the page.
 */
package com.h5.activity;

import startup.AppInitializer;

import callback.RewardCallback;

import ads.AdManager;
import ads.AdDisplay;

import util.AssetCopier;
import util.AppState;
import util.LocalHttpServer;
import util.Logger;

import adsdk.AdSdk;

import privacy.PrivacyManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.gquan.zgyqr.mi.R;
import com.h5.webview.X5WebView;
import com.tencent.mmkv.MMKV;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.umeng.analytics.MobclickAgent;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

/**
 * MainActivity为主页面，以WebView的方式加载游戏，并提供广告展示与JS交互接口
 */
public class MainActivity extends BaseActivity {
    /**
     * Assigned in onCreate and read by static code such as exitGame, so it is null until the first
     * onCreate runs.
     */
    public static MainActivity instance;
    public X5WebView webView;
    public String tag = "MainActivity";
    public static boolean adShown = false; // 标志：广告是否已展示

    /**
     * 根据SDK要求，实现游戏自己的退出界面
     */
    public static void exitGame() {
         // After a 500 ms delay on the main looper, shows miAppExit for the current instance; only
         // callback code 10001 finishes the activity and kills the process, and any other code
         // leaves the game running.
         Logger.info("exitGame");
         // 延迟500毫秒后弹出SDK退出界面
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MiCommplatform.getInstance().miAppExit(
                                    MainActivity.getInstance(), new OnExitListner() {
                                        @Override
                                        public void onExit(int code) {
                                            Logger.info("exitGame code:" + code);
                                            if (code == 10001) {
                                                MainActivity.getInstance().finish();
                                                android.os.Process.killProcess(android.os.Process.myPid());
                                            }
                                        }
                                    });
                        }
                    });
                }
            }, 500);
    }



    /**
     * 延迟展示广告
     *
     * @param context 用于唤起广告
     */
    public static void showDelayedAds(Context context) {
        // The flag is set before either delayed task runs, so a second call within the 3 s window
        // also returns here; nothing in this class resets it to false.
        if (adShown) return; // 避免重复展示
        adShown = true;

        // 延迟1秒展示插屏广告
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AdSdk.getInstance().showAd("interaction",context);
            }
        }, 1000);

        // 延迟3秒请求激励广告
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AdSdk.getInstance().requestAd("reward", context, 0, 0);
            }
        }, 3000);
    }

    /**
     * 复制 favicon.ico
     */
    public final void copyFavicon() {
        // Copies only when the file is missing, so a file already in the files directory is never
        // overwritten.
        String faviconPath = getFilesDir().getAbsolutePath() + File.separator + "favicon.ico";
        if (!new File(faviconPath).exists()) {
            AssetCopier.copyAsset(getAssets(), "favicon.ico", faviconPath);
        }
    }


    /**
     * Stays empty until loadHookScript reads the asset; while it is empty, injectHook does
     * nothing.
     */
    public String hookScript = "";
    /**
     * Reads the whole hook.js asset into hookScript using the platform default charset; an
     * IOException is only printed and leaves hookScript as it was. loadGame does not use the
     * return value.
     */
    public final boolean loadHookScript(){
        try {
            InputStream inputStream = getAssets().open("hook.js");

            if (inputStream != null){
                byte[] bytes = new byte[inputStream.available()];

                inputStream.read(bytes);
                hookScript = new String(bytes);
                inputStream.close();

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void injectHook(String url) {
        // Skips URLs that contain "hook.js", so the script is never injected into a page loading
        // that file.
        if (!url.contains("hook.js") && !TextUtils.isEmpty(hookScript)) {
            // evaluateJavascript is used above API 18; older versions run the script through
            // loadUrl with a "javascript:" URL, which returns no result.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                webView.evaluateJavascript("javascript:" + hookScript, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        Logger.info("onReceiveValue: " + s);
                    }
                });

            } else {
                webView.loadUrl("javascript:" + hookScript);
            }
        }
    }

    /**
     * Appends '\n' after every line, so the result always ends with a newline and CRLF endings
     * become LF; a read error returns the text read so far.
     */
    public String readStream(InputStream inputStream) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder result = new StringBuilder();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * The MIME type is always "text/html", whatever the content; fetchModifiedScript uses it for a
     * script body as well.
     */
    public WebResourceResponse buildHtmlResponse(String content){
        InputStream stream = new ByteArrayInputStream(content.getBytes());
        return new WebResourceResponse("text/html", "UTF-8", stream);
    }

    /**
     * Storage keys combine as prefix + "_" + key inside the MMKV store named by storeId, e.g.
     * setItem("level", "3") writes "shopXGame_level".
     */
    public String shopPrefix = "shopXGame"; //存储数据键值对前缀
    public String storeId = "gameXStorage"; //数据本地存储ID
    /**
     * Registered as window.admanager. Most methods only log; reward_ad moves to the UI thread
     * before touching webView, because bridge calls do not arrive on it.
     */
    public class AdBridge {
        /**
         * 调用JS中的方法示例：admanager.reward_ad()
         */
        @JavascriptInterface
        public void reward_ad() {
            Logger.debug("JS调用了Android的reward_ad方法");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        // Calls qg.callJS() straight away; no ad is requested or shown on this
                        // path.
                        webView.evaluateJavascript("javascript:qg.callJS()", null);
                    }
                }
            });
        }
        @JavascriptInterface
        public void all_screen_ad() {
            Logger.debug("JS调用了Android的all_screen_ad方法");
        }
        @JavascriptInterface
        public void hello(String msg) {
            Logger.debug(msg);
            Logger.debug("JS调用了Android的hello方法");
        }
        @JavascriptInterface
        public void show_banner_ad() {
            Logger.debug("JS调用了Android的show_banner_ad方法");
        }
        @JavascriptInterface
        public void hide_banner_ad() {
            Logger.debug("JS调用了Android的hide_banner_ad方法");
        }
        @JavascriptInterface
        public void insert_ad() {
            Logger.debug("JS调用了Android的insert_ad方法");
        }
        @JavascriptInterface
        public void vibrate(int ms) {
            Logger.debug("JS调用了Android的vibrate方法");
        }

        @JavascriptInterface
        public void saveScreenToPhotosAlbum() {

            Logger.debug("JS调用了Android的saveScreenToPhotosAlbum方法");
        }
        @JavascriptInterface
        public String getSystemDeviceInfo() {

            Logger.debug("JS调用了Android的getSystemDeviceInfo方法");
            // Returns the pixel size as JSON, e.g. {"screenWidth":1080,"screenHeight":2340}; a
            // JSONException yields whatever was put before it.
            JSONObject jsonObject=new JSONObject();
            try {
                jsonObject.put("screenWidth",getScreenWidth());
                jsonObject.put("screenHeight",getScreenHeight());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject.toString();
        }
        @JavascriptInterface
        public void hideloading() {

            Logger.debug("JS调用了Android的hideloading方法");
        }

        @JavascriptInterface
        public void show_InScreen_AD() {

            Logger.debug("JS调用了Android的showInScreenAD方法");
        }

        @JavascriptInterface
        public void hide_InScreen_AD() {

            Logger.debug("JS调用了Android的hideInScreenAD方法");
        }

        @JavascriptInterface
        public void show_Hide_Rec_Matrix(int whichMatrix, boolean showOrHide, int x, int y) {

            // Writes to System.out rather than Logger, so this line follows standard output, not
            // the Logger settings.
            System.out.println("JS调用了Android的shwoHideRecMatrix方法, whichMatrix= " + whichMatrix + " showOrHide= " + showOrHide + " x= " + x + " y= " + y);
        }

        @JavascriptInterface
        public void show_Interstitial_AD() {

            Logger.debug("JS调用了Android的showInScreenAD方法");
            // Same interstitial path as JsBridge.ja_showInterstitial.
            AdDisplay.showInterstitial();
        }
    }
    /**
     * Registered as window.gameStorage with localStorage-like names; clear does nothing and key
     * always returns "", so JS can neither wipe nor list entries through it.
     */
    public class StorageBridge {
        @JavascriptInterface
        public String getItem(String key) {
            // The store is opened on every call in multi-process mode; a missing key returns null
            // to JS.
            MMKV mmkv = MMKV.mmkvWithID(storeId, MMKV.MULTI_PROCESS_MODE);
            String storageKey = shopPrefix + "_" + key;
            return mmkv.decodeString(storageKey, null);
        }
        @JavascriptInterface
        public void clear() {
        }
        @JavascriptInterface
        public String key(int index) {
            return "";
        }
        @JavascriptInterface
        public void removeItem(String key) {
            MMKV mmkv = MMKV.mmkvWithID(storeId, MMKV.MULTI_PROCESS_MODE);
            String storageKey = shopPrefix + "_" + key;
            mmkv.remove(storageKey);
        }
        @JavascriptInterface
        public void setItem(String key, String value) {
            MMKV mmkv = MMKV.mmkvWithID(storeId, MMKV.MULTI_PROCESS_MODE);
            String storageKey = shopPrefix + "_" + key;
            mmkv.encode(storageKey, value);
        }
    }
    public static MainActivity getInstance() {
        return instance;
    }
    public int getScreenHeight() {
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    public int getScreenWidth() {
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }
    public final void setupWebClient() {
        // Installed by loadGame before loadUrl, so the first page load already passes through
        // these callbacks.
        webView.setWebViewClient(new WebViewClient() {
            // 页面加载完成时注入 hook.js
            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.debug("onPageFinished, view:" + view + ", url:" + url);
                super.onPageFinished(view, url);
                injectHook(url);
            }

            // 页面开始加载时
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Logger.info("onPageStarted, view:" + view + ", url:" + url);
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Logger.error("onReceivedError: " + errorCode + ", description: " + description + ", url: " + failingUrl);
            }

            // webview的资源请求拦截
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, final WebResourceRequest request) {
                // Runs for every resource request, and the branches below do blocking I/O inside
                // this callback before returning.
                final String url = request.getUrl().toString();
                Logger.info("shouldInterceptRequest url=" + url);

                //拦截 huhu.js，下载后去掉其中的加载广告调用再返回
                if (url.indexOf("huhu.js")!=-1) {
                    WebResourceResponse response = fetchModifiedScript(url);
                    return response != null ? response : super.shouldInterceptRequest(view, request);
                }

                // 修正资源路径：/Assets/ → /assets/
                String correctedUrl = url.replace("/Assets/", "/assets/");
                WebResourceRequest proxyRequest = url.contains("/Assets/") ? new WebResourceRequest() {
                    @Override
                    public Uri getUrl() {
                        Logger.info("shouldInterceptRequest new url=" + correctedUrl);
                        return Uri.parse(correctedUrl);
                    }

                    @Override
                    public boolean isForMainFrame() {
                        return request.isForMainFrame();
                    }

                    @Override
                    public boolean isRedirect() {
                        return request.isRedirect();
                    }

                    @Override
                    public boolean hasGesture() {
                        return request.hasGesture();
                    }

                    @Override
                    public String getMethod() {
                        return request.getMethod();
                    }

                    @Override
                    public Map<String, String> getRequestHeaders() {
                        return request.getRequestHeaders();
                    }
                } : request;

                // Reference comparison tells the rewritten case apart from a request passed
                // through unchanged.
                if (proxyRequest != request) {
                    // The WebView itself would load the original path, so the corrected one is read here.
                    Uri corrected = proxyRequest.getUrl();
                    String assetPrefix = "/android_asset/";
                    try {
                        // For a file URL under /android_asset/ the rest of the path opens an
                        // asset, e.g. "game/assets/a.png"; any other URL, including the local HTTP
                        // server's, is opened as a URL stream.
                        InputStream data = "file".equals(corrected.getScheme()) && corrected.getPath().startsWith(assetPrefix)
                                ? getAssets().open(corrected.getPath().substring(assetPrefix.length()))
                                : new URL(corrected.toString()).openStream();
                        // The content type is guessed from the file name and may be null; the
                        // encoding is left null.
                        return new WebResourceResponse(URLConnection.guessContentTypeFromName(corrected.getPath()), null, data);
                    } catch (IOException e) {
                        Logger.info("shouldInterceptRequest ex:" + e.toString());
                    }
                }
                // Reached when no rewrite was needed or the direct load threw, handing the
                // (possibly rewritten) request to the default handling.
                return super.shouldInterceptRequest(view, proxyRequest);
            }

        });
    }

    /**
     * 开始加载游戏
     * 配置了GameDir时从本地加载：开启EnableLocalHttp则通过本地http服务，否则直接读取asset文件
     */
    public void loadGame() {
        // Order matters: the hook script and client must be in place before loadUrl below, or the
        // first page would miss them.
        copyFavicon();

        //加载Hook.js 并配置webViewClient
        loadHookScript();
        setupWebClient();

        // A non-empty GameDir overrides GameUrl; GameUrl is used only when GameDir is empty.
        String gameDir = Logger.getString(this, "GameDir");
        String gameUrl = Logger.getString(this, "GameUrl");
        boolean enableLocalHttp = Logger.getBoolean(this, "EnableLocalHttp");
        if (!TextUtils.isEmpty(gameDir)) {
            if(enableLocalHttp){
                // 本地HTTP方式
                String host = "localhost";
                int port = LocalHttpServer.findFreePort(this);
                LocalHttpServer.start(this, host, port);
                gameUrl =  "http://" + host + ":" + LocalHttpServer.getPort() + "/" + gameDir + "/index.html";
            }else{
                // 本地文件方式
                gameUrl = "file:///android_asset/"+gameDir+"/index.html";
            }

        }

        //添加JS与原生对接
        // Registered before loadUrl, so the first page can already call them.
        webView.addJavascriptInterface(new JsBridge(), "androidBridge");
        // The second argument of each call is the global name the page uses, e.g.
        // admanager.reward_ad().
        webView.addJavascriptInterface(new AdBridge(), "admanager");
        webView.addJavascriptInterface(new StorageBridge(), "gameStorage");
        webView.loadUrl(gameUrl);
    }

    /**
     * 修改JS，这里是为了去掉loadAd
     */
    public WebResourceResponse fetchModifiedScript(String url) {
        // Downloads the script, deletes every exact occurrence of "HUHU_showLoadAd();" and wraps
        // the result with buildHtmlResponse; returns null on IOException so the caller can fall
        // back. The full text is logged before and after the change.
        WebResourceResponse response = null;
        try {
            HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
            InputStream inputStream = connection.getInputStream();

            String content = readStream(inputStream);
            inputStream.close();
            connection.disconnect();
            Logger.info("content:"+content);
            String modified = content.replace("HUHU_showLoadAd();","");
            Logger.info("modify:"+modified);
            response = buildHtmlResponse(modified);
        } catch (IOException ex) {
            Logger.info("shouldInterceptRequest ex:" + ex.toString());
            ex.printStackTrace();
        }
        return response;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // 丢弃已保存的 fragments 状态，不做恢复
        if (savedInstanceState != null) {
            // Removes saved fragment state from the androidx saved-state bundle before
            // super.onCreate, so fragments are created fresh instead of restored.
            Bundle fragmentsBundle = savedInstanceState.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key");
            if (fragmentsBundle != null) {
                fragmentsBundle.remove("android:support:fragments");
            }
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);
        // Set before the helpers and loadGame, so static code reading getInstance during setup
        // sees this activity.
        instance = this;

        /**
         * 初始化相关工具类
         */
        Logger.init(this);
        // Logger must be initialised before loadGame, which reads GameDir, GameUrl and
        // EnableLocalHttp through it.
        AppState.getInstance().init(this);
        PrivacyManager.init(this);

        webView = findViewById(R.id.mWebView);
        //加载游戏
        loadGame();

        //初始化广告
        AppInitializer.init(this);
        // 配置并绑定广告
        AdManager.AdConfig config = new AdManager.AdConfig();
        // These values are passed to AdManager unchanged.
        config.timeout = 10000;
        config.priority = -1;
        config.placement = "asb";
        AdManager.setConfig(config, 10000);
        AdManager.bind(this);
        // 延迟2秒，SDK就绪后展示广告
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Readiness is checked once, 2 s after onCreate; if the SDK is not ready then,
                // this code does not call showDelayedAds again.
                if (AdSdk.getInstance().isReady()) {
                    // 展示广告
                    showDelayedAds(MainActivity.this);

                }
            }
        }, 2000);


        Logger.info("onCreate MainActivity=" + this);
    }


    /**
     * 以下的方法是针对返回、home键的处理
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed and sent to exitGame; HOME is reported as handled; other keys
        // return the base class result.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitGame();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_HOME || super.onKeyDown(keyCode, event)) {
            return true;
        } else {
            return false;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onResume so the analytics SDK can track the page session.
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    @Override
    public void onDestroy() {
        // The WebView is destroyed before super.onDestroy; bridges that still call webView check
        // it for null.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }



    /**
     * JS通过androidBridge调用Android的广告方法
     */
    public class JsBridge {
        /**
         * Registered as window.androidBridge. ja_showReward reports the result back to the page on
         * the UI thread, calling gameapi.aj_showRewardEnd on success and aj_showRewardFail
         * otherwise; needxy is only logged.
         */
        @JavascriptInterface
        public void ja_showReward(boolean needxy) {
            Logger.debug("ja_showReward " + needxy);
            AdDisplay.showReward(new RewardCallback() {
                @Override
                public void onResult(String placement, boolean success) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Reads the field when the callback fires, so a null WebView skips the
                            // call rather than failing.
                            WebView webView = MainActivity.this.webView;
                            if (webView != null) {
                                if (success) {
                                    webView.evaluateJavascript("javascript:window.gameapi.aj_showRewardEnd()", null);
                                } else {
                                    webView.evaluateJavascript("javascript:window.gameapi.aj_showRewardFail()", null);
                                }
                            }
                        }
                    });
                }
            });
            // Requests the next reward ad right after asking for this one to be shown.
            AdDisplay.loadAd("reward");
        }

        @JavascriptInterface
        public void ja_showInterstitial() {
            Logger.debug("j2a_showInterstitial");
            AdDisplay.showInterstitial();
        }

        // H5 → Android 调用示例：ja_showFullVideo()
        @JavascriptInterface
        public void ja_showFullVideo() {
            Logger.debug("j2a_showFullVideo");
            AdDisplay.showFullVideo();
        }
    }
}
