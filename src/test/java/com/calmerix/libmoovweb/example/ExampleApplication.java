/*
 * Keeps the activity's WebView so WebViewAppContainer callers can clear its cache or load a URL;
 * both calls do nothing until a WebView is set.
 */
package com.calmerix.libmoovweb.example;

import android.app.Application;
import android.webkit.WebView;

import com.calmerix.libmoovweb.utils.WebViewAppContainer;

/**
 * The example app's Application: it lets the clean cache preference reach the WebView.
 */
public class ExampleApplication extends Application implements WebViewAppContainer {

    private WebView webView;

    void setWebView(final WebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean webViewCleanCache() {
        // Returns false so callers know no cache was cleared.
        if (webView == null) {
            return false;
        }
        webView.clearCache(true);
        return true;
    }

    @Override
    public void webViewLoadUrl(final String url) {
        if (webView != null) {
            webView.loadUrl(url);
        }
    }
}
