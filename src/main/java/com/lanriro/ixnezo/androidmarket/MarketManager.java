package com.lanriro.ixnezo.androidmarket;

import android.content.Context;

import com.lanriro.ixnezo.R;

/**
 * The store the app is recommended from: its name and the web link to the app's page.
 */
public class MarketManager {

	public static String getHTTPLink(Context context) {
		// Always the Play store page, whatever store the build is for.
		return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
	}

	public static String getAppMarketName(Context context) {
		return context.getString(R.string.MARKET_NAME);
	}

	/**
	 * The punctuation between the store's name and the link.
	 */
	public static String getRecommendEnd(Context context) {
		// The same in every language; the context is not read.
		return ":";
	}
}
