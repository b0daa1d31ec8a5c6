/*
 * Reuses the create-appointment screen to reschedule an existing appointment. onCreate reads the
 * appointment's ids and date from the "appointment" intent bundle, then hides the customer fields.
 * onStart points the inherited date picker at the stored date, and send() submits the chosen time
 * synchronously and finishes on success.
 */
package com.zensatro;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.zensatro.data.Response;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EditAppointmentActivity extends CreateAppointmentActivity {

	private static final boolean DEBUG = false;
	private static final String TAG = "ZensaTro.EditAppointmentActivity";

	int appointmentId;
	int serviceId;
	String date;
	
	int customerId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		Bundle appointment = getIntent().getBundleExtra("appointment");
		// Without the bundle the ids stay 0 and date stays null.
		if (appointment != null) {
			appointmentId = appointment.getInt("id");
			serviceId = appointment.getInt("service_id");
			date = appointment.getString("date");
			customerId = appointment.getInt("customer_id");
		}
				
		View customerField = findViewById(R.id.customer_field);
		customerField.setVisibility(View.GONE);
		
		findViewById(R.id.customer_label).setVisibility(View.GONE);
				
		TextView schedule_label = (TextView) findViewById(R.id.schedule_label);
		schedule_label.setText("Reschedule this Appointment");

		sendButton.setText("OK");
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		String dateFormatString = "yyyy-MM-dd";
		SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatString);
		Date startDate;
		try {
			// Expects "yyyy-MM-dd"; if parsing fails the picker falls back to today.
			startDate = dateFormat.parse(date);
		} catch (ParseException e) {
			Log.e(TAG, "unable to parse date : " + date);
			startDate = new Date();
		}

		// Date's year counts from 1900 and its month is zero-based, which is the month form the
		// picker expects.
		int year = startDate.getYear() + 1900;
		int month = startDate.getMonth();
		int day = startDate.getDate();
		Log.d(TAG, year + "-" + month + "-" + day);
		datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year, int month,
					int day) {
				// The month goes back to one-based without padding, e.g. index 2 and day 5 end in
				// "-3-5"; fetchTimes then reloads times for that day.
				dateString = "" + year + "-" + (month+1) + "-" + day;
				fetchTimes();
			}
		});
	}
	
	@Override
	public void send(View view) {
		if (selectedTimeButton != null) {
			Response resp;
			// Client users send no customer id; other users also send customerId.
			if (ZensaTroClient.isClient())
				resp = ZensaTroClient.getClient().editAppointment(appointmentId, selectedTime, serviceId);
			else
				resp = ZensaTroClient.getClient().editAppointment(appointmentId, selectedTime, serviceId, customerId);

			// The call is synchronous, and its result decides whether the screen closes.
			if (resp.isValid()) {
				Toast.makeText(this, "appointment changed!", Toast.LENGTH_SHORT).show();
				finish();
			} else
				Toast.makeText(this, "unable to change appointment, please try again later", Toast.LENGTH_LONG).show();
		}
	}

}
