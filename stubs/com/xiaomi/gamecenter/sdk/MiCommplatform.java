/*
 * Stand-in for the game-center SDK: no account or service behind it. The exit dialog is a plain
 * one: "Exit" answers 10001, "Cancel" 10002.
 */
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

public class MiCommplatform {
    private static final String TAG = "MiCommplatform";
    private static final MiCommplatform INSTANCE = new MiCommplatform();

    public static MiCommplatform getInstance() {
        return INSTANCE;
    }

    public void onUserAgreed(Activity activity) {
        Log.i(TAG, "onUserAgreed " + activity);
    }

    public void miAppExit(Activity activity, OnExitListner listener) {
        new AlertDialog.Builder(activity)
                .setMessage("Exit the game?")
                .setPositiveButton("Exit", (dialog, which) -> listener.onExit(10001))
                .setNegativeButton("Cancel", (dialog, which) -> listener.onExit(10002))
                .show();
    }
}
