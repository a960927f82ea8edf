/*
 * Exposes activity operations to page script: exec picks one of eight handlers by the inherited
 * methodName, and each handler reads its arguments from parameterJSON. Every handler except
 * getTitle reports through execSimpleCallback with an error message and a success flag. The open
 * operations start a new instance of the current activity class and pass the URL or HTML, plus an
 * optional title, as intent extras under the constants below. Title and menu operations act on the
 * hosting activity, and getTitle instead calls a callback function named by the page with the
 * result.
 */
package com.calmerix.libmoovweb.commands;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calmerix.libmoovweb.AbstractURLCommandV2;
import com.calmerix.libmoovweb.Utilities;
import com.calmerix.libmoovweb.utils.MenuElement;
import com.calmerix.libmoovweb.utils.WebCutsActivity;

import org.json.JSONObject;

/**
 * Open a new Intent that will render a new activity containing this view.
 * The new activity will be an instance of the class that is currently running.
 */
public class ActivityUrlCommand extends AbstractURLCommandV2 {

	/**
	 * The URL that will be opened in the new activity.
	 */
	public static final String INTENT_OPEN_URL = "INTENT_OPEN_URL";

	/**
	 * The HTML that will be opened in the new activity.
	 */
	public static final String INTENT_OPEN_DATA_HTML = "INTENT_OPEN_DATA_HTML";
	
	/**
	 * The base URL for the HTML content.
	 */
	public static final String INTENT_OPEN_HTML_BASE = "INTENT_OPEN_HTML_BASE";

	/**
	 * Extra carrying the optional title for the new activity; it is put only when a title
	 * parameter is given.
	 */
	public static final String INTENT_TITLE = "INTENT_TITLE";

	private static final String TAG = "MWL-ActivURLComm";

	@Override
	public void exec(WebView webView, WebViewClient client) {
		if (Log.isLoggable(TAG, Log.INFO)) {
			Log.i(TAG, "calling " + this.getClass() + toString());
		}
		// Method names are matched exactly and case-sensitively; an unknown name only logs a
		// warning and sends no callback.
		if("openInNewActivity".equals(this.methodName)) {
			openInNewActivity(webView);
		} else if("openHtmlInNewActivity".equals(this.methodName)) {
			openHtmlInNewActivity(webView);
		} else if("setTitle".equals(this.methodName)) {
			setTitle(webView);
		} else if("getTitle".equals(this.methodName)) {
			getTitle(webView);
		} else if("addMenuItem".equals(this.methodName)) {
			addMenuItem(webView);
		} else if("removeMenuItem".equals(this.methodName)) {
			removeMenuItem(webView);
		} else if("finishActivity".equals(this.methodName)) {
			finishActivity(webView);
		} else if("searchRequested".equals(this.methodName)) {
			searchRequested(webView);
		} else {
			if(Log.isLoggable(TAG, Log.WARN)) {
				Log.w(TAG, "Unknown method: " + this.methodName);
			}
		}
	}

	private void openInNewActivity(WebView webView) {
		Context c = webView.getContext();
		// Success starts true because the only failure here is a host that is not a
		// WebCutsActivity.
		boolean success = true;
		String errorMessage = null;
		if(c instanceof WebCutsActivity) {
			// The intent targets the running activity's own class, so the new screen is another
			// instance of it; the URL comes from targetUrl, not from parameterJSON.
			Intent i = new Intent(c, c.getClass());
			i.putExtra(ActivityUrlCommand.INTENT_OPEN_URL, this.targetUrl);

			String title = this.parameterJSON.optString("title",null);
			if(title != null) {
				i.putExtra(ActivityUrlCommand.INTENT_TITLE, title);
			}

			c.startActivity(i);
		} else {
			errorMessage = "The view Context is not a WebCutsActivity";
			success = false;
		}
		this.execSimpleCallback(webView, errorMessage, success);
	}

	private void openHtmlInNewActivity(WebView webView) {
		Context c = webView.getContext();
		boolean success = false;
		String errorMessage = null;
		if(c instanceof WebCutsActivity) {
			Intent i = new Intent(c, c.getClass());

			String title = this.parameterJSON.optString("title",null);
			if(title != null) {
				i.putExtra(ActivityUrlCommand.INTENT_TITLE, title);
			}

			// The html parameter is required, and without it no activity starts; baseUrl is
			// optional and is put as a null extra when absent.
			String html = this.parameterJSON.optString("html",null);
			if(html == null) {
				errorMessage = "No html parameter passed";
			} else {
				i.putExtra(ActivityUrlCommand.INTENT_OPEN_DATA_HTML, html);
				String baseUrl = this.parameterJSON.optString("baseUrl",null);
				i.putExtra(ActivityUrlCommand.INTENT_OPEN_HTML_BASE, baseUrl);
				c.startActivity(i);
				success = true;
			}
		} else {
			errorMessage = "The view Context is not a WebCutsActivity";
		}
		this.execSimpleCallback(webView, errorMessage, success);
	}

