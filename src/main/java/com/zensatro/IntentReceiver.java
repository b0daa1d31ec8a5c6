/*
 * Logs every broadcast with its push type, but starts an activity only for
 * ACTION_NOTIFICATION_OPENED. It opens TabActivity when the user is logged in and
 * LoginLaunchActivity otherwise. The appointment and message ids are copied over as ints under the
 * same keys.
 */
package com.zensatro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.urbanairship.push.PushManager;

/**
 * Receives the pushes that the push service delivers. A push names an appointment
 * ("AppointmentID") or a message ("MessageID"); opening its notification opens the app on it.
 */
public class IntentReceiver extends BroadcastReceiver {
	private static final String TAG = "ZensaTro.IntentReceiver";

	public static final String APPOINTMENT_ID = "AppointmentID";
	public static final String MESSAGE_ID = "MessageID";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The type is logged for every action, including the actions that are ignored below.
		Log.i(TAG, "received " + action + " type " + identifyMessageType(intent));

		if (PushManager.ACTION_NOTIFICATION_OPENED.equals(action)) {
			Class<?> screen = ZensaTroClient.isAuthenticated() ? TabActivity.class : LoginLaunchActivity.class;
			Intent launch = new Intent(context, screen);
			// A receiver's context has no task of its own, so starting an activity from it needs
			// FLAG_ACTIVITY_NEW_TASK.
			launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			putId(intent, launch, APPOINTMENT_ID);
			putId(intent, launch, MESSAGE_ID);
			context.startActivity(launch);
		}
	}

	/**
	 * The push names its id as text, the screens read it as a number.
	 */
	private static void putId(Intent push, Intent launch, String key) {
		String id = push.getStringExtra(key);
		// For example, a text extra of " 17" is trimmed and stored as the int 17. A key the push
		// lacks adds nothing.
		if (id != null) launch.putExtra(key, Integer.parseInt(id.trim()));
	}

	/**
	 * @return 1 for an appointment push, 2 for a message push, 0 otherwise
	 */
	public static byte identifyMessageType(Intent intent) {
		// When a push carries both keys, the appointment id wins.
		if (intent.hasExtra(APPOINTMENT_ID)) return 1;
		if (intent.hasExtra(MESSAGE_ID)) return 2;
		return 0;
	}
}
