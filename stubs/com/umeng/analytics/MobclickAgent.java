/*
 * Stand-in for the analytics SDK: it sends nothing, it logs each report under the tag "MobclickAgent".
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static void onResume(Context context) {
        Log.i(TAG, "onResume " + context);
    }

    public static void onPause(Context context) {
        Log.i(TAG, "onPause " + context);
    }
}
