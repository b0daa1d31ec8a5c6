// Stand-in for the Flurry analytics SDK: sessions and events are only written to the log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	private FlurryAgent() { }

	/**
	 * The apiKey is ignored and nothing is sent, unlike Flurry, which reports sessions to its
	 * servers.
	 */
	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "start session " + context.getPackageName());
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "end session " + context.getPackageName());
	}

	public static void logEvent(String event) {
		Log.d(TAG, "event " + event);
	}

	public static void setUserId(String userId) {
		Log.d(TAG, "user " + userId);
	}
}
