package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics agent: it keeps the calls the app makes and sends nothing.
 */
public final class FlurryAgent {
	private FlurryAgent() {
	}

	/**
	 * Real Flurry opens an analytics session here.
	 */
	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
