/*
 * Holds process-wide state that other classes reach through static getters: the preferences,
 * resources and connectivity manager are stored in onCreate, which also starts Airship push with a
 * custom intent receiver and initializes the pay-bill library on a background thread. Each getter
 * returns null until onCreate has run. Messages are cached by setMessages, which getMessages and
 * getMessage then read.
 */
package com.zensatro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.zensatro.data.Message;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.Logger;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY")
public class Application extends android.app.Application {
	public static final boolean IPHONE_STYLE_TABS = false;
	public static final String PREFS_NAME = "ufm";

	static final boolean DEBUG = false;

	static final boolean REPORT_CRASHES = true;

	private static final String TAG = "ZensaTro.Application";
	private static Message[] messages;
	private static Resources resources;
	private static ConnectivityManager connectivityManager;
	private static SharedPreferences sharedPreferences;

	@Override
	public void onCreate() {
		super.onCreate();

		ACRA.init(this);

		// These statics are assigned once per process here, so callers of getSharedPreferences,
		// getStaticResources and isOnline depend on onCreate having run first.
		sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		resources = getResources();
		connectivityManager = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(this);
		UAirship.takeOff(this, options);

		Logger.logLevel = Log.VERBOSE;

		// Enable push, if you want to use push with your application.
		PushManager.enablePush();
		
		// PushManager enablePush, then create and set your custom intent receiver.
		PushManager.shared().setIntentReceiver(IntentReceiver.class);

		// Library setup runs off the main thread so startup does not wait for it; any exception is
		// printed and swallowed, so a failed setup leaves the app running.
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					PayBillActivity.initLibrary(Application.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		t.start();
	}

	public static Message[] getMessages() {
		return messages;
	}

	/**
	 * Loads the messages from the server.
	 * 
	 * @return count of unread messages
	 */
	public static int setMessages() {

		messages = ZensaTroClient.getClient().getMessages();
		int count = 0;
		// Counts messages whose read flag is false, so three messages with one read return 2.
		for (Message msg: messages) {
			if (!msg.getRead()) {
				count++;
			}
		}

		return count;
	}

	public static Message getMessage(int id) {
		// Linear search over the cached array; setMessages must have run first, otherwise the
		// array is null and the loop throws. Returns the first matching id, or null.
		for (Message m : Application.messages) {
			if (m.getId() == id) {
				return m;
			}
		}

		return null;
	}

	public static Resources getStaticResources() {
		return resources;
	}

	public static SharedPreferences getSharedPreferences() {
		return sharedPreferences;
	}

	public static boolean isOnline() {
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();

		// A null NetworkInfo means there is no active network, which counts as offline.
		return (info != null && info.isConnectedOrConnecting());
	}

}
