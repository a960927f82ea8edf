/*
 * Drives a WebView's page lifecycle. Link clicks are offered to an ordered list of LinkMediator
 * objects. Page start and finish feed an optional benchmark and show or hide an optional loading
 * dialog, and the first finished page after a splash view is set hides that splash and shows the
 * support action bar. A load error on the current page switches to an offline page and writes the
 * error text into it. SSL errors either ask the user, when debug SSL is allowed, or are cancelled
 * and lead back to the configured home URL, and the user's SSL answer is kept for later
 * onPageFinished calls.
 */
package com.calmerix.libmoovweb;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.custom.app.SupportActivity;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.calmerix.libmoovweb.advancelinks.LinkMediator;

import java.util.List;

import org.json.JSONObject;

public class WebCutsWebViewClient extends WebViewClient {

	private static final String TAG = "MWL-WCC";
	/**
	 * Pause between starting the offline page load and running the script that fills in its error
	 * message.
	 */
	private static final int WAIT_FOR_LOAD_MILLISECONDS = 100;

	private Dialog loadingDialog;
	private final BenchmarkGattering benchmark;
	/**
	 * Consulted in list order; the first mediator that returns true claims the URL.
	 */
	private final List<LinkMediator> mediatorList;
	private View splash;
	private final String offlinePageURL;
	private final boolean allowDebugSsl;

	/**
	 * Set true by the SSL prompt's Yes button and false by its No button; while true, each
	 * finished https page shows a warning toast.
	 */
	private boolean unsecureSslallowed;

	/**
	 * 
	 * @param mediatorList
	 * @param benchmark
	 * @param offlinePageURL
	 * @deprecated use WebCutsWebViewClient(List<LinkMediator> mediatorList, BenchmarkGattering benchmark, String offlinePageURL, boolean allowDebugSsl) instead
	 */
	@Deprecated
	public WebCutsWebViewClient(List<LinkMediator> mediatorList, BenchmarkGattering benchmark, String offlinePageURL) {
		// Callers of this constructor get no SSL prompt, so every SSL error is cancelled outright.
		this(mediatorList, benchmark, offlinePageURL, false);
	}

