/*
 * Adds the login id and email to the contact fields for an appointment's customer. Its formatters
 * use ContactInfo.join, so missing name or address parts are skipped, and a missing phone becomes
 * empty text.
 */
package com.zensatro.data;

/**
 * The customer of an appointment, as the server nests it: the contact details with the id and
 * email of the customer's login.
 */
public class Customer extends ContactInfo {
	int id;
	public String email;

	public String getFormattedName() {
		return join(first_name, " ", last_name);
	}

	public String getFormattedAddress() {
		return join(address, "\n", join(join(city, " ", state), " ", zip));
	}

	public String getFormattedPhone() {
		return phone == null ? "" : phone;
	}
}
