// Stand-in for the Urban Airship push SDK: takeOff keeps the application for PushManager; no server.
package com.urbanairship;

import android.app.Application;
import android.content.Context;

public final class UAirship {
	private static Context context;

	private UAirship() { }

	public static void takeOff(Application application, AirshipConfigOptions configOptions) {
		// The configOptions argument is ignored.
		context = application.getApplicationContext();
		Logger.info("takeOff " + application.getPackageName());
	}

	/** The application given to takeOff, or null before it. */
	public static Context getContext() {
		return context;
	}
}
