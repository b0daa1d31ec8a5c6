/*
 * Holds a promotional special with a coupon code and an expiration date stored as yyyy-MM-dd text.
 * The text is parsed once into a cached Date. That Date drives isExpired and the display string,
 * which shows the weekday, month and day.
 */
package com.zensatro.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Special extends Response {
	static final String dateFormatString = "EEEE, MMMM d";
	static final String expirationFormatString = "yyyy-MM-dd";
	
	public static final SimpleDateFormat expirationDateFormat = new SimpleDateFormat(
			expirationFormatString);
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatString);

	int id;
	int business_id;
	
	String name;
	String description;
	String coupon_code;
	
	String expiration_date;
	String created_at;
	String updated_at;
	
	boolean is_active;
	
	public String toString() {
		return name + " : " + description;
	}

	/**
	 * Caches the parsed expiration. If parsing fails, it stays null and the parse is tried again
	 * on the next call.
	 */
	private Date expirationDate;
	
	public int getId() {
		return id;
	}

	public int getBusinessId() {
		return business_id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getCouponCode() {
		return coupon_code;
	}
	
	public String getExpirationDate() {
		return expiration_date;
	}
	
	public String getExpirationString() {
		String expirationString = dateFormat.format(expirationDate());
		// Expired takes precedence, so an expired special never shows as Active.
		if (isExpired()) {
			expirationString = "Expired " + expirationString;
		} else if (isActive()) {
			expirationString += " (Active)";
		}
		return expirationString;
	}

	public boolean isActive() {
		return is_active;
	}

	public boolean isExpired() {
		Date now = new Date();
		// The parsed date is midnight at the start of that day in the default time zone, so the
		// special counts as expired from the start of its expiration date.
		return now.after(expirationDate());
	}

	private Date expirationDate() {
		if (expirationDate == null) {
			try {
				expirationDate = expirationDateFormat.parse(expiration_date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return expirationDate;
	}

}
