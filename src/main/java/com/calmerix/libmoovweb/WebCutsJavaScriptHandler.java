package com.calmerix.libmoovweb;

import android.os.Build;
import android.webkit.WebView;

public final class WebCutsJavaScriptHandler {

	private static Boolean javascriptInterfaceBroken;

	static {
		//Try to detect Android's javascript interface bridge problem (2.3), and keep the bridge off
		//below 4.2, where any page script could reach the app by reflection on it.
		//FIXME: this is version of Android work around only.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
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
