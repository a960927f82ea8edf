/*
 * Preference screen that loads its entries at runtime from a resource named hidden_preferences,
 * looked up as type layout in the package of the launching component. If no such resource exists,
 * the screen closes at once.
 */
package com.calmerix.libmoovweb.utils;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

/**
 * This activity is designed to be a hidden activity that you activate via a android intent
 *
 */
public final class HiddenPreferences extends PreferenceActivity {
    private static final String TAG = "MWL-Pref";

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        final String packageName = getIntent().getComponent().getPackageName();

        final int i = getResources().getIdentifier("hidden_preferences", "layout", packageName);

        // getIdentifier returns 0 when nothing matches.
        if (i != 0) {
            if (Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, "Starting preference dialog " + i + " package Name: " + packageName);
            }
            addPreferencesFromResource(i);
        } else {
            Log.e(TAG, "Could not find a the hidden_preference menu, package Name: " + packageName);
            finish();
        }
    }
}
