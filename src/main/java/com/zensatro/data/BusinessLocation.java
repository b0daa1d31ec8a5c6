/*
 * Holds one extra business location as the server sends it and formats it for display; the
 * address, phone and fax getters turn missing parts into empty text.
 */
package com.zensatro.data;

/**
 * An additional location of the business.
 */
public class BusinessLocation {
	int id;
	String name;
	String street;
	String city;
	String state;
	String zip;
	String phone;
	String fax;

	public String getName() {
		return name;
	}

	public String getAddress() {
		// ContactInfo.join skips empty parts: street "1 Main", city null, state "OR" and zip
		// "97205" give "1 Main\nOR 97205".
		return ContactInfo.join(street, "\n", ContactInfo.join(ContactInfo.join(city, " ", state), " ", zip));
	}

	public String getPhone() {
		return phone == null ? "" : phone;
	}

	public String getFax() {
		return fax == null ? "" : fax;
	}

	@Override
	public String toString() {
		return name + " " + street + " " + city + " " + state + " " + zip;
	}
}
