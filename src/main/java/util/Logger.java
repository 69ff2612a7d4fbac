/*
 * Wraps android.util.Log with a tag that starts as "Logger" and becomes the package name once init
 * runs. It also reads the application's manifest meta-data through PackageManager, looking it up
 * again on every call with no caching.
 */
package util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Logs under the app's package name, and reads the application's meta-data from the manifest.
 */
public class Logger {
    private static String tag = "Logger";

    public static void init(Context context) {
        tag = context.getPackageName();
    }

    public static void info(String msg) {
        Log.i(tag, msg);
    }

    public static void debug(String msg) {
        Log.d(tag, msg);
    }

    public static void error(String msg) {
        Log.e(tag, msg);
    }

    /** The meta-data value named key, or null when there is none. */
    public static String getString(Context context, String key) {
        Bundle metaData = getMetaData(context);
        // Bundle.getString gives null both for a missing key and for a value that is not a string.
        return metaData == null ? null : metaData.getString(key);
    }

    /** The meta-data value named key, or false when there is none. */
    public static boolean getBoolean(Context context, String key) {
        Bundle metaData = getMetaData(context);
        // A missing bundle or a missing key both read false.
        return metaData != null && metaData.getBoolean(key);
    }

    /**
     * Looks up this package's own ApplicationInfo with GET_META_DATA; its metaData is null when
     * the manifest declares none, and both callers handle that.
     */
    private static Bundle getMetaData(Context context) {
        try {
            return context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            error("meta-data not found: " + e);
            return null;
        }
    }
}
