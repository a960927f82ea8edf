package com.calmerix.libmoovweb;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A command that a page runs by loading a {@code webcuts://} URL, see {@link URLCommandMediator}.
 * 
 */
public interface URLCommand {

	/** @return "V" followed by the version of the command URL */
	String getVersion();

	String getMethodName();

	/** @return the decoded parameters of the command URL */
	String getParameters();

	@Deprecated
	String getParameterArgument(String argument);

	String getURLCommandAsString();

	/** @return the URL after the '#' of the command URL, or {@code null} */
	String getTagetUrl();

	/**
	 * Runs the command's method.
	 * 
	 * @param view The WebView that loaded the command URL
	 * @param webViewClient The client of that WebView
	 */
	void exec(WebView view, WebViewClient webViewClient);
}
