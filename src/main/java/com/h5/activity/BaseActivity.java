package com.h5.activity;

import android.app.Activity;

/**
 * The app's activities extend this one.
 */
public class BaseActivity extends Activity {
}
