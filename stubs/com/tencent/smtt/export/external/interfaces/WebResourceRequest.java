/*
 * Stand-in for the X5 browser SDK's WebResourceRequest: the system one.
 */
package com.tencent.smtt.export.external.interfaces;

public interface WebResourceRequest extends android.webkit.WebResourceRequest {
}