	public WebCutsWebViewClient(List<LinkMediator> mediatorList, BenchmarkGattering benchmark, String offlineWebPage, boolean allowDebugSsl) {
		this.benchmark = benchmark;
		this.mediatorList = mediatorList;
		this.offlinePageURL = offlineWebPage;
		this.allowDebugSsl = allowDebugSsl;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean output = false;
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "shouldOverrideUrlLoading URL: " + url + "current URL: " + view.getUrl());
		}
		// Stops at the first mediator that handles the URL; with an empty list, or when none
		// claims it, false lets the WebView load the URL itself.
		for (LinkMediator mediator : mediatorList) {
			output = mediator.shouldOverrideUrlLoading(view, url, this);
			if (output) {
				break;
			}
		}
		return output;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if (benchmark != null) {
			benchmark.onPageStarted(view, url, favicon);
		}
		// The dialog is shown on every page start and hidden again in onPageFinished.
		showLoadingIndicator();
	}

	@Override
	public void onPageFinished(WebView view, String url) {

		hideLoadingIndicator();

		if (benchmark != null) {
			benchmark.onPageFinished(view, url);
		}

		// The splash is handled once: it is cleared after hiding, so later page finishes skip this
		// block and the action bar is shown only after the first.
		if (splash != null) {
			splash.setVisibility(View.GONE);

			splash = null;

			//WebCuts logic to show hidden menu
			Context c = view.getContext();
			if (c instanceof SupportActivity) {
				SupportActivity activity = (SupportActivity) c;
				activity.getSupportActionBar().show();
			}
		}

		Uri uri = Uri.parse(url);
		String schema = uri.getScheme();

		// The warning applies only to https pages, and only after the user accepted a faulty
		// certificate in onReceivedSslError.
		if (this.unsecureSslallowed && "https".equals(schema)) {
			Toast.makeText(view.getContext(), "Page using unsecure https", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		if (benchmark != null) {
			benchmark.onLoadResource(view, url);
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// Without an offline page the default WebViewClient handling applies.
		if (offlinePageURL != null) {
			String currentUrl = view.getUrl();
			// Only a failure of the URL the view currently reports switches to the offline page;
			// other failures are only logged at verbose level.
			if (failingUrl.equals(currentUrl)) {
				Log.e(TAG, "Entering onReceivedError: errorCode=" + errorCode + " url=" + failingUrl + " offlinePageURL="
						+ offlinePageURL);

				view.loadUrl(offlinePageURL);
				StringBuilder sb = new StringBuilder();
				// JSONObject.quote makes the description a quoted, escaped string literal, so a
				// description such as He said "no" becomes "He said \"no\"" and stays inside the
				// assignment to the element with id errorMessage.
				sb.append("document.getElementById('errorMessage').textContent=").append(JSONObject.quote(description)).append(";");
				String js = Utilities.wrapJavaScript(TAG, "Error rendering offline webview", sb.toString());
				try {
					// Gives the offline page a short head start before the script runs against it;
					// an interruption is logged and the script is still loaded.
					Thread.sleep(WAIT_FOR_LOAD_MILLISECONDS);
				} catch (InterruptedException e) {
					Log.e(TAG, "Error waiting for the Airplain mode page to load, will continue and hope for the best", e);
				}
				view.loadUrl(js);
			} else {
				if (Log.isLoggable(TAG, Log.VERBOSE)) {
					Log.v(TAG, "Entering onReceivedError inside the current page no error page will be shown.");
				}
			}
		} else {
			if (Log.isLoggable(TAG, Log.VERBOSE)) {
				Log.v(TAG, "Entering onReceivedError with null offlinePageURL no error page will be shown.");
			}
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	/**
	 * A previously set splash is hidden before it is replaced, so at most the newest one stays
	 * visible until the next page finishes.
	 */
	public final void setSplashView(View mySplash) {
		if (splash != null) {
			splash.setVisibility(View.GONE);
		}
		splash = mySplash;
	}

	public final View getSplashView() {
		return splash;
	}

	public final void setLoadingDialog(Dialog loadingDialog) {
		this.loadingDialog = loadingDialog;
	}

	/**
	 * Dismiss the loading dialog if any and forget it.
	 */
	public final void removeLoadingDialog() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	/**
	 * @return the loadingDialog
	 * @deprecated available for compatibility purposes.  getLoadingDialog() might return null in case it has been canceled.
	 */
	@Deprecated
	public final Dialog getLoadingDialog() {
		return loadingDialog;
	}

	/**
	 * Show the loading dialog if any.
	 */
	public final void showLoadingIndicator() {
		if (loadingDialog != null) {
			loadingDialog.show();
		}
	}

	/**
	 * Hide the loading dialog if any. Subclasses may override it.
	 */
	public void hideLoadingIndicator() {
		// hide keeps the dialog so showLoadingIndicator can show it again, unlike
		// removeLoadingDialog, which dismisses it and drops the reference.
		if (loadingDialog != null) {
			loadingDialog.hide();
		}
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	@Override
	public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
		// With debug SSL allowed the user decides; the dialog cannot be cancelled, so the handler
		// waits for Yes or No.
		if(allowDebugSsl) {
			AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
			builder.setMessage("You are trying to access a faulty secure connection.  If you are talking with a staging server this is OK. Error: "+error.toString()+" Do you want to continue?")
			.setCancelable(false)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					// Accepting lets this load continue and turns on the https warning in
					// onPageFinished.
					handler.proceed();
					unsecureSslallowed = true;
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					// Refusing cancels the load and falls back to the home page dialog.
					handler.cancel();
					unsecureSslallowed = false;
					displayInvalidSslErrorPage(view);
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			// Without debug SSL, every certificate error is refused.
			handler.cancel();
			displayInvalidSslErrorPage(view);
		}
	}

	/**
	 * Offers an OK dialog that leads to the home page; if the activity is already finishing, no
	 * dialog is shown and the home URL loads at once, and if no home URL can be resolved nothing
	 * loads.
	 */
	private void displayInvalidSslErrorPage(final WebView view) {
		Context context = view.getContext();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("There were an SSL certificate error.  Will go to the home page.")
		.setCancelable(false)
		.setPositiveButton("OK", new GoToHomePageOnClickListener(view));
		if(context instanceof Activity) {
			Activity myActivity = (Activity)context;
			if(myActivity.isFinishing()) {
				String baseUrl = getBaseUrl(context);
				if(baseUrl != null) {
					view.loadUrl(baseUrl);
				}
			} else {
				builder.create().show();
			}
		} else {
			builder.create().show();
		}
	}

	/**
	 * Loads the home URL, when one resolves, after OK is pressed in the SSL error dialog.
	 */
	private final class GoToHomePageOnClickListener implements DialogInterface.OnClickListener {
		private final WebView view;

		protected GoToHomePageOnClickListener(WebView view) {
			this.view = view;
		}

		@Override
		public void onClick(DialogInterface dialog, int id) {
			Context context = view.getContext();
			String baseUrl = getBaseUrl(context);
			if(baseUrl != null) {
				view.loadUrl(baseUrl);
			}
		}
	}

	/**
	 * The string resource server_url_value is the default, a shared preference with the same key
	 * can override it, and both go to Utilities.sanatizeUrl; without such a resource getIdentifier
	 * returns 0 and the result is null.
	 */
	private String getBaseUrl(Context c) {
		String packageName = c.getPackageName();
		int stringId = c.getResources().getIdentifier("server_url_value", "string", packageName);
		String baseUrl = null;
		if(stringId != 0) {
			String serverValue = c.getResources().getString(stringId);
			baseUrl = Utilities.sanatizeUrl(PreferenceManager.getDefaultSharedPreferences(c).getString("server_url_value", serverValue), serverValue);
		}
		return baseUrl;
	}
}