	private void setTitle(WebView webView){
		String errorMessage;
		boolean success;
		Context c = webView.getContext();
		String title = this.parameterJSON.optString("title",null);
		// The title is checked before the context, so a missing title is reported even when the
		// host is not an Activity.
		if(title == null) {
			success = false;
			errorMessage = "The title parameter is mandatory";
		}else if(c instanceof Activity) {
			Activity a = (Activity)c;
			a.setTitle(title);
			success = true;
			errorMessage = null;
		} else {
			errorMessage = "The view Context is not an Activity";
			success = false;
		}
		this.execSimpleCallback(webView, errorMessage, success);
	}

	private void getTitle(WebView webView){
		// Without a callback name there is nowhere to send the result, so nothing runs and only a
		// verbose log is written.
		String callback = this.parameterJSON.optString("callback",null);
		if(callback != null) {
			String errorMessage = null;
			boolean success = false;
			Context c = webView.getContext();
			String title = null;
			if(c instanceof Activity) {
				Activity a = (Activity)c;
				title = (String) a.getTitle();
				success = true;
			} else {
				errorMessage = "The view Context is not an Activity";
			}
			final String js;
			if(success) {
				// For a callback named cb and the title Home this builds cb({title: "Home"}), with
				// JSONObject.quote escaping the title.
				js = callback + "({title: " + JSONObject.quote(title) + "})";
			} else {
				js = callback + "({error: '"+ errorMessage+"'})";
			}

			String wrapperJS = Utilities.wrapJavaScript(TAG, "Error calling AlertDialogURLCommmand callback function", js);

			if(Log.isLoggable(TAG, Log.VERBOSE)) {
				Log.v(TAG, "Calling javascript " + wrapperJS );
			}
			webView.loadUrl(wrapperJS);
		} else {
			if(Log.isLoggable(TAG, Log.VERBOSE)) {
				Log.v(TAG, "No callback function was provided for command " + this );
			}
		}
	}

	private void addMenuItem(WebView webView) {
		Context c = webView.getContext();
		boolean success;
		String errorMessage;
		if(c instanceof WebCutsActivity) {
			WebCutsActivity a = (WebCutsActivity)c;
			String title = this.parameterJSON.optString("title", null);
			String iconName = this.parameterJSON.optString("imageName", null);
			// Zero means no icon; getIdentifier also returns 0 when no drawable with that name
			// exists.
			int icon = 0;
			if(iconName != null){
				String packageName = webView.getContext().getPackageName();
				icon = webView.getContext().getResources().getIdentifier(iconName, "drawable", packageName);
			}
			if(title ==null) {
				success = false;
				errorMessage ="title is mandatory";
			}else {
				String callback = this.parameterJSON.optString("callback", null);
				String menuId = this.parameterJSON.optString("id", null);
				if(callback == null) {
					success = false;
					errorMessage ="The callback is mandatroy";
				} else if(menuId == null) {
					success = false;
					errorMessage ="The menuId is mandatroy";
				} else {
					// order defaults to 0 and showAs to an empty string when the page leaves them
					// out.
					int order = this.parameterJSON.optInt("order");
					String showAs = this.parameterJSON.optString("showAs");
					MenuElement element = new MenuElement(order, title, icon, callback, showAs);
					a.putMenuItem(menuId, element);
					errorMessage = null;
					success = true;
				}
			}
		} else {
			errorMessage = "The view Context is not an Activity";
			success = false;
		}
		this.execSimpleCallback(webView, errorMessage, success);
	}

	private void removeMenuItem(WebView webView) {
		Context c = webView.getContext();
		boolean success;
		String errorMessage;
		if(c instanceof WebCutsActivity) {
			WebCutsActivity a = (WebCutsActivity)c;
			String menuId = this.parameterJSON.optString("id", null);
			if(menuId == null) {
				success = false;
				errorMessage = "The menuId is mandatroy";
			}else{
				errorMessage = null;
				success = true;
				// Success does not depend on whether the id was registered, since nothing returned
				// by removeMenuItem is checked.
				a.removeMenuItem(menuId);

			}
		} else {
			errorMessage = "The view Context is not an Activity";
			success = false;
		}
		this.execSimpleCallback(webView, errorMessage, success);
	}

	private void finishActivity(WebView webView) {
		Context c = webView.getContext();
		boolean success;
		String errorMessage;
		if(c instanceof Activity) {
			Activity a = (Activity)c;
			// execSimpleCallback still runs after finish is called.
			a.finish();
			success = true;
			errorMessage = null;
		} else {
			success = false;
			errorMessage = "The view Context is not an Activity";

		}
		this.execSimpleCallback(webView, errorMessage, success);
	}

	private void searchRequested(WebView webView) {
		Context c = webView.getContext();
		boolean success;
		String errorMessage;
		if(c instanceof Activity) {
			Activity a = (Activity)c;
			// onSearchRequested returns false when the activity does not start a search, and that
			// is reported as an error.
			boolean output = a.onSearchRequested();
			if(output) {
				success = true;
				errorMessage = null;
			} else {
				errorMessage = "Could not launch activity";
				success = false;
			}
		} else {
			success = false;
			errorMessage = "The view Context is not an Activity";

		}
		this.execSimpleCallback(webView, errorMessage, success);
	}
}
