/*
 * Stand-in for the X5 browser SDK's WebViewClient, on the system WebView: the system's page-load
 * events are handed on to the X5-typed methods. Like the system's, a request that is not answered
 * here is loaded by the WebView itself.
 */
package com.tencent.smtt.sdk;

import android.graphics.Bitmap;

import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

public class WebViewClient extends android.webkit.WebViewClient {
    @Override
    public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
        onPageStarted((WebView) view, url, favicon);
    }

    @Override
    public void onPageFinished(android.webkit.WebView view, String url) {
        onPageFinished((WebView) view, url);
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    public void onPageFinished(WebView view, String url) {
    }

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return shouldInterceptRequest(view, request.getUrl().toString());
    }

    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return null;
    }
}
