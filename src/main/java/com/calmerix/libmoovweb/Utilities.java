package com.calmerix.libmoovweb;

import android.util.Patterns;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public final class Utilities {

	private Utilities() {
		//Helper class prevent instantiation
	}

	/**
	 * Builds the {@code javascript:} URL that runs the given script and, if it fails, logs the
	 * failure through the WEBCUTS bridge (see {@link WebCutsJavaScriptHandler}).
	 * 
	 * @param tag The log tag of the failure
	 * @param errorMessage The message logged with the failure
	 * @param js The script to run
	 * @return The URL to hand to {@link android.webkit.WebView#loadUrl(String)}
	 */
	public static String wrapJavaScript(final String tag, final String errorMessage, final String js) {
		final StringBuilder sb = new StringBuilder("javascript:try{").append(js).append("}catch(e){");
		if (!WebCutsJavaScriptHandler.isJavascriptInterfaceBroken()) {
			sb.append("WEBCUTS.logError(").append(JSONObject.quote(tag)).append(", ")
					.append(JSONObject.quote(errorMessage + ": ")).append(" + e);");
		}
		return sb.append('}').toString();
	}

	/**
	 * @param host A host name or address
	 * @return If the host is an IP address
	 */
	public static boolean isIPAddress(final String host) {
		return host != null && Patterns.IP_ADDRESS.matcher(host).matches();
	}

	/**
	 * @param url The URL to check
	 * @param defaultUrl The URL to use when the first one is not a well-formed URL
	 * @return url if it is a well-formed URL, defaultUrl otherwise
	 */
	public static String sanatizeUrl(final String url, final String defaultUrl) {
		try {
			new URL(url);
			return url;
		} catch (MalformedURLException e) {
			return defaultUrl;
		}
	}
}
