/*
 * An eagerly created singleton whose init hands the context to MMKV.initialize. It must run before
 * any MMKV store is opened.
 */
package util;

import android.content.Context;

import com.tencent.mmkv.MMKV;

/**
 * App-wide state, started once from the activity.
 */
public class AppState {
    private static final AppState INSTANCE = new AppState();

    public static AppState getInstance() {
        return INSTANCE;
    }

    /** Starts the app-wide MMKV store that the game's storage uses. */
    public void init(Context context) {
        MMKV.initialize(context);
    }
}
