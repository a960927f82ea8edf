/*
 * Checks what the example app does once started: its first load, the splash and the action bar,
 * the client cookie it stores, how command URLs are parsed and dispatched by version, the decoder
 * for %u escapes, and the WEBCUTS JavaScript bridge. The @Before method starts a fresh example for
 * every test, so the tests share no activity state.
 */
package com.calmerix.libmoovweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;

import com.calmerix.libmoovweb.utils.UnicodeURLDecoder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The example's start, its cookie, command dispatch and the JavaScript bridge. */
public class ExampleAppTest extends ExampleAppTestBase {

    @Before
    public void startExample() {
        start(null);
    }

    @Test
    public void startLoadsBaseUrlWithSplashAndHiddenActionBar() {
        assertEquals("http://localhost/", lastLoaded());
        assertEquals(View.VISIBLE, client.getSplashView().getVisibility());
        assertFalse(activity.getActionBar().isShowing());
    }

    @Test
    public void startStoresClientCookieForTheSite() {
        final String cookie = CookieManager.getInstance().getCookie("http://localhost/");
        assertTrue(cookie, cookie.startsWith(
                "moov_client=appName=libmoovweb&appVersion=2.0.0-SNAPSHOT&runtime=libmoovweb-2.0.0-SNAPSHOT&"));
    }

    @Test
    public void cookieHostKeepsLastTwoLabelsWithDotAndIpWhole() {
        // A four-label host keeps its last two labels behind a leading dot, a two-label host stays
        // as it is, an IP address is kept whole without its port, and a string that is not a URL
        // gives null.
        assertEquals(".example.com", HTTPCookieStorage.getMoovCookieHost("https://m.shop.example.com/a"));
        assertEquals("example.com", HTTPCookieStorage.getMoovCookieHost("http://example.com/"));
        assertEquals("192.168.0.12", HTTPCookieStorage.getMoovCookieHost("http://192.168.0.12:8080/"));
        assertNull(HTTPCookieStorage.getMoovCookieHost("not a url"));
    }

    @Test
    public void versionOneCommandRunsWithDecodedParameters() {
        // Version 1 parameters are key=value pairs whose %-escapes are decoded as UTF-8 before the
        // title is set, and the callback then gets a success answer.
        assertTrue(open("webcuts://V1/ActivityUrlCommand/setTitle?title=Caf%C3%A9%20menu&callback=cb"));
        assertEquals("Café menu", activity.getTitle().toString());
        assertLoaded("cb({'success':'true'});");
    }

    @Test
    public void versionOneSkipsMalformedPairs() {
        // The pairs "broken" and "value=a=b" are dropped, so the value parameter counts as missing
        // and the command reports that to the callback.
        open("webcuts://V1/UpdateSettingsUrlCommand/updateSettings?key=k&broken&value=a=b&callback=cb");
        assertLoaded("cb({'error':'The parameter value is mandatory'});");
    }

    @Test
    public void versionTwoCommandRunsWithJsonAndTargetUrl() {
        // Everything after '#', including its query, becomes the target URL, which the browser
        // command opens with ACTION_VIEW.
        assertTrue(open(v2("BrowserURLCommand/openInBrowser", "{\"callback\":\"done\"}") + "#http://other.example/p?q=1"));
        final Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://other.example/p?q=1"), browser.getData());
        assertLoaded("done({'success':'true'});");
    }

    @Test
    public void unknownCommandOrVersionIsConsumedAndNotRun() {
        // Each URL starts with the command scheme, so each one is consumed even though none runs:
        // an unknown class, an unsupported version, a name that gives no usable command, and a URL
        // that does not fit the pattern.
        assertTrue(open("webcuts://V1/NoSuchUrlCommand/run?title=x"));
        assertTrue(open("webcuts://V3/ActivityUrlCommand/setTitle?%7B%22title%22%3A%22x%22%7D"));
        assertTrue(open("webcuts://V1/MakeNetworkRequestUrlCommandAsyncTask/post?a=b"));
        assertTrue(open("webcuts://nonsense"));
        // The last load is still the start page and no activity was started, so none of those URLs
        // had any effect.
        assertEquals("http://localhost/", lastLoaded());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void otherUrlsPassThrough() {
        // A URL without the command scheme returns false, which leaves the load to the WebView.
        assertFalse(open("http://localhost/next.html"));
    }

    @Test
    public void unicodeEscapesBecomeSpaces() throws Exception {
        // Both %u and %U escapes each become a single space, while ordinary %-escapes such as %20
        // and %2B decode as usual.
        assertEquals("it s a b+c", UnicodeURLDecoder.decode("it%u2019s%20a%U20ACb%2Bc", "UTF-8"));
    }

    @Test
    public void bridgeLogsScriptFailuresUnlessBroken() throws Exception {
        final Object bridge = shadowOf(webView).getJavascriptInterface("WEBCUTS");
        assertNotNull(bridge.getClass().getMethod("logError", String.class, String.class)
                .getAnnotation(JavascriptInterface.class));
        // Tag and message are quoted as JSON strings, and the message gets ": " appended before
        // the caught error is added to it.
        assertEquals("javascript:try{go();}catch(e){WEBCUTS.logError(\"T\", \"Failed: \" + e);}",
                Utilities.wrapJavaScript("T", "Failed", "go();"));

        // The bridge is marked broken through its static field. The finally block resets it
        // because a static value would otherwise carry over into later tests.
        ReflectionHelpers.setStaticField(WebCutsJavaScriptHandler.class, "javascriptInterfaceBroken", true);
        try {
            assertEquals("javascript:try{go();}catch(e){}", Utilities.wrapJavaScript("T", "Failed", "go();"));
        } finally {
            ReflectionHelpers.setStaticField(WebCutsJavaScriptHandler.class, "javascriptInterfaceBroken", false);
        }
    }
}
