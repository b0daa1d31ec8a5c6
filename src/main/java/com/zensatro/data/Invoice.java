/*
 * Represents an invoice as package fields and formats its money and date for display, using one
 * shared currency format both to format and to parse amounts. asBundle and fromBundle flatten the
 * invoice into an Android Bundle and rebuild it, with an email_only flag recording whether a
 * customer account exists. When there is no customer, the customer email stands in for the
 * customer's name and text.
 */
package com.zensatro.data;

import android.os.Bundle;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Invoice extends Response {
	/**
	 * Uses the device's default locale, so formatted and parsed amounts follow that locale's
	 * currency symbol and separators.
	 */
	private static final NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();

	int id;
	String created_at;
	String updated_at;

	float amount;
	float tip;

	/**
	 * The stored total is kept in step only by setTip and is the value asBundle saves. getTotal
	 * ignores this field and always recomputes amount plus tip.
	 */
	float total;

	String description;

	String date_of_service;
	Account customer;
	ContactInfo contactInfo;
	String customer_email;
	int customer_id;

	boolean paid = false;

	int business_id;

	@Override
	public String toString() {
		return
			customer == null ?
					getAmountString() + " for " + description + " on " + getDateOfService()
					+ " for " + customer_email
				:
				 	getAmountString() + " for " + description + " on " + getDateOfService()
					+ " for " + customer;
	}

	/**
	 * Transient, so it stays out of the serialized form; it formats dates as the full month name,
	 * the day and the year.
	 */
	transient final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMM d, yyy");

	public String getSummary() {
		// With amount 40 and paid false in a US locale, this reads $40.00 due for work on,
		// followed by the formatted date.
		return getAmountString() + " " + (paid ? "paid" : "due") + " for work on " + getDateOfService();
	}

	public float getAmount() {
		return amount;
	}

	public String getTipString() {
		// Gives plain float text rather than currency, so a tip of 2.5 gives 2.5.
		return "" + tip;
	}

	public float getTotal() {
		return amount + tip;
	}

	public String getTotalString() {
		return currencyFormat.format(getTotal());
	}

	public void setTip(float tip) {
		this.tip = tip;
		this.total = amount + tip;
	}

	public float getTip() {
		return tip;
	}

	public String getAmountString() {
		return currencyFormat.format(amount);
	}

	/**
	 * Expects text in the default locale's currency format, such as $12.50 in a US locale; plain
	 * 12.50 without the symbol throws ParseException. Unlike setTip, this leaves total unchanged.
	 */
	public void setAmount(String amount) throws ParseException {
		this.amount = currencyFormat.parse(amount).floatValue();
	}

	public String getDescription() {
		return description;
	}

	public String getDateOfService() {
		// A missing date yields a placeholder instead of reaching the date parser.
		if (date_of_service == null) {
			return "(unknown date)";
		}

		Date date = Appointment.asDate(date_of_service);
		return simpleDateFormat.format(date);
	}

	public boolean isPaid() {
		return paid;
	}

	public Account getCustomer() {
		return customer;
	}

	public String getCustomerEmail() {
		return customer_email;
	}

	public String getCustomerString() {
		return customer == null ? customer_email : customer.getFormattedString(); 
	}

	public Bundle asBundle() {
		// Uses flat string keys so that fromBundle can read each value back under the same name.
		Bundle bundle = new Bundle();
		bundle.putInt("id", id);
		bundle.putString("created_at", created_at);
		bundle.putString("updated_at", updated_at);

		bundle.putFloat("amount", amount);
		bundle.putFloat("tip", tip);

		bundle.putFloat("total", total);

		bundle.putString("description", description);
		bundle.putString("date_of_service", date_of_service);
		bundle.putBoolean("paid", paid);

		bundle.putInt("business_id", business_id);

		bundle.putString("customer_email", customer_email);

		if (customer != null) {
			// The customer's contact_info must not be null here, or the field reads throw
			// NullPointerException.
			ContactInfo contact = customer.contact_info;
			bundle.putString("first_name", contact.first_name);
			bundle.putString("last_name", contact.last_name);
			bundle.putString("address", contact.address);
			bundle.putString("city", contact.city);
			bundle.putString("state", contact.state);
			bundle.putString("zip", contact.zip);
			bundle.putString("phone", contact.phone);
			bundle.putBoolean("email_only", false);
		} else {
			bundle.putBoolean("email_only", true);
		}

		return bundle;
	}

	/**
	 * Rebuilds the customer as a new Account holding only the copied contact details; customer_id
	 * and contactInfo are not restored. getBoolean returns false for a missing key, so a bundle
	 * without email_only still gets a customer built.
	 */
	public static Invoice fromBundle(Bundle bundle) {
		Invoice invoice = new Invoice();
		invoice.id = bundle.getInt("id");
		invoice.created_at = bundle.getString("created_at");
		invoice.updated_at = bundle.getString("updated_at");
		invoice.amount = bundle.getFloat("amount");
		invoice.tip = bundle.getFloat("tip");
		invoice.total = bundle.getFloat("total");
		invoice.description = bundle.getString("description");
		invoice.date_of_service = bundle.getString("date_of_service");
		invoice.paid = bundle.getBoolean("paid");
		invoice.business_id = bundle.getInt("business_id");
		invoice.customer_email = bundle.getString("customer_email");
		boolean emailOnly = bundle.getBoolean("email_only");

		if (! emailOnly) {
			invoice.customer = new Account();
			ContactInfo contact = new ContactInfo();
			contact.first_name = bundle.getString("first_name");
			contact.last_name = bundle.getString("last_name");
			contact.address = bundle.getString("address");
			contact.city = bundle.getString("city");
			contact.state = bundle.getString("state");
			contact.zip = bundle.getString("zip");
			contact.phone = bundle.getString("phone");
			invoice.customer.contact_info = contact;
		} else {
			invoice.customer = null;
		}

		return invoice;
	}

	/**
	 * Returns the numeric id as text, so an invoice whose id was never set gives 0.
	 */
	public String getId() {
		return "" + id;
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDateOfService(String date_of_service) {
		this.date_of_service = date_of_service;
	}

	public void setCustomerId(int customer_id) {
		this.customer_id = customer_id;		
	}

	public void setCustomer(Account customer) {
		this.customer = customer;
	}

	public void setCustomerEmail(String email) {
		this.customer_email = email;
	}

	public String getCustomerName() {
		return customer == null ? customer_email : customer.getName();
	}

}
