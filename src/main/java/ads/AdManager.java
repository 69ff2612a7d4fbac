/*
 * Holds, in package-private static fields for the whole process, the ad config and activity that
 * AdDisplay reads directly. They are set through setConfig and bind.
 */
package ads;

import android.app.Activity;

/**
 * Keeps the ad configuration and the activity that ads are shown on.
 */
public class AdManager {
    public static class AdConfig {
        public int timeout;
        public int priority;
        public String placement;
    }

    static AdConfig config;
    static int loadTimeout;
    static Activity activity;

    public static void setConfig(AdConfig adConfig, int timeout) {
        config = adConfig;
        loadTimeout = timeout;
    }

    public static void bind(Activity boundActivity) {
        activity = boundActivity;
    }
}
