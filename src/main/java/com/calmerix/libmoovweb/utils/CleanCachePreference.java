package com.calmerix.libmoovweb.utils;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.Toast;

/**
 * If this is associated with a preference if User presses this then the application cache will be
 * cleaned.
 *
 * Make sure that the application context is WebViewAppContainer or this will do nothing.
 *
 */
public final class CleanCachePreference extends Preference {

    public CleanCachePreference(final Context context) {
        super(context);
    }

    public CleanCachePreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CleanCachePreference(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onClick() {
        String text = null;
        //You need to make sure your application container implements WebViewAppContainer
        final Context app = getContext().getApplicationContext();
        if (app instanceof WebViewAppContainer) {
            final WebViewAppContainer webViewContainer = (WebViewAppContainer) app;
            if (webViewContainer.webViewCleanCache())
                text = "Success";
             else
                text = "Could not clean the cache, make sure that the application is running";

        } else
            text = "Could not clean the cache, no WebView was found.";


        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
    }
}
