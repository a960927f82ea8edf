package com.calmerix.libmoovweb;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calmerix.libmoovweb.advancelinks.LinkMediator;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the command that a page names in a URL of the form
 * {@code webcuts://V<version>/<Command>/<method>?<parameters>#<target URL>}, where Command is the
 * simple name of a class in com.calmerix.libmoovweb.commands, the parameters are URL-encoded
 * ({@code key=value&key=value} in version 1, a JSON object in version 2) and the target URL is
 * optional.
 * 
 */
public final class URLCommandMediator implements LinkMediator {

	private static final String TAG = Constants.TAG_PREFIX + "URLCommMed";
	private static final String SCHEME = "webcuts://";
	private static final String COMMANDS_PACKAGE = "com.calmerix.libmoovweb.commands.";
	private static final Pattern COMMAND_URL = Pattern.compile(
			SCHEME + "V(\\d+)/(\\w+)/(\\w+)(?:\\?([^#]*))?(?:#(.*))?", Pattern.DOTALL);

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url, WebViewClient viewClient) {
		if (!url.startsWith(SCHEME)) {
			return false;
		}
		final AbstractURLCommandV1 command = createCommand(view, url);
		if (command != null) {
			command.exec(view, viewClient);
		}
		return true;
	}

	/**
	 * @return The initialised command that the URL names, or {@code null} if it names no command
	 *         of a supported version
	 */
	private static AbstractURLCommandV1 createCommand(WebView view, String url) {
		final Matcher m = COMMAND_URL.matcher(url);
		if (m.matches()) {
			try {
				final int version = Integer.parseInt(m.group(1));
				final AbstractURLCommandV1 command = Class.forName(COMMANDS_PACKAGE + m.group(2))
						.asSubclass(AbstractURLCommandV1.class).getDeclaredConstructor().newInstance();
				if (command.supportWebCutVersion(version)) {
					final Context c = view.getContext();
					final String parameters = m.group(4) == null ? "" : m.group(4);
					command.init(m.group(3), parameters, url, c instanceof Activity ? (Activity) c : null, version);
					command.setTargetUrl(m.group(5));
					return command;
				}
			} catch (ReflectiveOperationException | ClassCastException | IllegalArgumentException
					| UnsupportedEncodingException e) {
				Log.e(TAG, "Can not create the command " + url, e);
			}
		}
		Log.w(TAG, "Not a supported command: " + url);
		return null;
	}
}
