/*
 * Runs ZensaTroClient.getClient on an AsyncTask worker thread and passes the result to the
 * LaunchConsumer from onPostExecute, which AsyncTask runs on the main thread, so the consumer may
 * touch views.
 */
package com.zensatro;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Gets the client (which loads the application description) off the main thread and hands it to
 * the consumer.
 */
public class ClientTask extends AsyncTask<String, Void, ZensaTroClient> {
	Context context;
	ZensaTroClient.LaunchConsumer consumer;

	public ClientTask(Context context, ZensaTroClient.LaunchConsumer consumer) {
		this.context = context;
		this.consumer = consumer;
	}

	@Override
	protected ZensaTroClient doInBackground(String... params) {
		return ZensaTroClient.getClient();
	}

	@Override
	protected void onPostExecute(ZensaTroClient client) {
		consumer.launchComplete(client);
	}
}
