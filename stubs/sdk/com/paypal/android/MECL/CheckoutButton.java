// Stand-in for the PayPal MECL billing library: the checkout button, a plain Button.
package com.paypal.android.MECL;

import android.content.Context;
import android.widget.Button;

public class CheckoutButton extends Button {

	public CheckoutButton(Context context) {
		super(context);
		setText("Check out");
	}
}
