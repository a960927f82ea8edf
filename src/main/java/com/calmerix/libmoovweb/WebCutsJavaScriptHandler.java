package com.calmerix.libmoovweb;

import android.os.Build;
import android.webkit.WebView;

public final class WebCutsJavaScriptHandler {

	private static Boolean javascriptInterfaceBroken;

	static {
		//Try to detect Android's javascript interface bridge problem,
		//FIXME: this is version of Android work around only.
		if (Build.VERSION.RELEASE.startsWith("2.3")) {
			javascriptInterfaceBroken = true;
		} else {
			javascriptInterfaceBroken = false;
		}
	}

	private WebCutsJavaScriptHandler() {
		//Helper class prevent instantiation
	}

	public static void setUpJavaScriptBridge(WebView webView) {
		if(!javascriptInterfaceBroken) {
			webView.addJavascriptInterface(new CustomJavaScript(), "WEBCUTS");
		}
	}

	public static Boolean isJavascriptInterfaceBroken() {
		return javascriptInterfaceBroken;
	}
}
