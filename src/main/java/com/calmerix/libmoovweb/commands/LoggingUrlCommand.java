/*
 * Lets page script write a message to the Android log under the MWL-Logger tag.
 */
package com.calmerix.libmoovweb.commands;

import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calmerix.libmoovweb.AbstractURLCommandV2;

public class LoggingUrlCommand extends AbstractURLCommandV2 {
    private static final String TAG = "MWL-Logger";
    
    @Override
    public void exec(WebView view, WebViewClient webViewClient) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "Calling LoggingUrlCommand " + toString());
        }
        
        if ("log".equals(methodName)) {
            log();            
        } else if (Log.isLoggable(TAG, Log.WARN)) {
            Log.w(TAG, "Unknown method: " + methodName);
        }
    }
    
    private void log() {        
        // The message is always written at ERROR level, whatever its content, and only when that
        // level is loggable for the tag.
        String message = parameterJSON.optString("msg");
        if (message != null && Log.isLoggable(TAG, Log.ERROR)) {
            Log.e(TAG, message);
        }
    }
}
