/*
 * A WebView built from layout attributes. It turns on JavaScript, which the page and its bridges
 * need, and DOM storage, which backs the page's localStorage.
 */
package com.h5.webview;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebView;

/**
 * The game's WebView, created from the layout, with what an H5 game needs turned on.
 */
public class X5WebView extends WebView {
    public X5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
    }
}
