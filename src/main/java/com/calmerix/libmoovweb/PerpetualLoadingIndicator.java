package com.calmerix.libmoovweb;

/**
 * Activity classes that extend the WebViewActivity should 
 * implement this.
 * 
 * Its intent is so branded version of the Activity can use a very simple 
 * progress bar while the page is loading.
 * 
 */
public interface PerpetualLoadingIndicator {

	/**
	 * Shows that the page is perpetually loading.
	 * 
	 * Example: Wavering translucent white overlay covering everything.
	 */
	void showPerpetualLoadingIndicator();
	
	/**
	 * Perpetual Loading Indicator is done.
	 */
	void hidePerpetualLoadingIndicator();
	
}
