/*
 * Holds one parsed URL command. init takes the method name, the URL-encoded parameter string, the
 * raw command text, the root Activity and a version number, and builds the parameter lookups
 * before any getter is used. Version 1 reads the parameters as '&'-separated key=value pairs into
 * parameterMap and copies them into parameterJSON. Any other version parses the decoded string as
 * a JSON object. execSimpleCallback reports an outcome to the page by loading a javascript call
 * named by the JSON "callback" entry.
 */
package com.calmerix.libmoovweb;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import com.calmerix.libmoovweb.utils.UnicodeURLDecoder;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A URL command.
 * 
 */
public abstract class AbstractURLCommandV1 implements URLCommand {

	/** The parameter name used in ACTIVITY URL commands for callback methods */
	public static final String INTENT_CALLBACK = "INTENT_CALLBACK";

	private static final String TAG = Constants.TAG_PREFIX + "AbUComm";

	protected String urlCommandAsString;
	protected String targetUrl;

	protected String methodName;
	protected String parameters;
	/** Version 1 will use a parameterMap */
	@Deprecated
	protected final Map<String, String> parameterMap = new HashMap<String, String>();
	/** Version 2 will use a parameterJSON */
	protected JSONObject parameterJSON;

	protected Activity rootActivity;
	/**
	 * Picks the parsing path in init and the lookup in getParameterArgument; getVersion prefixes
	 * it with V, so 2 gives "V2".
	 */
	protected int version;

	/**
	 * Must run before any getter or callback, since parameterJSON stays null until it does; a
	 * decoding failure throws before parameterMap or parameterJSON is filled.
	 */
	final void init(final String myMethodName, final String myParameters,
			String myURLCommandAsString, final Activity myRootActivity,
			int myVersion) throws UnsupportedEncodingException {
		methodName = myMethodName;
		parameters = UnicodeURLDecoder.decode(myParameters, Constants.UTF_8_ENCODING);
		urlCommandAsString = myURLCommandAsString;
		rootActivity = myRootActivity;
		version = myVersion;

		if (version == 1) {
			// Version 1 parameters are "key=value" pairs separated by '&'
			final String[] paramArray = myParameters.split("&");

			// The raw myParameters, not the decoded copy, is split here, so each key and value is
			// decoded only after splitting.
			for (final String p : paramArray) {
				final String[] oneParameter = p.split("=");
				// Only pieces that split into exactly two parts are kept: "a=1&b&c=2=3" keeps a=1
				// and logs b and c=2=3 as warnings.
				if (oneParameter.length == 2) {
					final String key = UnicodeURLDecoder.decode(oneParameter[0], Constants.UTF_8_ENCODING);
					final String value = UnicodeURLDecoder.decode(oneParameter[1], Constants.UTF_8_ENCODING);
					// A repeated key overwrites the earlier value, so "a=1&a=2" yields a=2.
					parameterMap.put(key, value);
				} else {
					if (Log.isLoggable(TAG, Log.WARN))
						Log.w(TAG,
								"AbstractURLCommand.init: Illegal number of arguments "
										+ p);
				}
			}
			// Copying the map into JSON lets execSimpleCallback find "callback" in version 1 as
			// well.
			parameterJSON = new JSONObject(parameterMap);

		} else { // version > 1
			try {
				// Parses the decoded string, so the whole JSON text arrives URL-encoded.
				parameterJSON = new JSONObject(parameters);
			} catch (JSONException e) {
				if (Log.isLoggable(TAG, Log.ERROR)) {
					Log.e(TAG, "Error parsing JSON string (" + parameters
							+ ").  The URL command will not have parameters.",
							e);
					Log.e(TAG, "Error parsing JSON string ("
							+ urlCommandAsString
							+ ").  The URL command will not have parameters.",
							e);
				}
				// Falls back to an empty object so later opt lookups find nothing instead of
				// failing on null.
				parameterJSON = new JSONObject();
			}
		}

	}

