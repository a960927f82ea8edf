/*
 * Starts a POST request described by page script on a background
 * MakeNetworkRequestUrlCommandAsyncTask. exec only accepts "post". postRequest reads the server
 * URL, field sets, file list and callback from the parameters. It hands them, with the WebView and
 * the inherited rootActivity, to the task.
 */
package com.calmerix.libmoovweb.commands;

import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calmerix.libmoovweb.AbstractURLCommandV2;

import java.net.MalformedURLException;

import org.json.JSONObject;

public final class MakeNetworkRequestUrlCommand extends AbstractURLCommandV2 {

    private static final String TAG = "MWL-NetRequest";

    @Override
    public void exec(WebView view, WebViewClient webViewClient) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "Calling MakeNetworkRequest " + toString());
        }

        if ("post".equals(methodName)) {
            postRequest(view);
        } else if (Log.isLoggable(TAG, Log.WARN)) {
            Log.w(TAG, "Unknown method: " + methodName);
        }
    }

    private void postRequest(WebView webView) {

        String urlServer = parameterJSON.optString("serverUrl");
        
        // optJSONObject returns null for each absent group, so the task can receive null for
        // fields, dontFormatFields or files.
        JSONObject fields = parameterJSON.optJSONObject("fields");
        JSONObject dontFormatFields = parameterJSON.optJSONObject("dontFormatFields");
        JSONObject fileNames = parameterJSON.optJSONObject("files");
        
        // A missing callback is passed on as null rather than as an empty name.
        String callback  = parameterJSON.optString("callback", null);
        
        try {
            MakeNetworkRequestUrlCommandAsyncTask h = new MakeNetworkRequestUrlCommandAsyncTask(
                    urlServer, fields, dontFormatFields, fileNames, webView, callback, rootActivity);
            h.execute();

        } catch (MalformedURLException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            execSimpleCallback(webView, e.getLocalizedMessage(), false);
        }
    }
    
}
