/*
 * Hosts the library's WebView and connects activity events to JavaScript in the page. A subclass
 * assigns webView, webViewClient and baseUrl, then calls processIntent, which loads a URL or
 * inline HTML from the launching intent. Menu entries registered by id are rebuilt on each menu
 * preparation and matched back by title when chosen, so their callbacks can run. onStart callbacks
 * are kept in a Bundle so they survive saved state. Results from the contact and picture requests
 * go to the matching command classes, and cookie syncing is started, stopped and flushed across
 * the lifecycle.
 */
package com.calmerix.libmoovweb.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.custom.app.FragmentActivity;
import android.support.custom.view.Menu;
import android.support.custom.view.MenuItem;
import android.util.Log;
import android.view.MenuInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.calmerix.libmoovweb.Constants;
import com.calmerix.libmoovweb.HTTPCookieStorage;
import com.calmerix.libmoovweb.R;
import com.calmerix.libmoovweb.Utilities;
import com.calmerix.libmoovweb.WebCutsWebViewClient;
import com.calmerix.libmoovweb.commands.ContactPickerUrlCommand;
import com.calmerix.libmoovweb.commands.MediaHandlerUrlCommand;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This is the WebCutsActivity if you extend this class then you need to call the processIntent method
 * in your class otherwise it does nothing
 *
 */
public class WebCutsActivity extends FragmentActivity {
    private static final String TAG = "MWL-Activity";

    /**
     * Key under which onStartCallbacks is saved and restored.
     */
    private static final String ON_START_CALLBACK_BUNDLE = "ON_START_CALLBACK_BUNDLE";

    /**
     * onStart passes this on without a null check, so it must be set whenever onStart callbacks
     * are registered.
     */
    protected WebView webView;
    protected WebCutsWebViewClient webViewClient;
    protected String baseUrl;

    /**
     * Keyed by title so onOptionsItemSelected can map a clicked item back to its element; two
     * elements with the same title leave only the last one iterated.
     */
    private final Map<CharSequence, MenuElement> menuItemMap = new HashMap<CharSequence, MenuElement>();
    /**
     * Registered elements by id; putting the same id again replaces the element.
     */
    private final Map<String, MenuElement> menuElementMap = new HashMap<String, MenuElement>();

    private Bundle onStartCallbacks = new Bundle();



    protected void setCalmerixCookie(final String theUrl) {
        // CookieSyncManager.getInstance, which onResume and onPause also call, needs
        // createInstance to have run first, so this call or another createInstance must happen
        // before the activity resumes.
        CookieSyncManager.createInstance(getApplicationContext());
        CookieSyncManager.getInstance().startSync();
        final CookieManager cookieManager = CookieManager.getInstance();

        final String host = HTTPCookieStorage.getMoovCookieHost(theUrl);
        HTTPCookieStorage.insertCalmerixCookie(cookieManager, host, this);
    }

    /**
     * This will process the intent to see if you should show the url or not
     *
     *
     *
     * @param mainLayoutId They id of the main linear layout that is being used.  This allows the
     *                     splash screen to be removed.  This is used in the case of processing
     *                     the other intents but that doesn't get displayed
     */
    protected void processIntent(final int mainLayoutId) {
        final Intent i = this.getIntent();

        final String intentUrl = i.getStringExtra("INTENT_OPEN_URL");
        final String intentHtml = i.getStringExtra("INTENT_OPEN_DATA_HTML");

        // A URL extra takes priority over an HTML extra; with neither, baseUrl loads, the action
        // bar is hidden and the splash view is left in place.
        if (intentUrl != null) {
            if(webView != null)
                webView.loadUrl(intentUrl);
            hideSplashScreen(mainLayoutId);
        } else if (intentHtml != null) {
            if(webView != null) {
                final String intentBaseUrl = i.getStringExtra("INTENT_OPEN_HTML_BASE");
                // A null mime type and encoding leave them to the WebView's defaults; without
                // INTENT_OPEN_HTML_BASE the base URL is null.
                webView.loadDataWithBaseURL(intentBaseUrl, intentHtml, null, null, null);
            }
            hideSplashScreen(mainLayoutId);
        } else {
            if(webView != null)
                webView.loadUrl(baseUrl);
            getSupportActionBar().hide();
        }

        // The title is applied whichever branch ran.
        final String intentTitle = i.getStringExtra("INTENT_TITLE");
        if (intentTitle != null) {
            setTitle(intentTitle);
        }
    }

    private void hideSplashScreen(final int mainLayoutId) {
        if (this.webViewClient != null) {
            final View splash = this.webViewClient.getSplashView();
            if (splash != null) {
                // Clearing the client's reference first makes a repeat call find null and do
                // nothing. mainLayoutId must name a LinearLayout that holds the splash view.
                this.webViewClient.setSplashView(null);
                final LinearLayout l = (LinearLayout) findViewById(mainLayoutId);
                l.removeView(splash);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if(webView != null)
                this.webView.restoreState(savedInstanceState);
            // The command classes keep their own pending state, restored from the same Bundle that
            // onSaveInstanceState fills.
            MediaHandlerUrlCommand.restoreState(savedInstanceState);
            ContactPickerUrlCommand.restoreState(savedInstanceState);
            this.onStartCallbacks = savedInstanceState.getBundle(ON_START_CALLBACK_BUNDLE);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        if(webView != null)
            this.webView.saveState(outState);
        MediaHandlerUrlCommand.saveState(outState);
        ContactPickerUrlCommand.saveState(outState);
        // Saving the Bundle keeps registered onStart callbacks across recreation of the activity.
        outState.putBundle(ON_START_CALLBACK_BUNDLE, onStartCallbacks);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

        CookieSyncManager.getInstance().stopSync();

    }

    @Override
    public void onStart() {
        super.onStart();

        // Every registered callback runs on each start, not once, in Bundle key order rather than
        // registration order. A callback appStarted becomes appStarted({'onStart':'true'}). It is
        // retried every 1000 ms, up to 10 times, until the WebView has a URL.
        final Iterator<String> i = onStartCallbacks.keySet().iterator();
        while (i.hasNext()) {
            final String key = i.next();

            final String callback = onStartCallbacks.getString(key);
            if (callback != null) {
                final String js = callback + "({'onStart':'true'});";
                final String wrapperJS = Utilities.wrapJavaScript(TAG,
                        "Error calling onStart callback function", js);
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "Calling javascript " + wrapperJS);
                }
                WebViewExecutionHandler.executeJavaScriptWhenReady(this.webView, wrapperJS);
            }
        }

    }

