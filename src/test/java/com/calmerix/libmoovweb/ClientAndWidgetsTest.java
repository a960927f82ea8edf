/*
 * Exercises the example app's WebCutsWebViewClient and the library's preference and widget classes
 * under Robolectric. Each test starts the example through the base class, then calls the client's
 * callbacks directly and checks the intents, dialogs, toasts, titles and loads that result. SSL
 * errors go through a recording SslErrorHandler, and dialogs are answered by clicking the latest
 * alert dialog and then draining the main looper. The hidden preferences screen is built as its
 * own activity, so its clean-cache and server URL entries can be tried with and without a running
 * example.
 */
package com.calmerix.libmoovweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.widget.EditText;

import com.calmerix.libmoovweb.example.ExampleActivity;
import com.calmerix.libmoovweb.utils.CleanCachePreference;
import com.calmerix.libmoovweb.utils.HiddenPreferences;
import com.calmerix.libmoovweb.widgets.ClearableEditText;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The example's client, activity and the widgets. */
public class ClientAndWidgetsTest extends ExampleAppTestBase {

    /** The WebView's handler of an SSL error, telling what the client chose. */
    private static final class Handler extends SslErrorHandler {
        /**
         * Stays null until the client calls proceed or cancel, so a null value means the client
         * has not answered yet, for example because it opened a dialog instead.
         */
        String choice;

        @Override
        public void proceed() {
            choice = "proceed";
        }

        @Override
        public void cancel() {
            choice = "cancel";
        }
    }

    /**
     * Idling the main looper after the click makes anything the click posted run before the test
     * asserts.
     */
    private static void click(final int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reports an untrusted-certificate error, with no certificate, to the given client. The
     * handler is returned so the caller can read the client's answer.
     */
    private Handler sslError(final WebCutsWebViewClient sslClient) {
        final Handler handler = new Handler();
        sslClient.onReceivedSslError(webView, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://localhost/"));
        return handler;
    }

    /** An SSL error seen by a client that does not allow debug SSL. */
    private Handler sslErrorWithoutDebug() {
        return sslError(new WebCutsWebViewClient(Arrays.asList(new URLCommandMediator()), null, null, false));
    }

    /** Clicks the clean cache entry of the hidden preferences and answers the toast it shows. */
    private String cleanCache() {
        // Index 1 is the CleanCachePreference, as hiddenPreferencesChangeTheHomePage checks. The
        // click performs the clean, and its outcome is read from the latest toast.
        final PreferenceScreen screen = hiddenPreferences();
        screen.getPreference(1).performClick(screen);
        return ShadowToast.getTextOfLatestToast();
    }

    private PreferenceScreen hiddenPreferences() {
        // Building HiddenPreferences as a separate activity means its screen exists even when no
        // example activity has been started.
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), HiddenPreferences.class);
        return Robolectric.buildActivity(HiddenPreferences.class, intent).setup().get().getPreferenceScreen();
    }

