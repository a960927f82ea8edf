/*
 * One step of a URL-handling chain; returning true claims the URL.
 */
package com.calmerix.libmoovweb.advancelinks;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public interface LinkMediator {
	boolean shouldOverrideUrlLoading(WebView view, String url, WebViewClient viewClient);
}