	/*
	 * (non-Javadoc)
	 * @see com.calmerix.libmoovweb.URLCommand#getVersion()
	 */
	@Override
	public final String getVersion() {
		return "V" + version;
	}

	/*
	 * (non-Javadoc)
	 * @see com.calmerix.libmoovweb.URLCommand#getMethodName()
	 */
	@Override
	public final String getMethodName() {
		return methodName;
	}

	/*
	 * (non-Javadoc)
	 * @see com.calmerix.libmoovweb.URLCommand#getParameters()
	 */
	@Override
	public final String getParameters() {
		return parameters;
	}

	/*
	 * (non-Javadoc)
	 * @see com.calmerix.libmoovweb.URLCommand#getParameterArgument(java.lang.
	 * String)
	 */
	@Override
	@Deprecated
	public final String getParameterArgument(final String argument) {
		// Versions other than 1 and 2 always get null; a version 2 value of any JSON type comes
		// back as its toString text, e.g. the number 3 becomes "3".
		String output = null;
		if (version == 1) {
			output = parameterMap.get(argument);
		} else if (version == 2) {
			Object tmp = parameterJSON.opt(argument);
			if (tmp != null)
				output = tmp.toString();
		}
		return output;
	}

	@Deprecated
	public final Map<String, String> getParameterMap() {
		// Returns the field itself, so a caller's changes alter what getParameterArgument reports
		// in version 1.
		return parameterMap;
	}

	/*
	 * (non-Javadoc)
	 * @see com.calmerix.libmoovweb.URLCommand#getURLCommandAsString()
	 */
	@Override
	public final String getURLCommandAsString() {
		return urlCommandAsString;
	}

	@Override
	public final String getTagetUrl() {
		return targetUrl;
	}

	/**
	 * init never sets targetUrl; it stays null until this is called, and toString leaves it out
	 * while null.
	 */
	public final void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	/**
	 * This base accepts only version 1; AbstractURLCommandV2 widens it to 1 and 2.
	 */
	public boolean supportWebCutVersion(int myVersion) {
		boolean output = false;
		if (myVersion == 1) {
			output = true;
		}
		return output;
	}

	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder(50);
		sb.append("URLCommand [Version ").append(version)
				.append(", methodName=").append(methodName)
				.append(", parameters=").append(parameters);
		if (targetUrl != null)
			sb.append(", targetUrl=").append(targetUrl);
		sb.append(']');
		return sb.toString();
	}

	/**
	 * <p>
	 * Calls the command's javascript callback, if the parameters name one, with an
	 * object containing either the error message or {@code success} set to "true".
	 * </p>
	 *
	 * <p>
	 * Example: <br>
	 * <code>
	 * { "showImmediately" : false, "broadcast":"Success", "callback", 'mwvbRegister'}
	 * </code>
	 * </p>
	 *
	 * @param webView
	 * @param errorMessage
	 * @param success
	 */
	protected void execSimpleCallback(
			WebView webView, String errorMessage, boolean success) {
		// The null fallback makes a missing "callback" entry skip the whole call, so no javascript
		// is loaded.
		String callback = parameterJSON.optString("callback", null);
		if (callback != null) {
			String rawJS;
			if (success) {
				rawJS = callback + "({'success':'true'});";
			} else {
				// keep the message inside its single-quoted javascript string
				String safeMessage = errorMessage == null ? null
						: errorMessage.replace("\\", "\\\\").replace("'", "\\'")
								.replace("\n", "\\n").replace("\r", "\\r");
				// Backslashes are escaped first so the ones added for quotes and line breaks are
				// not doubled; a message It's bad becomes It\'s bad inside the quotes.
				rawJS = callback + "({'error':'" + safeMessage + "'});";
			}
			String wrappedJS = Utilities
					.wrapJavaScript(
							TAG,
							"Error calling AndroidWebViewUrlCommand callback function",
							rawJS);
			if (Log.isLoggable(TAG, Log.VERBOSE)) {
				Log.v(TAG, "Calling javascript " + wrappedJS);
			}
			webView.loadUrl(wrappedJS);
		}
	}

}
