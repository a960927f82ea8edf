/*
 * Opens the inherited targetUrl outside the WebView by starting an ACTION_VIEW intent from the
 * inherited rootActivity, then calls the page's callback.
 */
package com.calmerix.libmoovweb.commands;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calmerix.libmoovweb.AbstractURLCommandV2;
import com.calmerix.libmoovweb.Utilities;

public class BrowserURLCommand extends AbstractURLCommandV2 {

    private static final String TAG = "MWL-Browser";

    @Override
    public void exec(WebView view, WebViewClient webViewClient) {
    	if (Log.isLoggable(TAG, Log.INFO)) {
    		Log.i(TAG, "calling BrowserURLCommand " + toString());
    	}
    	
    	if ("openInBrowser".equals(methodName)) {
    		openInBrowser(view);
		} else if (Log.isLoggable(TAG, Log.WARN)) {
			Log.w(TAG, "Unknown method: "+methodName);
		}
    }

	private void openInBrowser(WebView view) {

	    Uri uri = Uri.parse(targetUrl);
	    
	    Intent i = new Intent(Intent.ACTION_VIEW, uri);
    	if (Log.isLoggable(TAG, Log.VERBOSE)) {
    		Log.v(TAG, "openInBrowser " + i);
    	}
    	
    	// If no activity can handle the intent, startActivity throws, and the callback below is
    	// never run.
    	rootActivity.startActivity(i);    	    
	    
   		String callback = parameterJSON.optString("callback");
    	if (callback != null) {
    		// The result is always the string 'true' here, because reaching this line only means
    		// startActivity returned.
    		String js =  callback + "({'success':'true'});";
    		String wrapperJS = Utilities.wrapJavaScript(TAG, "Error calling AndroidWebViewUrlCommand callback function", js);
    		if (Log.isLoggable(TAG, Log.VERBOSE)) {
    			Log.v(TAG, "Calling javascript " + wrapperJS);
    		}
    		view.loadUrl(wrapperJS);
    	}
	}

}
