/*
 * Handles two commands sent from the web page, chosen by the inherited methodName field.
 * getSettings reads one string from the app's default shared preferences and passes it to a
 * JavaScript callback. updateSettings writes one string there and reports the outcome through
 * execSimpleCallback. Both read their arguments from the inherited parameterJSON, and they share
 * only the preferences file, so a value stored by updateSettings is what a later getSettings call
 * returns.
 */
package com.calmerix.libmoovweb.commands;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calmerix.libmoovweb.AbstractURLCommandV2;
import com.calmerix.libmoovweb.Utilities;

/**
 * This allows the app to read and write values in the default shared preferences
 *
 */
public final class UpdateSettingsUrlCommand extends AbstractURLCommandV2 {
    private static final String TAG = "MWL-Settings";

    @Override
    public void exec(final WebView webView, final WebViewClient viewClient) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "Calling " + UpdateSettingsUrlCommand.class.getSimpleName() + " " + toString());
        }

        // Method names match case-sensitively; an unknown name is only logged and nothing is sent
        // back to the page.
        if ("updateSettings".equals(methodName)) {
            updateSettings(webView);
        } else if ("getSettings".equals(methodName)) {
            getSettings(webView);
        } else {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Unknown method: " + methodName);
            }
        }
    }

    private void getSettings(final WebView webView) {

        // Both values are null when the parameter is absent.
        final String key = parameterJSON.optString("key", null);
        final String callback = parameterJSON.optString("callback", null);

        // Without a callback nothing happens, not even the missing-key error, because there is no
        // function to report to.
        if (callback != null) {
            if (key == null) {
                execSimpleCallback(webView, "The parameter key is mandatory", false);
            } else {
                final Context c = webView.getContext();
                final SharedPreferences sharedPreferences = PreferenceManager
                        .getDefaultSharedPreferences(c);
                // A key that was never stored yields an empty string, so the page cannot tell an
                // unset key from an empty value.
                final String setting = sharedPreferences.getString(key, "");
                // Escape the value so it cannot break out of the JavaScript string literal
                final String escapedSetting = setting.replace("\\", "\\\\").replace("'", "\\'");

                // With callback "onSetting" and a stored value it's, this builds
                // onSetting({setting: 'it\'s'}).
                final String js = callback + "({setting: '" + escapedSetting + "'})";
                final String wrapperJS = Utilities.wrapJavaScript(TAG,
                        "Error calling AlertDialogURLCommmand callback function", js);
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "Calling javascript " + wrapperJS);
                }
                webView.loadUrl(wrapperJS);
            }
        }
    }

    private void updateSettings(final WebView webView) {
        boolean error = false;
        String errorMessage = null;

        final String key = parameterJSON.optString("key", null);
        final String value = parameterJSON.optString("value", null);

        if (key == null) {
            error = true;
            errorMessage = "The parameter key is mandatory";
        } else if (value == null) {
            error = true;
            errorMessage = "The parameter value is mandatory";
        } else {
            final Context c = webView.getContext();
            final SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(c);
            final SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
            preferencesEditor.putString(key, value);
            // commit writes synchronously, so the value is stored before the page's callback runs.
            preferencesEditor.commit();
        }
        // On success errorMessage is still null and success is true; otherwise the first missing
        // parameter, key before value, is reported with false.
        execSimpleCallback(webView, errorMessage, !error);
    }
}
