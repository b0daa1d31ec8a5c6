// Stand-in for the Urban Airship push SDK: the push id, made once per install and kept in SharedPreferences.
package com.urbanairship.push;

import android.content.SharedPreferences;

import java.util.UUID;

public class PushPreferences {
	private static final String PUSH_ID = "push_id";

	private final SharedPreferences store;
	private String pushId;

	/** store may be null (UAirship not taken off): the id is then kept in memory only. */
	PushPreferences(SharedPreferences store) {
		this.store = store;
	}

	public synchronized String getPushId() {
		if (pushId == null && store != null) {
			pushId = store.getString(PUSH_ID, null);
		}
		if (pushId == null) {
			pushId = UUID.randomUUID().toString();
			if (store != null) {
				store.edit().putString(PUSH_ID, pushId).commit();
			}
		}
		return pushId;
	}
}
