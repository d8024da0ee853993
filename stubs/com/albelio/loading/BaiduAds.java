/*
 * Stand-in for the ad SDK's class, which is not rebuilt here: each method that
 * CxxLoadingHelper calls by reflection only logs that it was called.
 */
package com.albelio.loading;

import android.app.Activity;
import android.util.Log;

public class BaiduAds {
	private static final String TAG = "BaiduAds";

	public static void loadAds(Activity activity) {
		Log.i(TAG, "loadAds");
	}

	public static void appUnionInit(Activity activity) {
		Log.i(TAG, "appUnionInit");
	}

	public static void showAds() {
		Log.i(TAG, "showAds");
	}

	public static void appUnionQuit(Activity activity) {
		Log.i(TAG, "appUnionQuit");
	}
}
