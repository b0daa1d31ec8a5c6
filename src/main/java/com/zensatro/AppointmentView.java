/*
 * Shows one appointment in a vertical layout that is inflated once, when the view is built.
 * setAppointment can be called again for another appointment, because it rewrites both texts and
 * resets the visibility of all four customer rows on every call.
 */
package com.zensatro;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensatro.data.Appointment;
import com.zensatro.data.Customer;

/**
 * The detail page of one appointment: its title, date and time, and for the vendor the customer.
 */
public class AppointmentView extends LinearLayout {

	public AppointmentView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.appointment_view, this, true);
	}

	public void setAppointment(Appointment appointment) {
		((TextView) findViewById(R.id.appointmentTitle)).setText(appointment.getTitle());
		((TextView) findViewById(R.id.appointmentDate)).setText(appointment.getDateTime());

		Customer customer = appointment.getCustomer();
		// The customer rows appear only when the signed-in user is the vendor and the appointment
		// has a customer. For a client, or for a vendor's appointment with no customer, all four
		// rows are hidden.
		boolean showCustomer = ZensaTroClient.isVendor() && customer != null;
		// Visibility is set on every call, to VISIBLE as well as GONE, so a reused view never
		// keeps rows from an earlier appointment.
		findViewById(R.id.customerName).setVisibility(showCustomer ? VISIBLE : GONE);
		findViewById(R.id.customerAddress).setVisibility(showCustomer ? VISIBLE : GONE);
		findViewById(R.id.customerPhone).setVisibility(showCustomer ? VISIBLE : GONE);
		findViewById(R.id.customerEmail).setVisibility(showCustomer ? VISIBLE : GONE);
		if (showCustomer) {
			((TextView) findViewById(R.id.customerName)).setText(customer.getFormattedName());
			((TextView) findViewById(R.id.customerAddress)).setText(customer.getFormattedAddress());
			((TextView) findViewById(R.id.customerPhone)).setText(customer.getFormattedPhone());
			((TextView) findViewById(R.id.customerEmail)).setText(customer.email);
		}
	}
}
