/*
 * Holds one day's opening hours, turning the stored time-of-day strings into Dates for the UI and
 * back, and building the form pairs that update the day on the server. Reading drops the trailing
 * "Z" and parses the rest as local wall-clock time; writing keeps only the time part of the Date
 * and pins it to 2000-01-01, so the calendar day of the Date passed in never reaches the server.
 */
package com.zensatro.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Opening hours of one day of the week. The business holds seven, Sunday first. The times are
 * Rails time-of-day strings such as "2000-01-01T09:00:00Z", read as wall-clock times.
 */
public class Weekday {
	/**
	 * Parses and formats the hours as the spinners and the contact page show them, e.g. "9:00 AM".
	 */
	public static final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a");
	/**
	 * The pattern has no zone: asDate strips the trailing character before parsing, so the time is
	 * read in the default time zone.
	 */
	static final SimpleDateFormat railsTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	int day_of_week;
	public String weekday_name;
	boolean open;
	String open_time;
	String close_time;

	public String getWeekday() {
		return weekday_name;
	}

	public boolean getOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	public Date getOpenDate() {
		return asDate(open_time);
	}

	public Date getCloseDate() {
		return asDate(close_time);
	}

	public void setOpenTime(Date date) {
		open_time = asRails(date);
	}

	public void setCloseTime(Date date) {
		close_time = asRails(date);
	}

	public String getFormattedHours() {
		if (!open) return "Closed";
		// For example an open day from 09:00 to 17:30 gives "9:00 AM - 5:30 PM"; a closed day
		// shows "Closed" whatever times are stored.
		return timeFormat.format(getOpenDate()) + " - " + timeFormat.format(getCloseDate());
	}

	/**
	 * @return the pairs that update this day on the server.
	 */
	public List<BasicNameValuePair> getUpdate() {
		List<BasicNameValuePair> values = new ArrayList<BasicNameValuePair>(4);
		values.add(new BasicNameValuePair("weekday[day_of_week]", "" + day_of_week));
		values.add(new BasicNameValuePair("weekday[open]", "" + open));
		// Null times are left out of the pairs instead of being sent empty, so the list holds two
		// to four entries.
		if (open_time != null) values.add(new BasicNameValuePair("weekday[open_time]", open_time));
		if (close_time != null) values.add(new BasicNameValuePair("weekday[close_time]", close_time));
		return values;
	}

	@Override
	public String toString() {
		return weekday_name + ": " + getFormattedHours();
	}

	private static Date asDate(String time) {
		// A string shorter than two characters cannot hold a time plus the trailing character, so
		// it counts as no time.
		if (time == null || time.length() < 2) return null;
		try {
			// "2000-01-01T09:00:00Z" loses its last character and parses as 9:00 on that date in
			// the default zone; a parse failure yields null.
			return railsTimeFormat.parse(time.substring(0, time.length() - 1));
		} catch (ParseException e) {
			return null;
		}
	}

	private static String asRails(Date date) {
		// The formatted text is "yyyy-MM-ddTHH:mm:ss", and substring(11) keeps "HH:mm:ss", so any
		// Date at 14:30 becomes "2000-01-01T14:30:00Z".
		return "2000-01-01T" + railsTimeFormat.format(date).substring(11) + "Z";
	}
}
