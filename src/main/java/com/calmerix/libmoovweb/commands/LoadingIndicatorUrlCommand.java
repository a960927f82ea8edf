/*
 * Shows or hides the host's loading indicator on request from page script and reports whether
 * anything happened. The indicator belongs to the WebViewClient passed to exec, so each action
 * checks the client's type. The perpetual variant needs a PerpetualLoadingIndicator, the normal
 * one a WebCutsWebViewClient. Both actions end by calling the page's callback with the outcome.
 */
package com.calmerix.libmoovweb.commands;

import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calmerix.libmoovweb.AbstractURLCommandV2;
import com.calmerix.libmoovweb.PerpetualLoadingIndicator;
import com.calmerix.libmoovweb.Utilities;
import com.calmerix.libmoovweb.WebCutsWebViewClient;

public class LoadingIndicatorUrlCommand extends AbstractURLCommandV2 {

    private static final String TAG = "MWL-Loading";
    
    @Override
    public void exec(WebView view, WebViewClient webViewClient) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "Calling LoadingIndicatorUrlCommand " + toString());
        }
        
        if ("showLoadingIndicator".equals(methodName)) {
            showLoadingIndicator(view, webViewClient);
        } else if ("hideLoadingIndicator".equals(methodName)) {
            hideLoadingIndicator(view, webViewClient);            
        } else if (Log.isLoggable(TAG, Log.WARN)) {
            Log.w(TAG, "Unknown method: " + methodName);
        }
    }
    
    private void showLoadingIndicator(WebView view, WebViewClient webViewClient) {
        boolean status = false;
        // optBoolean gives false when "perpetual" is absent. If perpetual is requested but the
        // client lacks that interface, the normal indicator is used where possible. Perpetual true
        // with a plain WebCutsWebViewClient still shows an indicator and reports 'true'; a client
        // of neither type reports 'false'.
        if(parameterJSON.optBoolean("perpetual") && webViewClient instanceof PerpetualLoadingIndicator) {
            ((PerpetualLoadingIndicator) webViewClient).showPerpetualLoadingIndicator();
            status = true;
        } else  if (webViewClient instanceof WebCutsWebViewClient) {
            ((WebCutsWebViewClient) webViewClient).showLoadingIndicator();                    
            status = true;            
        }
        
        String callback = parameterJSON.optString("callback");
        if (callback != null) {
            // status is sent as a quoted string, so the page receives 'true' or 'false' rather
            // than a boolean.
            String js =  callback + "({'success': '" + status + "'})";
            String wrapperJS = Utilities.wrapJavaScript(TAG, "Error calling LoadingIndicatorUrlCommand callback function", js);  
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "Calling javascript " + wrapperJS);
            }    
            view.loadUrl(wrapperJS);
        }
    }                 

    private void hideLoadingIndicator(WebView view, WebViewClient webViewClient) {
        boolean status = false;
        // Mirrors showLoadingIndicator, including the fallback to the normal indicator. A hide
        // sent with a different perpetual flag than the show reaches the other indicator.
        if(parameterJSON.optBoolean("perpetual") && webViewClient instanceof PerpetualLoadingIndicator) {
            ((PerpetualLoadingIndicator) webViewClient).hidePerpetualLoadingIndicator();  
            status = true;
        } else  if (webViewClient instanceof WebCutsWebViewClient) {
            ((WebCutsWebViewClient) webViewClient).hideLoadingIndicator();                    
            status = true;            
        }
        
        String callback = parameterJSON.optString("callback");
        if (callback != null) {
            String js =  callback + "({'success': '" + status + "'})";
            String wrapperJS = Utilities.wrapJavaScript(TAG, "Error calling LoadingIndicatorUrlCommand callback function", js);  
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "Calling javascript " + wrapperJS);
            }    
            view.loadUrl(wrapperJS);
        }
        
    }

}
