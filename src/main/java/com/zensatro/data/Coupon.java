/*
 * Holds the server's verdict on a special's coupon code; isValid reports the server's valid flag
 * instead of the HTTP status.
 */
package com.zensatro.data;

/**
 * The server's answer for the URL of a special's QR code: whether that coupon is good.
 */
public class Coupon extends Response {
	int special_id;
	int customer_id;
	String coupon_code;
	boolean valid;

	@Override
	public boolean isValid() {
		return valid;
	}
}