    @Test
    public void telLinkDialsAndReloads() {
        start(null);
        // The client takes over the tel: link by returning true, sends it to the dialer with
        // ACTION_DIAL and reloads the WebView once.
        assertTrue(open("tel:+495551234"));
        final Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:+495551234"), dial.getData());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void offSiteLinksOpenTheBrowserAndSiteLinksStay() {
        start(null);
        // A link to another host is taken over and handed to an outside activity. A link on the
        // loaded site returns false, so the WebView loads it itself and no activity starts.
        assertTrue(open("https://other.example/deal"));
        assertEquals(Uri.parse("https://other.example/deal"), shadowOf(activity).getNextStartedActivity().getData());
        assertFalse(open("http://localhost/cart"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pageLoadingShowsDialogAndFirstFinishDropsSplash() {
        start(null);
        // The splash view is read before the load because the first finished page drops the
        // client's reference to it, as the null check below shows.
        final View splash = client.getSplashView();
        client.onPageStarted(webView, "http://localhost/", null);
        assertTrue(client.getLoadingDialog().isShowing());
        client.onPageFinished(webView, "http://localhost/");
        assertFalse(client.getLoadingDialog().isShowing());
        assertEquals(View.GONE, splash.getVisibility());
        assertNull(client.getSplashView());
        assertTrue(activity.getActionBar().isShowing());
    }

    @Test
    public void errorOnCurrentPageShowsOfflinePageWithMessage() {
        start(null);
        final List<String> loads = recordLoads();
        // The first error is for a subresource URL, not the loaded page, and is ignored. Only the
        // error for the page URL loads the offline page and then a script that writes the
        // description into its errorMessage element, so exactly two loads are expected, in that
        // order.
        client.onReceivedError(webView, -2, "Host unreachable", "http://localhost/other.png");
        client.onReceivedError(webView, -2, "Host unreachable", "http://localhost/");
        // Idling lets work posted to the main looper run before the recorded loads are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, loads.size());
        assertEquals(ExampleActivity.OFFLINE_PAGE, loads.get(0));
        assertTrue(loads.get(1).contains("document.getElementById('errorMessage').textContent=\"Host unreachable\";"));
    }

    @Test
    public void sslErrorAsksInDebugAndOtherwiseGoesHome() {
        start(null);
        // The example's own client opens a dialog for the error, and the positive button proceeds.
        Handler handler = sslError(client);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("proceed", handler.choice);
        // Once the user has proceeded, a finished https page shows a warning toast.
        client.onPageFinished(webView, "https://localhost/secure");
        assertEquals("Page using unsecure https", ShadowToast.getTextOfLatestToast());

        handler = sslError(client);
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("cancel", handler.choice);

        // A server URL that is not a well-formed URL makes the home page fall back to the default
        // base URL, as the last assertion shows.
        PreferenceManager.getDefaultSharedPreferences(activity)
                .edit().putString("server_url_value", "not a url").commit();
        // The client without debug SSL cancels at once and does not ask. It still shows a dialog,
        // and its positive button loads the home page.
        handler = sslErrorWithoutDebug();
        assertEquals("cancel", handler.choice);
        // This other page is loaded first, so the last assertion shows that the click loaded the
        // home page and is not just reading this earlier load.
        webView.loadUrl("https://localhost/secure");
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("http://localhost/", lastLoaded());
    }

    @Test
    public void benchmarkTitleCountsPageResources() {
        start(null);
        client.onPageStarted(webView, "http://localhost/", null);
        client.onLoadResource(webView, "http://localhost/app.css");
        client.onLoadResource(webView, "data:image/png;base64,AAAA");
        client.onLoadResource(webView, "http://localhost/app.js");
        client.onPageFinished(webView, "http://localhost/");
        // The data: URL is not counted, so the two other resources give NumRes=2, and nothing came
        // from the cache or as a 304. The time may use a dot or a comma before its single decimal,
        // because the decimal separator depends on the locale.
        assertTrue(activity.getTitle().toString(),
                activity.getTitle().toString().matches("Time=\\d+[.,]\\d NumRes=2 Cache=0 304=0"));
    }

    @Test
    public void hiddenPreferencesChangeTheHomePage() {
        start(null);
        final PreferenceScreen screen = hiddenPreferences();
        assertEquals(2, screen.getPreferenceCount());
        assertTrue(screen.getPreference(1) instanceof CleanCachePreference);
        ((EditTextPreference) screen.findPreference("server_url_value")).setText("https://staging.localhost/");

        // The dialog's positive button now loads the URL just saved in the preference rather than
        // the default.
        sslErrorWithoutDebug();
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://staging.localhost/", lastLoaded());
    }

    @Test
    public void cleanCacheAsksTheApplicationsWebView() {
        // No example has started yet, so there is no running app WebView and the clean fails with
        // this message.
        assertEquals("Could not clean the cache, make sure that the application is running", cleanCache());

        start(null);
        // After the example has started, the clean reaches its WebView and clears the cache.
        assertEquals("Success", cleanCache());
        assertTrue(shadowOf(webView).wasClearCacheCalled());
    }

    @Test
    @Config(application = Application.class)
    public void cleanCacheNeedsAWebViewAppContainer() {
        assertEquals("Could not clean the cache, no WebView was found.", cleanCache());
    }

    @Test
    public void clearableEditTextAppliesAttributesClearsAndRestoresInput() {
        // The widget's constructor reads these attributes and applies them to its inner EditText.
        final AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.hint, "Promo code")
                .addAttribute(android.R.attr.inputType, "number")
                .addAttribute(android.R.attr.textColor, "#ff0000ff")
                .build();
        final ClearableEditText field = new ClearableEditText(RuntimeEnvironment.getApplication(), attrs);
        final EditText text = field.findViewById(R.id.clearEditText);
        assertEquals("Promo code", text.getHint().toString());
        assertEquals(InputType.TYPE_CLASS_NUMBER, text.getInputType());
        assertEquals(0xff0000ff, text.getCurrentTextColor());

        field.setText("42");
        // A tag is set so the test can check that the clear button also removes it.
        field.setTag("applied");
        field.findViewById(R.id.clearButton).performClick();
        assertEquals("", field.getText().toString());
        assertNull(field.getTag());
        // Nothing logged under the widget's tag may contain the text that was cleared.
        assertTrue(ShadowLog.getLogsForTag("MWL-ClrTet").stream().noneMatch(item -> item.msg.contains("42")));

        // Disabling switches the inner field to TYPE_NULL. Enabling brings back the number type
        // from the attributes, so the widget has to keep the original input type.
        field.setEnabled(false);
        assertEquals(InputType.TYPE_NULL, text.getInputType());
        field.setEnabled(true);
        assertEquals(InputType.TYPE_CLASS_NUMBER, text.getInputType());
    }
}
