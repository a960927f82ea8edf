/*
 * Builds the example screen in code, a vertical layout with a text view showing the app name above
 * a WebView, then sets up that WebView with a link-routing client, a loading dialog and a
 * JavaScript bridge. The WebView is also handed to ExampleApplication so app-level cache and load
 * calls reach it.
 */
package com.calmerix.libmoovweb.example;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calmerix.libmoovweb.BenchmarkGattering;
import com.calmerix.libmoovweb.R;
import com.calmerix.libmoovweb.URLCommandMediator;
import com.calmerix.libmoovweb.WebCutsJavaScriptHandler;
import com.calmerix.libmoovweb.WebCutsWebViewClient;
import com.calmerix.libmoovweb.advancelinks.LinkMediator;
import com.calmerix.libmoovweb.advancelinks.OpenBrowserMediator;
import com.calmerix.libmoovweb.advancelinks.TelMediator;
import com.calmerix.libmoovweb.utils.WebCutsActivity;

import java.util.Arrays;

/**
 * The example app: a WebCutsActivity showing the site at server_url_value.
 */
public class ExampleActivity extends WebCutsActivity {

    /**
     * Id given to the root layout and later passed to processIntent, so both refer to the same
     * view.
     */
    public static final int MAIN_LAYOUT_ID = 1;
    /**
     * Data URL handed to the web view client as its offline page; it holds only an empty paragraph
     * with id errorMessage.
     */
    public static final String OFFLINE_PAGE = "data:text/html,<p id='errorMessage'></p>";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setId(MAIN_LAYOUT_ID);
        final TextView splash = new TextView(this);
        splash.setText(R.string.app_name);
        webView = new WebView(this);
        layout.addView(splash);
        layout.addView(webView);
        setContentView(layout);
        ((ExampleApplication) getApplication()).setWebView(webView);

        // Must be read before building the client, because OpenBrowserMediator takes the host
        // parsed from this URL.
        baseUrl = getString(R.string.server_url_value);
        webViewClient = new WebCutsWebViewClient(Arrays.<LinkMediator>asList(new URLCommandMediator(),
                new TelMediator(), new OpenBrowserMediator(Uri.parse(baseUrl).getHost())),
                new BenchmarkGattering(this), OFFLINE_PAGE, true);
        final ProgressDialog loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("Loading");
        webViewClient.setLoadingDialog(loadingDialog);
        webViewClient.setSplashView(splash);
        webView.setWebViewClient(webViewClient);
        webView.getSettings().setJavaScriptEnabled(true);
        WebCutsJavaScriptHandler.setUpJavaScriptBridge(webView);
        setCalmerixCookie(baseUrl);
        processIntent(MAIN_LAYOUT_ID);
    }
}
