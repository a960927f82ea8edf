/*
 * Lets page script drive its own WebView: reload it, load a URL, or move back or forward in
 * history. exec picks the action from the inherited methodName. Each action ends in
 * execSimpleCallback with an error message, which is null on success, and a success flag.
 */
package com.calmerix.libmoovweb.commands;

import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calmerix.libmoovweb.AbstractURLCommandV2;

public class AndroidWebViewUrlCommand extends AbstractURLCommandV2 {

    private static final String TAG = "MWL-WVComm";

    @Override
    public void exec(WebView view, WebViewClient webViewClient) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "Calling AndroidWebViewUrlCommand " + toString());
        }

        if ("reload".equals(methodName)) {
            reload(view);
        } else if ("load".equals(methodName)) {
            load(view);
        } else if ("goBack".equals(methodName)) {
            goBack(view);
        } else if ("goForward".equals(methodName)) {
            goForward(view);
        } else if (Log.isLoggable(TAG, Log.WARN)) {
            Log.w(TAG, "Unknown method: " + methodName);
        }
    }

    private void reload(WebView view) {
        view.reload();
        // Success is reported as soon as the reload is requested, not after the page finishes
        // loading.
        execSimpleCallback(view, null, true);
    }

    private void load(WebView view) {
        boolean success;
        String errorMessage = null;
        // Passing null as the fallback makes a missing url come back as null, which the branch
        // below reports as a failure with a message.
        String url = parameterJSON.optString("url", null);

        if (url != null) {
            view.loadUrl(url);
            success = true;
        } else {
            success = false;
            errorMessage = "The url parameter was not provided";
        }
        execSimpleCallback(view, errorMessage, success);
    }

    private void goBack(WebView view) {
        boolean success;
        String errorMessage = null;

        // History is checked first, so an empty back stack is reported to the page as a failure
        // instead of silently doing nothing.
        if (view.canGoBack()) {
            view.goBack();
            success = true;
        } else {
            success = false;
            errorMessage = "The webview cannot go back";
        }
        execSimpleCallback(view, errorMessage, success);
    }

    private void goForward(WebView view) {
        boolean success;
        String errorMessage = null;

        // Same rule as goBack: with no forward history, nothing moves and the callback gets
        // success false.
        if (view.canGoForward()) {
            view.goForward();
            success = true;
        } else {
            success = false;
            errorMessage = "The webview cannot go forward";
        }
        execSimpleCallback(view, errorMessage, success);
    }

}
