package com.calmerix.libmoovweb.utils;

/**
 * Implemented by the application so that other components can reach its WebView
 *
 */
public interface WebViewAppContainer {

    boolean webViewCleanCache();

    void webViewLoadUrl(String url);
}
