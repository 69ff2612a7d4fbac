/*
 * Starts the AdSdk singleton against an activity; later requestAd and showAd calls go through it.
 */
package startup;

import android.app.Activity;

import adsdk.AdSdk;

public class AppInitializer {
    /** Initialises the ad SDK. */
    public static void init(Activity activity) {
        AdSdk.getInstance().init(activity);
    }
}
