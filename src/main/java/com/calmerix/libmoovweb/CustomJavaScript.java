package com.calmerix.libmoovweb;

import android.util.Log;
import android.webkit.JavascriptInterface;

// Do not refactor/rename methods with "logError" because we need the black magic of Android to call
// methods that are exposed to the WebView as custom Javascript Interface.
final class CustomJavaScript {

	@JavascriptInterface
	public void logError(final String tag, final String message) {
		Log.e(tag, message);
	}

}
