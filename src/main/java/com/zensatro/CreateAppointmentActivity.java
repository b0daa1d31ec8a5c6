/*
 * Books an appointment from a chosen service, date and time slot, plus a reminder for clients or a
 * customer otherwise. Each service selection or date change calls fetchTimes, which requests the
 * free time strings for that service and date; setTimes loads them into the grid and clears any
 * chosen slot, disabling send. Tapping a time button stores its server string in selectedTime and
 * enables send, and send creates the appointment and finishes on success. The send button sits in
 * the action bar only between onResume and onPause.
 */
package com.zensatro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zensatro.data.Account;
import com.zensatro.data.Appointment;
import com.zensatro.data.Response;
import com.zensatro.data.Service;
import com.zensatro.widget.ActionBar;
import com.flurry.android.FlurryAgent;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class CreateAppointmentActivity extends Activity {
	private static final String TAG = "ZensaTro.CreateAppointmentActivity";
	private static final boolean DEBUG = false;

	TextView customerField;
	Spinner serviceSpinner;
	DatePicker datePicker;
	GridView gridView;
	TimeStringAdapter timeStringAdapter;
	View reminderLabel;
	Spinner reminderSpinner;
	View progressBar;
	
	ActionBar actionBar;
	Button sendButton;
	Button selectedTimeButton;
	/**
	 * The server's time string of the selected button, kept apart from the button, which the grid
	 * may rebind to another time when it scrolls.
	 */
	String selectedTime;
	
	Account customer;
	Service[] services;
	Service selectedService;
	Appointment.Reminder reminder = null;
	
	/**
	 * Short time format of the device locale, used only for button labels; the server string is
	 * kept as it came.
	 */
	final static DateFormat dateFormat = 
		DateFormat.getTimeInstance(DateFormat.SHORT);

	/**
	 * Year, 1-based month and day joined by dashes without zero padding; Calendar month 2 with day
	 * 5 gives the parts 3 and 5.
	 */
	String dateString;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedule_appointment);
		serviceSpinner = (Spinner)findViewById(R.id.service_spinner);
		datePicker = (DatePicker)findViewById(R.id.date_picker);
		reminderLabel = findViewById(R.id.reminder_label);
		reminderSpinner = (Spinner)findViewById(R.id.reminder_spinner);

		actionBar = (ActionBar)findViewById(R.id.action_bar);
		LayoutInflater inflater = (LayoutInflater)getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		sendButton = (Button)inflater.inflate(R.layout.send_button, null);
		
		// Clients book for themselves, so the customer row is hidden; otherwise the reminder is
		// hidden and a customer may arrive in the intent extras.
		if (ZensaTroClient.isClient()) {
			View customer = findViewById(R.id.customer_field);
			customer.setVisibility(View.GONE);
			View customerLabel = findViewById(R.id.customer_label);
			customerLabel.setVisibility(View.GONE);
		} else {
			customerField = (TextView)findViewById(R.id.customer_field);
			
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				customer = Account.fromBundle(bundle);
				customerField.setText(customer.getName());
			}
			
			reminderLabel.setVisibility(View.GONE);
			reminderSpinner.setVisibility(View.GONE);
		}
		
		gridView = (GridView)findViewById(R.id.time_grid);
		timeStringAdapter = new TimeStringAdapter();
		gridView.setAdapter(timeStringAdapter);
		
		progressBar = findViewById(R.id.spinner);
		
		// Starts at today so that a service selection before any date change fetches today's
		// times.
		Calendar calendar = Calendar.getInstance();
		dateString = calendar.get(Calendar.YEAR) + "-" + 
			(calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DATE);
		Log.d(TAG, "Calendar:" + dateString);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Items are added in array order, so a spinner position indexes services directly; if the
		// list is null the spinner is empty and no service is ever selected.
		services = ZensaTroClient.getServices();
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
				this, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		if (services != null ) {
			for (Service s : services) {
				adapter.add(s.toString());
			}
			this.services = services;
		}
		serviceSpinner.setAdapter(adapter);
		serviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parentView, 
						View selectedItemView, 
						int position, 
						long id) {
					if (services != null) {
						selectedService = services[position];
						fetchTimes();
					}
				}
				public void onNothingSelected(AdapterView<?> parentView) {
				}
			});

		Calendar calendar = Calendar.getInstance();
		// The change listener rebuilds dateString before fetching, so each fetch uses the newly
		// picked day.
		datePicker.init(
				calendar.get(Calendar.YEAR), 
				calendar.get(Calendar.MONTH), 
				calendar.get(Calendar.DATE), 
				new DatePicker.OnDateChangedListener() {
					public void onDateChanged(DatePicker view, 
							int year, 
							int monthOfYear, 
							int dayOfMonth) {
						dateString = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
						fetchTimes();
					}
			});
		
		ArrayAdapter<CharSequence> reminderAdapter = new ArrayAdapter<CharSequence>(
				this, android.R.layout.simple_spinner_item);
		reminderAdapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		// Built from the enum in declaration order, so a position indexes values() directly;
		// reminder stays null until a selection is made.
		for (Appointment.Reminder r : Appointment.Reminder.values()) {
			reminderAdapter.add(r.displayName);
		}
		reminderSpinner.setAdapter(reminderAdapter);
		reminderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parentView, 
						View selectedItemView, 
						int position, 
						long id) {
						Appointment.Reminder[] reminders = Appointment.Reminder.values();
						reminder = reminders[position];
				}
				public void onNothingSelected(AdapterView<?> parentView) {
				}
			});
		
		FlurryAgent.onStartSession(getApplicationContext(), "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(getApplicationContext());
	}
	
	public void fetchTimes() {
		// Needs a selected service: a date set before the spinner's first selection (the picker's
		// init in EditAppointmentActivity) fetches nothing, and the selection fetches for that date.
		// The times arrive later through setTimes.
		if (selectedService == null) return;
		int serviceId = selectedService.getId();
		ZensaTroClient.requestAvailableTimes(
				new ZensaTroClient.ResponsesConsumer() {
					public void setResponses(Object[] data) {
						// The reply is cast to String[] and handed to setTimes.
						String [] times =(String[])data;
						setTimes(times);
					}
			},
			serviceId,
			dateString);
	}
	
	protected void setTimes(String [] times) {
		// A null reply is treated as no free slots.
		if (times == null) {
			times = new String[0];
		}
		
		timeStringAdapter.times = times;
		timeStringAdapter.notifyDataSetChanged();
		// A slot chosen for the previous service or date may not exist in the new list, so the
		// selection is dropped and send stays disabled until a new tap.
		selectedTimeButton = null;
		selectedTime = null;
		sendButton.setEnabled(false);
		sendButton.setTextColor(Color.GRAY);
		
		gridView.requestLayout();
	}

    @Override
    public void onResume() {
    	actionBar.addView(sendButton);
    	super.onResume();
		FlurryAgent.logEvent("Appointment Schedule");
    }
    
    @Override
    public void onPause() {
    	actionBar.removeView(sendButton);
    	super.onPause();
    }
    
	public void pickCustomer(View v) {
		Intent i = new Intent(this, SelectAccountActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(i, 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// data is null when the picker returns without an intent.
		Bundle b = data == null ? null : data.getBundleExtra("account");
		// no "account" bundle when the picker was left without a selection
		if (b == null) {
			return;
		}
		customer = Account.fromBundle(b);
		customerField.setText(customer.getName());
	}
	
	public void send(View v) {
		// Does nothing until a time button is selected. selectedTime holds the server's time
		// string, not the formatted label.
		if (selectedTimeButton != null) {
			int serviceId = selectedService.getId();

			Response r;
			if (ZensaTroClient.isClient()) {
				r = ZensaTroClient.getClient().createAppointment(selectedTime, 
						reminder,
						serviceId);
			} else if (customer == null) {
				// the vendor books for a customer, who must be picked first
				Toast.makeText(this, "Please select a customer", Toast.LENGTH_SHORT).show();
				return;
			} else {
				// Booking for someone else also passes the picked customer's user id.
				r = ZensaTroClient.getClient().createAppointment(selectedTime, 
						reminder,
						serviceId,
						customer.getUser().getId());
			}

			// createAppointment returns its result directly; success finishes the screen, and
			// failure stays so the user can try again.
			if (r.isValid()) {
				Toast.makeText(this, "appointment made!", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(this, "unable to make appointment, please try again later", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Its times array is replaced by setTimes; all item ids are 0.
	 */
	private class TimeStringAdapter extends BaseAdapter {
		public String[] times = new String[0];

		@Override
		public int getCount() {
			return times == null ? 0 : times.length;
		}

		@Override
		public Object getItem(int position) {
			// Positions outside the array give null instead of throwing.
			return (position >= 0 && position < times.length) ? times[position] : null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			String time = times[position];
			// Parsed only to build the label.
			Date date = Appointment.asDate(time);
			if (convertView == null) {
				convertView = LayoutInflater.from(
						CreateAppointmentActivity.this).inflate(
								R.layout.time_button, null);
				// The listener is attached once, when a button is first inflated; it reads the
				// time from the tag, so it stays correct after recycling.
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// Deselects the previous button so at most one slot shows as selected.
						if (selectedTimeButton != null) {
							selectedTimeButton.setSelected(false);
						}
						selectedTimeButton = (Button)view;
						selectedTimeButton.setSelected(true);
						selectedTime = (String)view.getTag();
						sendButton.setEnabled(true);
						sendButton.setTextColor(Color.WHITE);
					}
					
				});
			}

			// Reset on every bind so that a recycled button carries its current time, and shows
			// itself selected only when that time is the selected one.
			convertView.setTag(time);
			convertView.setSelected(time.equals(selectedTime));
			((Button)convertView).setText(dateFormat.format(date));

			return convertView;
		}
	}
}
