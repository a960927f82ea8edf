package com.calmerix.libmoovweb.utils;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;

/**
 * Loads a url into a WebView once it is ready, retrying with a delay until then.
 *
 */
public class WebViewExecutionHandler extends Handler {

    private static final String TAG = "MWL-WVHandler";

    private final WebView webView;
    private final String newURL;

    public WebViewExecutionHandler(final WebView webView, final String newUrl) {
        this.webView = webView;
        this.newURL = newUrl;
    }

    @Override
    public void handleMessage(final Message msg) {
        Log.v(TAG, "Entering handleMessage URL=" + webView.getUrl() + " msg=" + msg);
        if (webView.getUrl() != null) {
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "Executing new URL " + newURL);
            }
            webView.loadUrl(newURL);
        }
        else {
            if (msg.arg1 > 0) {
                msg.arg1--;
                Message m = new Message();
                m.copyFrom(msg);
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "WebView not ready sending new message: " + m);
                }
                sendMessageDelayed(m, m.arg2);
            }
        }
    }

    /**
     * Since this will wait until the webview is ready to run javascript against it this allows
     * the class to number of times to repeat the javascript call.  (Assuming the initial one
     * fails or isn't ready
     *
     * @param webView the webView that you need to execute the javascript code again
     * @param wrapperJS The JavaScript to execute when the WebView is ready processing the
     *                  url load (Note: even execJavaScript won't work until it has finished
     *                  processing another url
     * @param numberOfRepetitions the number of times you want to try this
     * @param delay how long you want to wait until you try again (in milliseconds)
     *
     */
    public static void executeJavaScriptWhenReady(final WebView webView, final String wrapperJS, final int numberOfRepetitions, final int delay) {
        if (webView.getUrl() == null) {
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "The webview is not ready delaying calling the javascript.");
            }

            final WebViewExecutionHandler h = new WebViewExecutionHandler(webView, wrapperJS);
            final Message m = new Message();
            m.arg1 = numberOfRepetitions;
            m.arg2 = delay;
            h.sendMessageDelayed(m, m.arg2);
        } else {
            webView.loadUrl(wrapperJS);
        }
    }

    public static void executeJavaScriptWhenReady(final WebView webView, final String wrapperJS) {
        executeJavaScriptWhenReady(webView, wrapperJS, 10, 1000);
    }
}
