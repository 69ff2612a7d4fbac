/*
 * Stand-in for the ad network SDK: it shows no real ad. An ad counts as shown once the SDK is
 * initialised and a context is given. Each call is logged under the tag "AdSdk".
 */
package adsdk;

import android.content.Context;
import android.util.Log;

public class AdSdk {
    private static final String TAG = "AdSdk";
    private static final AdSdk INSTANCE = new AdSdk();
    private boolean ready;

    public static AdSdk getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        ready = true;
        Log.i(TAG, "init");
    }

    public boolean isReady() {
        return ready;
    }

    public void requestAd(String type, Context context, int timeout, int priority) {
        Log.i(TAG, "requestAd " + type + " timeout=" + timeout + " priority=" + priority);
    }

    public boolean showAd(String type, Context context) {
        boolean shown = ready && context != null;
        Log.i(TAG, "showAd " + type + (shown ? " shown" : " not shown"));
        return shown;
    }
}
