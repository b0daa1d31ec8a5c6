// Stand-in for the Urban Airship push SDK: keeps the push settings on this device; no server delivers pushes.
package com.urbanairship.push;

import android.content.Context;

import com.urbanairship.Logger;
import com.urbanairship.UAirship;

public class PushManager {
	public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.PUSH_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";

	private static PushManager instance;

	private boolean enabled;
	private Class<?> intentReceiver;
	private String alias;
	private PushPreferences preferences;

	private PushManager() { }

	public static synchronized PushManager shared() {
		if (instance == null) {
			instance = new PushManager();
		}
		return instance;
	}

	public static void enablePush() {
		shared().enabled = true;
		Logger.info("push enabled");
	}

	public void setIntentReceiver(Class<?> receiver) {
		// The receiver is only stored and nothing is ever broadcast to it, unlike the SDK, which
		// sends it push intents.
		this.intentReceiver = receiver;
	}

	public void setAlias(String alias) {
		this.alias = alias;
		Logger.info("alias " + alias);
	}

	public synchronized PushPreferences getPreferences() {
		if (preferences == null) {
			Context context = UAirship.getContext();
			preferences = new PushPreferences(context == null ? null
					: context.getSharedPreferences("com.urbanairship.push", Context.MODE_PRIVATE));
		}
		return preferences;
	}
}
