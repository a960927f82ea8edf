/*
 * Runs the page commands that the example dispatches, such as alerts, activity and title handling,
 * menu items, WebView navigation, the loading indicator, logging and settings. Each test opens
 * command URLs on a freshly started example and checks the resulting UI and preferences, and the
 * JavaScript answer loaded back into the WebView. Answers are matched as substrings of the last
 * loaded URL, so each check only sees the latest command's callback.
 */
package com.calmerix.libmoovweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.android.internal.view.menu.MenuBuilder;
import com.calmerix.libmoovweb.commands.ActivityUrlCommand;
import com.calmerix.libmoovweb.example.ExampleActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Commands a page runs through the example's client. */
public class PageCommandsTest extends ExampleAppTestBase {

    @Before
    public void startExample() {
        start(null);
    }

    private static List<CharSequence> items(final AlertDialog dialog) {
        return Arrays.asList(shadowOf(dialog).getItems());
    }

    @Test
    public void alertListsButtonsThenCancelAndReportsTheTappedTitle() {
        // The JSON uses single quotes, which the commands accept, as these tests show.
        open(v2("AlertDialogUrlCommand/displayAlert",
                "{'message':'Pick one','otherButtons':['Red','Blue'],'cancelButton':'Cancel','callback':'cb'}"));
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Pick one", shadowOf(dialog).getTitle().toString());
        // The other buttons are listed first, in the given order, and the cancel button comes
        // last.
        assertEquals(Arrays.<CharSequence>asList("Red", "Blue", "Cancel"), items(dialog));
        // Clicking index 1 reports the title at that position to the callback.
        shadowOf(dialog).clickOnItem(1);
        assertLoaded("cb({clickedButtonTitle: \"Blue\"})");

        // In version 1, otherButtons is a single comma-separated value that is split into list
        // items.
        open("webcuts://V1/AlertDialogUrlCommand/displayAlert?message=Go&otherButtons=Yes,Maybe&cancelButton=No");
        assertEquals(Arrays.<CharSequence>asList("Yes", "Maybe", "No"), items(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void newActivityOpensTargetUrlOrHtmlWithTitle() {
        // The new activity gets the target URL after '#' to load, and the title from the
        // parameters.
        open(v2("ActivityUrlCommand/openInNewActivity", "{'title':'Next','callback':'cb'}") + "#http://localhost/next");
        assertLoaded("cb({'success':'true'});");
        final Intent urlIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExampleActivity.class.getName(), urlIntent.getComponent().getClassName());
        // A second example is started from the recorded intent to see what that intent carries.
        start(urlIntent);
        assertEquals("http://localhost/next", lastLoaded());
        assertEquals("Next", activity.getTitle().toString());
        // An activity opened by the command shows no splash, and its main layout holds only the
        // WebView.
        assertNull(client.getSplashView());
        assertEquals(1, ((ViewGroup) activity.findViewById(ExampleActivity.MAIN_LAYOUT_ID)).getChildCount());

        // With html and baseUrl given, the new activity loads the HTML as data against that base.
        open(v2("ActivityUrlCommand/openHtmlInNewActivity", "{'html':'<p>Hi</p>','baseUrl':'http://localhost/'}"));
        start(shadowOf(activity).getNextStartedActivity());
        assertEquals("<p>Hi</p>", shadowOf(webView).getLastLoadDataWithBaseURL().data);
        assertEquals("http://localhost/", shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);

        // Without html, the command answers with an error and starts no activity.
        open(v2("ActivityUrlCommand/openHtmlInNewActivity", "{'callback':'cb'}"));
        assertLoaded("cb({'error':'No html parameter passed'});");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void titleIsSetAndAnswered() {
        // The title contains an apostrophe, so it is sent in double-quoted JSON, and getTitle
        // answers it inside a double-quoted string.
        open(v2("ActivityUrlCommand/setTitle", "{\"title\":\"Ann's Cart\"}"));
        open(v2("ActivityUrlCommand/getTitle", "{'callback':'cb'}"));
        assertEquals("Ann's Cart", activity.getTitle().toString());
        assertLoaded("cb({title: \"Ann's Cart\"})");

        open(v2("ActivityUrlCommand/setTitle", "{'callback':'cb'}"));
        assertLoaded("cb({'error':'The title parameter is mandatory'});");
    }

    @Test
    public void pageMenuItemsJoinTheOptionsMenuInOrder() {
        // The first item has order 2 and the second has order 1, so Share is listed before
        // Favourite. Only the item with an imageName gets an icon.
        open(v2("ActivityUrlCommand/addMenuItem",
                "{'id':'fav','title':'Favourite','callback':'onFav','order':2,'showAs':'always','imageName':'clear_button'}"));
        open(v2("ActivityUrlCommand/addMenuItem", "{'id':'share','title':'Share','callback':'onShare','order':1}"));
        final Menu menu = new MenuBuilder(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertTrue(activity.onPrepareOptionsMenu(menu));
        assertEquals(2, menu.size());
        assertEquals("Share", menu.getItem(0).getTitle());
        final MenuItem favourite = menu.getItem(1);
        // Items added by the page go into the webcut_menu_group.
        assertEquals(R.id.webcut_menu_group, favourite.getGroupId());
        assertNotNull(favourite.getIcon());
        assertNull(menu.getItem(0).getIcon());

        // Selecting a page item calls that item's callback with buttonPushed set to true.
        assertTrue(activity.onOptionsItemSelected(favourite));
        assertLoaded("onFav({'buttonPushed':'true'});");

        // The removal shows in the menu once it is prepared again.
        open(v2("ActivityUrlCommand/removeMenuItem", "{'id':'share'}"));
        activity.onPrepareOptionsMenu(menu);
        assertEquals(1, menu.size());
        assertEquals("Favourite", menu.getItem(0).getTitle());

        // A missing id and a missing title each give their own error text, which is checked
        // exactly as the command writes it.
        open(v2("ActivityUrlCommand/addMenuItem", "{'title':'No id','callback':'cb'}"));
        assertLoaded("cb({'error':'The menuId is mandatroy'});");
        open(v2("ActivityUrlCommand/addMenuItem", "{'id':'x','callback':'cb'}"));
        assertLoaded("cb({'error':'title is mandatory'});");
    }

    @Test
    public void finishAndSearchReportSuccess() {
        open(v2("ActivityUrlCommand/searchRequested", "{'callback':'cb'}"));
        assertLoaded("cb({'success':'true'});");
        open(v2("ActivityUrlCommand/finishActivity", "{'callback':'done'}"));
        assertTrue(activity.isFinishing());
        assertLoaded("done({'success':'true'});");
    }

    @Test
    public void webViewNavigationCommands() {
        open(v2("AndroidWebViewUrlCommand/load", "{'url':'http://localhost/b'}"));
        assertEquals("http://localhost/b", lastLoaded());
        open(v2("AndroidWebViewUrlCommand/load", "{'callback':'cb'}"));
        assertLoaded("cb({'error':'The url parameter was not provided'});");

        open(v2("AndroidWebViewUrlCommand/reload", "{'callback':'cb'}"));
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertLoaded("cb({'success':'true'});");

        // The WebView has no history yet, so going back and going forward both answer with an
        // error.
        open(v2("AndroidWebViewUrlCommand/goBack", "{'callback':'cb'}"));
        assertLoaded("cb({'error':'The webview cannot go back'});");
        open(v2("AndroidWebViewUrlCommand/goForward", "{'callback':'cb'}"));
        assertLoaded("cb({'error':'The webview cannot go forward'});");

        // Two history entries allow one step back, and after that step going forward succeeds too.
        shadowOf(webView).pushEntryToHistory("http://localhost/");
        shadowOf(webView).pushEntryToHistory("http://localhost/b");
        open(v2("AndroidWebViewUrlCommand/goBack", "{'callback':'back'}"));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertLoaded("back({'success':'true'});");
        open(v2("AndroidWebViewUrlCommand/goForward", "{'callback':'forward'}"));
        assertEquals(1, shadowOf(webView).getGoForwardInvocations());
        assertLoaded("forward({'success':'true'});");
    }

    /** An app's client with its own perpetual indicator. */
    private static final class PerpetualClient extends WebCutsWebViewClient implements PerpetualLoadingIndicator {
        /**
         * The indicator methods set this flag, so the test can see which one the command called.
         */
        boolean perpetualShowing;

        PerpetualClient() {
            super(Arrays.asList(new URLCommandMediator()), null, null, false);
        }

        @Override
        public void showPerpetualLoadingIndicator() {
            perpetualShowing = true;
        }

        @Override
        public void hidePerpetualLoadingIndicator() {
            perpetualShowing = false;
        }
    }

    @Test
    public void loadingIndicatorShowsAndHidesTheClientsDialog() {
        // For this request, the example's client shows its ordinary loading dialog.
        final String show = v2("LoadingIndicatorUrlCommand/showLoadingIndicator", "{'perpetual':true,'callback':'cb'}");
        open(show);
        assertTrue(client.getLoadingDialog().isShowing());
        // The success answer here has a space after the colon and no semicolon, unlike the other
        // commands.
        assertLoaded("cb({'success': 'true'})");
        open(v2("LoadingIndicatorUrlCommand/hideLoadingIndicator", "{'callback':'cb'}"));
        assertFalse(client.getLoadingDialog().isShowing());

        // A client that implements PerpetualLoadingIndicator has perpetual show and hide requests
        // sent to its own methods.
        final PerpetualClient perpetual = new PerpetualClient();
        perpetual.shouldOverrideUrlLoading(webView, show);
        assertTrue(perpetual.perpetualShowing);
        perpetual.shouldOverrideUrlLoading(webView,
                v2("LoadingIndicatorUrlCommand/hideLoadingIndicator", "{'perpetual':true}"));
        assertFalse(perpetual.perpetualShowing);

        // A plain WebViewClient is neither a WebCutsWebViewClient nor a PerpetualLoadingIndicator,
        // and for it the command answers with failure.
        new URLCommandMediator().shouldOverrideUrlLoading(webView, show, new WebViewClient());
        assertLoaded("cb({'success': 'false'})");
    }

    @Test
    public void pageMessageIsLoggedAsError() {
        ShadowLog.clear();
        open("webcuts://V1/LoggingUrlCommand/log?msg=Checkout%20failed");
        final List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MWL-Logger");
        // The newest entry under the tag is the page's decoded message, logged at ERROR level.
        final ShadowLog.LogItem item = logs.get(logs.size() - 1);
        assertEquals(Log.ERROR, item.type);
        assertEquals("Checkout failed", item.msg);
    }

    @Test
    public void settingsAreWrittenAndRead() {
        // The value is written to the default shared preferences under the given key, and
        // getSettings reads it back.
        open(v2("UpdateSettingsUrlCommand/updateSettings", "{'key':'zip','value':'10115','callback':'cb'}"));
        assertLoaded("cb({'success':'true'});");
        assertEquals("10115", PreferenceManager.getDefaultSharedPreferences(activity).getString("zip", null));
        open(v2("UpdateSettingsUrlCommand/getSettings", "{'key':'zip','callback':'cb'}"));
        assertLoaded("cb({setting: '10115'})");

        // Without a key, or without a value, updateSettings answers with the error for that
        // parameter.
        open(v2("UpdateSettingsUrlCommand/updateSettings", "{'value':'1','callback':'cb'}"));
        assertLoaded("cb({'error':'The parameter key is mandatory'});");
        open(v2("UpdateSettingsUrlCommand/updateSettings", "{'key':'zip','callback':'cb'}"));
        assertLoaded("cb({'error':'The parameter value is mandatory'});");
    }
}
