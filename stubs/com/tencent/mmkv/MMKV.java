/*
 * Replacement for Tencent's MMKV key-value store, whose native library can't load here:
 * each store is kept in the SharedPreferences file named by its id. Only what the app calls.
 */
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

public class MMKV {
    public static final int MULTI_PROCESS_MODE = 2;

    private static Context appContext;
    private final SharedPreferences preferences;

    private MMKV(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
    }

    /** The store named id; the mode is not used, SharedPreferences keeps one copy per process. */
    public static MMKV mmkvWithID(String id, int mode) {
        // Before initialize, appContext is null here and the call throws a NullPointerException;
        // MMKV itself throws an IllegalStateException that asks for initialize first.
        return new MMKV(appContext.getSharedPreferences(id, Context.MODE_PRIVATE));
    }

    public boolean encode(String key, String value) {
        return preferences.edit().putString(key, value).commit();
    }

    public String decodeString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void remove(String key) {
        preferences.edit().remove(key).commit();
    }
}
