// Stand-in for the Urban Airship push SDK: its logger, writing to android.util.Log at or above logLevel.
package com.urbanairship;

import android.util.Log;

public final class Logger {
	private static final String TAG = "UrbanAirship";

	public static int logLevel = Log.INFO;

	private Logger() { }

	public static void info(String message) {
		if (logLevel <= Log.INFO) {
			Log.i(TAG, message);
		}
	}
}
