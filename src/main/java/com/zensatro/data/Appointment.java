/*
 * Appointment record holding service, customer, ids and Rails-style timestamps, with helpers that
 * parse and format those timestamps. Timestamps end in 'Z': asDate strips the last character and
 * parses the rest as UTC, and forRails formats a Date and appends 'Z'. The display getters parse
 * start_time once, cache it in startDate, and format it with shared static formatters.
 * getReminderDateString turns a start string and a Reminder choice into an earlier Rails
 * timestamp. Bundle conversion carries only the id, date, customer id and service id.
 */
package com.zensatro.data;

import android.os.Bundle;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Appointment extends Response {

  private static final String TAG = "zensatro.Appointment";
  private static final boolean DEBUG = false;

    /**
     * HH is hour-of-day 0-23, so midnight is written as 00.
     */
    final static String railsFormatString = "yyyy-MM-dd'T'HH:mm:ss";
    final static String timeFormatString = "h:mm a";
    final static String dateTimeFormatString = "EEEE, MMM d h:mm a";
    final static String dateFormatString = "EEEE, MMMM d";

    String date;
	int customer_id;
	int business_id;
	Service service;
	Customer customer;
	int id;
	String created_at;
	String updated_at;
	String start_time;
	String end_time;


	/**
	 * These formatters are static and shared. asDate sets railsFormat's zone to UTC, and the zone
	 * stays set for every later use, so forRails and asRawDate work in UTC only after asDate has
	 * run once.
	 */
	public static final SimpleDateFormat railsFormat = new SimpleDateFormat(railsFormatString);
	/**
	 * The display formatters use the device's default time zone and locale.
	 */
	public static final SimpleDateFormat appointmentDateTimeFormat = new SimpleDateFormat(dateTimeFormatString);
	public static final SimpleDateFormat appointmentDateFormat = new SimpleDateFormat(dateFormatString);
	public static final SimpleDateFormat appointmentTimeFormat = new SimpleDateFormat(timeFormatString);

	public Appointment() {
	}
	
	public Appointment(String date, int business_id, int service_id, int customer_id) {
		this.date = date;
		this.service = new Service();
		this.service.id = service_id;
		this.customer_id = customer_id;
		this.business_id = business_id;
	}

	public String getTitle() {
		return service == null ? "" : service.toString();
	}

    public String getDateString() {
    	return date;
    }
	
	Date startDate;
	
	public Date getStartDate() {
	    if (startDate == null) {
	    	// Parsed once, so a later change to start_time is not reflected. A null or unparseable
	    	// start_time yields the time of this first call.
	    	startDate = asDate(start_time);
	    }
	    return startDate;
	}
	
	/**
	 * Parses a Rails timestamp (trailing 'Z' dropped) as UTC; falls back to now on failure.
	 */
	public static Date asDate(String datestr) {
	    Date date;
        try {
        	// Drops the final character, which is expected to be 'Z'. Null or empty input throws,
        	// and the catch below returns the current time.
        	datestr = datestr.substring(0, datestr.length() - 1);

            railsFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            date = railsFormat.parse(datestr);
        } catch (Exception e) {
            date = new Date();
        }

        return date;
    }

    public static Date asRawDate(String datestr) {
    	// This runs outside the try, so null or empty input throws out of the method. Only a parse
    	// failure falls back to now.
    	datestr = datestr.substring(0, datestr.length() - 1);

        Date date;
        try {
            date = railsFormat.parse(datestr);
        } catch (ParseException e) {
            date = new Date();
        }

        return date;
    }
    
    public static String forRails(Date date) {
    	// Formats as yyyy-MM-dd'T'HH:mm:ss and appends "Z", in whatever zone railsFormat currently
    	// holds.
    	return railsFormat.format(date) + "Z";
    }

    public String getDateTime() {
        final Date startDate = getStartDate();
        return appointmentDateTimeFormat.format(startDate);
    }

    public String getDate() {
        return appointmentDateFormat.format(getStartDate());
    }

    public String getTime() {
        return appointmentTimeFormat.format(getStartDate());
    }

    @Override
    public String toString() {
		return getTitle() + " " + getDateTime();
	}
	
	public CharSequence getSummary() {
		return getTime() + " " + getTitle();
	}
	
	public Customer getCustomer() {
		return customer;
	}
	
	public int getId() {
		return id;
	}
	
	public int getServiceId() {
		// Returns -1 when there is no service. asBundle stores that value, and fromBundle then
		// rebuilds a Service with id -1 rather than leaving it null.
		return service == null ? -1 : service.id;
	}

	public Bundle asBundle() {
		Bundle bundle = new Bundle();
		bundle.putInt("id", id);
		bundle.putString("date", date);
		bundle.putInt("customer_id", customer_id);
		bundle.putInt("service_id", getServiceId());
		return bundle;
	}

	public static Appointment fromBundle(Bundle bundle) {
		Appointment appointment = new Appointment();
		// Missing keys read as 0. start_time is not carried over, so getStartDate on a restored
		// appointment returns the current time.
		appointment.id = bundle.getInt("id");
		appointment.date = bundle.getString("date");
		appointment.customer_id = bundle.getInt("customer_id");
		appointment.service = new Service();
		appointment.service.id = bundle.getInt("service_id");
		return appointment;
	}

	/**
	 * Reminder times before an appointment, with display names.
	 */
	public static enum Reminder { 
		None("None"), 
		TimeOfEvent("Time of event"),
		FiveMinutes("5 minutes before"), 
		FifteenMinutes("15 minutes before"), 
		ThirtyMinutes("30 minutes before"),
		OneHour("1 hour before"), 
		TwoHour("2 hours before"), 
		OneDay("1 day before"), 
		TwoDays("2 days before");
		
		public String displayName;
		
		Reminder(String name) {
			displayName = name;
		}
		
		@Override
		public String toString() {
			return displayName;
		}
	}
	
	public static String getReminderDateString(Reminder reminderWhen, String startDateString) {
	    
	    // Parses through asDate, so unparseable input is treated as the current time before the
	    // offset is applied.
	    final Date date = asDate(startDateString);
	    
	    Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        
        switch(reminderWhen) {
        
        case None:
            // None still moves the reminder one minute earlier rather than leaving the time
            // unchanged.
            cal.add(Calendar.MINUTE, -1);
            break;
        case TimeOfEvent:
            break;
        case FiveMinutes:
            cal.add(Calendar.MINUTE, -5);
            break;
        case FifteenMinutes:
            cal.add(Calendar.MINUTE, -15);
            break;
        case ThirtyMinutes:
            cal.add(Calendar.MINUTE, -30);
            break;
        case OneHour:
            cal.add(Calendar.HOUR, -1);
            break;
        case TwoHour:
            cal.add(Calendar.HOUR, -2);
            break;
        case OneDay:
            cal.add(Calendar.DATE, -1);
            break;
        case TwoDays:
            cal.add(Calendar.DATE, -2);
            break;
        }
        
        final Date alarm = cal.getTime();
        Log.d(TAG, "alarm : " + alarm);

        // asDate has already set railsFormat to UTC, so for a start of "...T14:00:00Z" with
        // FifteenMinutes the result is "...T13:45:00Z".
        String reminderDate = forRails(alarm);
        
        return reminderDate;
	}
}
