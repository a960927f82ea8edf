/*
 * Hands tel: links to the dialer through ACTION_DIAL, which fills in the number without placing
 * the call, and claims them; the prefix match is case-sensitive, so TEL:123 is not handled.
 */
package com.calmerix.libmoovweb.advancelinks;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class TelMediator implements LinkMediator {
	private static final String TAG = "MWL-Tel";

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url, WebViewClient viewClient) {
		boolean output;
		if(url.startsWith("tel:")) {
			if(Log.isLoggable(TAG, Log.VERBOSE)) {
				Log.v(TAG, "Calling to: " + url);
			}
			Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			if(Log.isLoggable(TAG, Log.VERBOSE)) {
				Log.v(TAG, "placing call " + i);
			}
			view.getContext().startActivity(i);
			// The current page reloads after the dialer starts.
			view.reload();
			output = true;
		}else {
			output = false;
		}
		return output;
	}
}
