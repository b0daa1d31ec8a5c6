/*
 * Manual test screen that, on each start, relaxes StrictMode so disk and network work on the main
 * thread are only logged, authenticates a fixed account through ZensaTroClient, and sends a sample
 * message with a subject, body and audio file path. The reply is logged through a callback. The
 * log helper prints the message count and then each message numbered from 1.
 */
package com.zensatro;

import android.app.Activity;
import android.os.StrictMode;
import android.util.Log;

import com.zensatro.data.Message;
import com.google.gson.GsonBuilder;

public class TestActivity extends Activity {
    private static final String TAG = "ZensaTro.TestActivity";
    private static final boolean FILE = false;

    private static final int CUSTOMER_ID = 1;
    private static final int BUSINESS_ID = 1;

    ZensaTroClient client;

	@Override
	public void onStart() {
		super.onStart();

		Log.d(TAG, "Hello TestActivity!");

		Log.d(TAG, "Hello StrictMode");
        // Permits disk reads, disk writes and network on this thread, and penaltyLog only logs
        // violations instead of failing, so the client calls below can run from onStart.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
            .permitDiskReads()
            .permitDiskWrites()
            .permitNetwork()
            .penaltyLog()
            .build());


        client = ZensaTroClient.getClient();
        new GsonBuilder().create();

        getAssets();

        client.authenticate("vendor@example.com", "password");

        final Message messageJson = new Message();
        messageJson.setSubject("This is a subject.");
        messageJson.setBody("This is the body of the message.");
        messageJson.setAudio("/mnt/sdcard/boop.m4a");

        ZensaTroClient.requestSendMessage(new ZensaTroClient.ResponseConsumer() {
            @Override
            public void setResponse(Object object) {
                // The callback casts the response to Message, so a response of any other type
                // throws ClassCastException here.
                Message message = (Message)object;
                Log.d(TAG, "sent message : " + message);
            }
        }, messageJson);
	}

	private void log(Message[] messages) {
		Log.d(TAG, messages.length + " messages found.");
		// An empty array logs only the count line.
		if (messages.length == 0) {
			return;			
		}

		int x = 1;
		for (Message message : messages) {
			// The post-increment prints the current number before increasing it, so the lines read
			// "1.", "2.", and so on.
			Log.d(TAG, x++ + ".");
			Log.d(TAG, message.toString());
		}
	}
	
}
