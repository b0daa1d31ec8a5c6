/*
 * Holds an account's name, address and phone, builds a multi-line display text from them, and
 * carries them through an Android Bundle. The static join and the private append both skip null or
 * empty parts, so missing fields leave no stray separators or blank lines; Customer and
 * BusinessLocation reuse join. asBundle and fromBundle use the same seven keys, so a round trip
 * gives back the same field values.
 */
package com.zensatro.data;

import android.os.Bundle;

/**
 * Name, address and phone of an account.
 */
public class ContactInfo {
	String first_name;
	String last_name;
	String address;
	String city;
	String state;
	String zip;
	String phone;

	public String getFirstName() {
		return first_name;
	}

	public void setFirstName(String firstName) {
		first_name = firstName;
	}

	public String getLastName() {
		return last_name;
	}

	public void setLastName(String lastName) {
		last_name = lastName;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	/**
	 * The name, then the address and the phone on their own lines; empty parts are left out.
	 */
	public String getFormattedString() {
		StringBuilder builder = new StringBuilder();
		// Name and city line are each built with join first, so a person with only a last name
		// gets that line alone; with every field empty the result is an empty string.
		append(builder, join(first_name, " ", last_name));
		append(builder, address);
		// For example city "Salem", state null and zip "97301" give the line "Salem 97301".
		append(builder, join(join(city, " ", state), " ", zip));
		append(builder, phone);
		return builder.toString();
	}

	@Override
	public String toString() {
		return getFormattedString();
	}

	static String join(String a, String separator, String b) {
		// When a is empty, b alone is returned and a null b becomes empty text, so join never
		// returns null: join(null, " ", null) is empty.
		if (a == null || a.length() == 0) return b == null ? "" : b;
		// Past the first check a is non-empty, so an empty b just returns a with no separator.
		if (b == null || b.length() == 0) return a;
		return a + separator + b;
	}

	private static void append(StringBuilder builder, String line) {
		if (line == null || line.length() == 0) return;
		// The newline goes only between lines, never before the first one.
		if (builder.length() > 0) builder.append('\n');
		builder.append(line);
	}

	public Bundle asBundle() {
		Bundle bundle = new Bundle();
		bundle.putString("first_name", first_name);
		bundle.putString("last_name", last_name);
		bundle.putString("address", address);
		bundle.putString("city", city);
		bundle.putString("state", state);
		bundle.putString("zip", zip);
		bundle.putString("phone", phone);
		return bundle;
	}

	/**
	 * Keys missing from the bundle leave the matching fields null.
	 */
	public static ContactInfo fromBundle(Bundle bundle) {
		ContactInfo contact = new ContactInfo();
		contact.first_name = bundle.getString("first_name");
		contact.last_name = bundle.getString("last_name");
		contact.address = bundle.getString("address");
		contact.city = bundle.getString("city");
		contact.state = bundle.getString("state");
		contact.zip = bundle.getString("zip");
		contact.phone = bundle.getString("phone");
		return contact;
	}
}
