/*
 * Sends http and https links whose host differs from the configured host, compared
 * case-insensitively, to an outside viewer through an ACTION_VIEW intent and claims them.
 * Same-host links, URLs without a host and other schemes go to the next mediator.
 */
package com.calmerix.libmoovweb.advancelinks;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class OpenBrowserMediator implements LinkMediator {
	private static final String TAG = "MWL-OpenBrowser";

	private final String defaultHost;

	public OpenBrowserMediator(String baseHost){
		this.defaultHost = baseHost;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url, WebViewClient viewClient) {
		Uri uri = Uri.parse(url);
		String host = uri.getHost();
		boolean output;
		if (host != null && !host.equalsIgnoreCase(this.defaultHost)) {
			String scheme = uri.getScheme();
			if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
				if (Log.isLoggable(TAG, Log.VERBOSE)) {
					Log.v(TAG, "Open link " + uri + " in the browser");
				}
				view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
				output = true;
			} else {
				output = false;
			}
		} else {
			output = false;
		}

		return output;
	}

}
