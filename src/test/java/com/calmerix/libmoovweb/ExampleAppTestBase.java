/*
 * Shared base for the example app tests. start builds ExampleActivity through Robolectric,
 * optionally from saved state, and caches the activity, its WebView and that WebView's
 * WebCutsWebViewClient in fields that subclasses then drive. The helpers pass URLs to the client,
 * build version 2 command URLs, and read what the WebView loaded through its shadow.
 */
package com.calmerix.libmoovweb;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calmerix.libmoovweb.example.ExampleActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the example app and drives its WebView and WebCutsWebViewClient. */
@RunWith(RobolectricTestRunner.class)
public abstract class ExampleAppTestBase {

    protected ExampleActivity activity;
    protected WebView webView;
    protected WebCutsWebViewClient client;

    protected ActivityController<ExampleActivity> start(final Intent intent) {
        return start(intent, null);
    }

    /** Starts the example, restoring the saved state when there is one. */
    protected ActivityController<ExampleActivity> start(final Intent intent, final Bundle state) {
        final ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent);
        if (state == null) {
            controller.setup();
        } else {
            controller.setup(state);
        }
        activity = controller.get();
        final ViewGroup layout = activity.findViewById(ExampleActivity.MAIN_LAYOUT_ID);
        // The main layout's last child is taken as the WebView, so the cast fails if another view
        // is last.
        webView = (WebView) layout.getChildAt(layout.getChildCount() - 1);
        // The client is read back from the WebView's shadow, so the three fields always belong to
        // the activity started most recently.
        client = (WebCutsWebViewClient) shadowOf(webView).getWebViewClient();
        return controller;
    }

    /** The WebView hands a link to its client. */
    protected boolean open(final String url) {
        return client.shouldOverrideUrlLoading(webView, url);
    }

    /** A version 2 command URL with its JSON parameters. */
    protected static String v2(final String commandAndMethod, final String json) {
        try {
            // The whole JSON is URL-encoded and used as the query after the command and method.
            // For example, {'a':1} becomes %7B%27a%27%3A1%7D.
            return "webcuts://V2/" + commandAndMethod + "?" + URLEncoder.encode(json, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    protected String lastLoaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    protected void assertLoaded(final String expected) {
        // The last URL is passed as the failure message, so a failed check shows what was actually
        // loaded.
        assertTrue(lastLoaded(), lastLoaded().contains(expected));
    }

    /** Records every URL that the WebView loads from now on. */
    protected List<String> recordLoads() {
        final List<String> loads = new ArrayList<String>();
        // The successful page-load callbacks run on the example's client before the recorder
        // replaces it. The client field still holds the example's client, so tests can keep
        // calling it directly.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                // One entry is added for each page start the WebView reports, in order.
                loads.add(url);
            }
        });
        return loads;
    }
}
