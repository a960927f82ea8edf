/*
 * Lets page script register a callback for the hosting activity's start events. Only the method
 * name listenForLifecycleEvents is handled; other names are just logged and get no callback. The
 * id and callback parameters are required and the host must be a WebCutsActivity, and the outcome
 * is reported through execSimpleCallback.
 */
package com.calmerix.libmoovweb.commands;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calmerix.libmoovweb.AbstractURLCommandV2;
import com.calmerix.libmoovweb.utils.WebCutsActivity;

public class ActivityLifecycleUrlCommand extends AbstractURLCommandV2 {

	private static final String TAG = "MWL-ActivLifeCycComm";

	@Override
	public void exec(WebView webView, WebViewClient client) {
		if (Log.isLoggable(TAG, Log.INFO)) {
			Log.i(TAG, "calling " + this.getClass() + toString());
		}
		if("listenForLifecycleEvents".equals(this.methodName)) {
			listenForLifecycleEvents(webView);
		} else {
			if(Log.isLoggable(TAG, Log.WARN)) {
				Log.w(TAG, "Unknown method: " + this.methodName);
			}
		}
	}

	private void listenForLifecycleEvents(WebView webView) {
		Context c = webView.getContext();
		String errorMessage = null;
		boolean success = false;
		if(c instanceof WebCutsActivity) {
			WebCutsActivity activity = (WebCutsActivity)c;
			String id = this.parameterJSON.optString("id", null);
			String callback = this.parameterJSON.optString("callback", null);
			if(id == null) {
				errorMessage = "The id parameter is mandatory";
			} else if(callback == null) {
				errorMessage = "The status_callback is mandatory";
			} else {
				// Success is reported even when onStart is absent or false, because optBoolean
				// then yields false and nothing is registered.
				success = true;
				if(this.parameterJSON.optBoolean("onStart")) {
					activity.addOnStartCallback(id, callback);
				}
			}
		} else {
			errorMessage = "The view Context is not a WebCutsActivity";
		}
		this.execSimpleCallback(webView, errorMessage, success);
	}
}
