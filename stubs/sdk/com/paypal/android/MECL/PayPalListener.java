// Stand-in for the PayPal MECL billing library: the listener told how fetching the device token went.
package com.paypal.android.MECL;

public interface PayPalListener {
	void receivedDeviceReferenceToken(String deviceReferenceToken);

	void couldNotFetchDeviceReferenceToken();
}
