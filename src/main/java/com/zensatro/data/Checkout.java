/*
 * Holds the server's answer to starting a checkout; it counts as valid only when a non-empty
 * purchase address came back, whatever the HTTP status.
 */
package com.zensatro.data;

/**
 * An express checkout started on the server for one invoice: the payment page to show, and the
 * addresses that the page goes to when the payment is done or cancelled.
 */
public class Checkout extends Response {
	String purchase_url;
	public String success_redirect_url;
	public String cancel_redirect_url;

	public String getPurchaseURL() {
		return purchase_url;
	}

	@Override
	public boolean isValid() {
		return purchase_url != null && purchase_url.length() > 0;
	}
}