    @Override
    public void onPause() {
        // Flushes pending cookies before the activity leaves the foreground.
        CookieSyncManager.getInstance().sync();
        super.onPause();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only OK and cancelled results are routed; any other result code, or an unknown request
        // code, is ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case Constants.PICK_POSTAL_CONTACT:
                    final Uri contactData = data.getData();
                    ContactPickerUrlCommand.processPostalCallback(this, this.webView, contactData);
                    break;

                // The picture result is not read from data here; the command class works from its
                // own saved state.
                case Constants.TAKE_PICTURE:
                    MediaHandlerUrlCommand.processTakePictureCallback(this.webView);
                    break;

                case Constants.PICK_PICTURE_FROM_GALLERY:
                    final Uri imageUri = data.getData();
                    MediaHandlerUrlCommand.processBrowseGallery(this.webView, imageUri);


                    break;
                default:
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case Constants.PICK_POSTAL_CONTACT:
                    ContactPickerUrlCommand.processCancelledPostalCallback(this.webView);
                    break;

                case Constants.TAKE_PICTURE:
                    MediaHandlerUrlCommand.processCancelledTakePictureCallback(this.webView);
                    break;

                case Constants.PICK_PICTURE_FROM_GALLERY:
                    MediaHandlerUrlCommand.processCancelledBrowseGalleryCallback(this.webView);
                    break;
                default:
            }
        }
    }

    /**
     * This allows you to set the actionbar but you should always create it with a default
     * .
     * @param menu Where to place the menu.
     * @return If there was a menu available
     */
    @Override
    public boolean onCreateOptionsMenu( final Menu menu) {
        boolean output = false;

        final String packageName = getIntent().getComponent().getPackageName();

        // Resolved in the launching component's package; 0 means no options_menu resource, and
        // returning false then keeps the menu from being shown.
        final int i = getResources().getIdentifier("options_menu", "menu", packageName);

        if (i != 0) {
            if (Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, "Starting preference dialog " + i + " package Name: " + packageName);
            }
            final MenuInflater inflater = getMenuInflater();
            inflater.inflate(i, menu);
            output = true;
        } else {
            Log.e(TAG, "Could not find a the options_menu menu, package Name: " + packageName);
        }
        return output;
    }

    public void putMenuItem(final String menuId, final MenuElement element) {
        this.menuElementMap.put(menuId, element);
        // Triggers onPrepareOptionsMenu, which rebuilds the entries from menuElementMap.
        invalidateOptionsMenu();

    }

    public void removeMenuItem(final String menuId) {
        this.menuElementMap.remove(menuId);
        invalidateOptionsMenu();

    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        if ( menu != null ) {

            // Clearing the title map and the webcut group first stops items from piling up across
            // rebuilds; items from options_menu in other groups stay.
            this.menuItemMap.clear();

            menu.removeGroup(R.id.webcut_menu_group);

            for (final MenuElement element : this.menuElementMap.values()) {
                final String title = element.getTitle();
                // Every added item has id 0, which is why selection is resolved by title.
                final MenuItem oneMenuItem = menu.add(R.id.webcut_menu_group, 0, element.getOrder(), title);
                oneMenuItem.setShowAsAction(element.getShowAs());
                oneMenuItem.setIcon(element.getIcon());

                this.menuItemMap.put(title, element);
            }
        } else {
            Log.v(TAG, "onPrepareOptionsMenu, parameter is null.  Ignoring the call");
        }
        return true;
    }

    /**
     * Runs the JavaScript callback of the menu element that was selected
     *
     * @param item The item that was selected
     * @return If the callback was executed
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean output = false;

        // Titles not in the map, such as inflated items, return false so normal menu handling
        // continues. A callback onShare runs as onShare({'buttonPushed':'true'}).
        final MenuElement element = this.menuItemMap.get(item.getTitle());

        if (element != null) {
            final String callback = element.getCallback();
            final String js = callback + "({'buttonPushed':'true'});";
            final String wrapperJS = Utilities.wrapJavaScript(TAG, "Error calling menu " + item + " callback function",
                            js);
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "Calling javascript " + wrapperJS);
            }
            if( this.webView != null)
                this.webView.loadUrl(wrapperJS);
            output = true;
        }

        return output;
    }

    public void addOnStartCallback(final String id, final String callback) {
        // Reusing an id replaces its callback.
        this.onStartCallbacks.putString(id, callback);
    }

    public void removeOnStartCallback(final String id) {
        this.onStartCallbacks.remove(id);
    }
}
