/*
 * Measures page loads in a WebView and shows the result in the Activity title. Its three callbacks
 * take the WebView's page-start, resource-load and page-finish events. isDone splits each load
 * into a measuring phase, opened by the first start after a finish, and a post-render phase after
 * the finish. Each non-data: resource is counted as cached, and possibly as 304, whenever the
 * WebView cache holds it. It is also filed as pre-render or post-render by phase. The finish turns
 * elapsed nanoseconds into milliseconds and writes the counts to the title.
 */
package com.calmerix.libmoovweb;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.CacheManager;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class BenchmarkGattering {
    private static final String TAG = "Benchy";
    // 10^-6
    private static final double NANO_TO_MILI = 1E-6;

    /**
     * Set at construction, but because isDone starts true, the first onPageStarted resets it
     * through restartCounters.
     */
    private long startTime = System.nanoTime();
    private final Activity activity;
    /**
     * True between a finish and the next start; decides whether onPageStarted resets and which
     * list onLoadResource fills.
     */
    private boolean isDone = true;

    private final List<String> preRenderResources = new ArrayList<String>();
    /**
     * Filled after onPageFinished but never shown in the title; emptied at the next restart.
     */
    private final List<String> postRenderResources = new ArrayList<String>();
    
    private final List<String> cachedResources = new ArrayList<String>();
    private final List<String> cached304Resources = new ArrayList<String>();


    public BenchmarkGattering(Activity activity) {
        this.activity = activity;
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    	if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onPageStarted " + url);
    	}
        // A start that arrives while a load is still being measured keeps the running clock and
        // lists.
        if (isDone) {
            restartCounters();
        }

    }

    public void onPageFinished(final WebView view, final String url) {
    	if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onPageFinished: " + url);
    	}
        final long endTime = System.nanoTime();
        // E.g. starts and ends 1,234,500,000 ns apart give 1234.5 ms.
        final double totalTime = (endTime - startTime) * NANO_TO_MILI;
        isDone = true;
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "onPageFinished startTime=" + startTime + " endTime="
                    + endTime + " total=" + totalTime + " preRenderResources="
                    + preRenderResources + " from cache="
                    + cachedResources.size() + " from 304="
                    + cached304Resources.size());
        }

        // NumRes counts only pre-render resources, so the title reads like Time=1234.5 NumRes=12
        // Cache=3 304=1.
        final String statusBar = String.format(
                "Time=%.1f NumRes=%d Cache=%d 304=%d", totalTime,
                preRenderResources.size(), cachedResources.size(),
                cached304Resources.size());
        updateStatusBar(statusBar);
    }

    public void onLoadResource(WebView view, final String url) {
        // Inline data: URLs are skipped before the cache lookup and appear in none of the counts.
        if (url.startsWith("data:")) {
        	if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "onLoadResource ignoringURL: " + url);
        	}
            return;
        }

        CacheManager.CacheResult cacheResult = CacheManager.getCacheFile(url, new HashMap<String, String>());
        if (cacheResult == null) {
        	if (Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, "onLoadResource no-cached: " + url);
        	}
        } else {
            // it was cached
            cachedResources.add(url);
        	if (Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, "onLoadResource cached: " + url + " expires="
                        + cacheResult.getExpires() + " size="
                        + cachedResources.size());
        	}

            // A 304 entry is already in cachedResources, so the 304 count is always at most the
            // Cache count.
            if (HttpURLConnection.HTTP_NOT_MODIFIED == cacheResult.getHttpStatusCode()) {
                cached304Resources.add(url);
            	if (Log.isLoggable(TAG, Log.INFO)) {
                    Log.i(TAG, "onLoadResource 304 cached: " + url + " expires="
                            + cacheResult.getExpires() + " size="
                            + cached304Resources.size());
            	}
            }
        }

        // The cache counting above happens in both phases; only this pre/post split depends on
        // isDone.
        if (isDone) {
            postRenderResources.add(url);
        	if (Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, "onLoadResource postRenderResource: " + url + "  size="
                        + postRenderResources.size());
        	}
        } else {
            preRenderResources.add(url);
        	if (Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, "onLoadResource preRenderResources: " + url + " size=" + preRenderResources.size());
        	}
        }
    }

    private void restartCounters() {
        Log.v(TAG, "restartCounters");

        startTime = System.nanoTime();
        preRenderResources.clear();
        postRenderResources.clear();
        cachedResources.clear();
        cached304Resources.clear();

        // Clearing isDone makes further starts in the same load leave the counters alone until
        // onPageFinished sets it again.
        isDone = false;
    }

    private void updateStatusBar(final String statusBar) {
        activity.setTitle(statusBar);
    }

}
