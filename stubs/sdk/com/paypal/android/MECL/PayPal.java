// Stand-in for the PayPal MECL billing library: initialises locally (no server) and makes the checkout
// button; it never takes or reports a payment.
package com.paypal.android.MECL;

import android.content.Context;

import java.util.UUID;

public class PayPal {
	private static final PayPal instance = new PayPal();

	private volatile boolean initialized;
	private String language;

	private PayPal() { }

	/** Initialises the library and hands the listener a new device reference token. */
	public static void fetchDeviceReferenceTokenWithAppID(Context context, String appID, int server,
			PayPalListener listener) {
		// This ignores appID and server and never fails, unlike the real library, which fetches
		// the token from PayPal's servers.
		instance.initialized = true;
		listener.receivedDeviceReferenceToken(UUID.randomUUID().toString());
	}

	/** The single instance; isLibraryInitialized tells whether it may be used yet. */
	public static PayPal getInstance() {
		return instance;
	}

	public boolean isLibraryInitialized() {
		return initialized;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public CheckoutButton getCheckoutButton(Context context, int style, int textType) {
		return new CheckoutButton(context);
	}
}
