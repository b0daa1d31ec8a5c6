/*
 * Account response holding an account type, a user and optional contact info. It converts to and
 * from an Android Bundle so it can be passed between components. Role checks, names and display
 * strings read these fields. ALL_CUSTOMERS is a fixed account whose user id is EVERYONE.
 */
package com.zensatro.data;

import android.os.Bundle;

public class Account extends Response {
	
	public static final int EVERYONE = Integer.MIN_VALUE;
	/**
	 * The three-argument private constructor leaves account_type null here. getName returns "All
	 * Customers" from the contact first name, and the user email field holds the third argument.
	 */
	public static final Account ALL_CUSTOMERS = new Account(EVERYONE, "All Customers", "send broadcast message");

	String account_type;
	User user;
	ContactInfo contact_info;

	@Override
	public boolean isValid() {
		// Besides the base check, a valid account needs a user with an email.
		return super.isValid() && user != null && user.email != null;
	}
	
	public boolean isClient() {
		// Matching ignores case, and a null account_type throws NullPointerException. The customer
		// constructor's "Customer" type matches neither this check nor isVendor.
		return account_type.equalsIgnoreCase("client");
	}

	public boolean isVendor() {
		return account_type.equalsIgnoreCase("vendor");
	}

	public User getUser() {
		return user;
	}

	@Override
	public String toString() {		
		if (user != null) {
			if (contact_info != null) {
				return account_type + " " + user + " " + contact_info; 
			}
			return account_type + " " + user;
		}
		return account_type + " but null user...?";
	}
	
	public ContactInfo getContactInfo() {
		return contact_info;
	}
	
	public String getName() {
		if (contact_info != null && contact_info.first_name != null) {
			// For first "Ann" and last "Lee" this gives "Ann Lee". With no last name it gives
			// "Ann". With no first name it falls back to the user's email, which requires a user.
			return contact_info.first_name + (contact_info.last_name == null ? "" : " " + contact_info.last_name);
		} else {		
			return user.getEmail();
		}
	}

	public String getFormattedString() {
		return contact_info.getFormattedString();
	}

	public Bundle asBundle() {
		Bundle bundle = new Bundle();
		bundle.putString("account_type", account_type);
		
		// Needs a non-null user. contact_info is written only when present, which matches the null
		// check in fromBundle.
		bundle.putInt("user_id", user.id);
		bundle.putString("user_email", user.email);
		if (contact_info != null) {
			bundle.putBundle("contact_info", contact_info.asBundle());
		}
		return bundle;
	}
	
	public static Account fromBundle(Bundle bundle) {
		Account account = new Account();

		// A null bundle gives an Account with every field null. A missing user_id key reads as 0.
		if (bundle != null) {
			account.account_type = bundle.getString("account_type");
			account.user = new User();
			account.user.id = bundle.getInt("user_id");
			account.user.email = bundle.getString("user_email");
			Bundle contactInfoBundle = bundle.getBundle("contact_info");
			if (contactInfoBundle != null) {
				account.contact_info = ContactInfo.fromBundle(contactInfoBundle);
			}
		}

		return account;
	}

	/**
	 * Used to create customer accounts.
	 */
	public Account(String firstName, String lastName, String address, String city, String state, String zip, String phone) {
		account_type = "Customer";
		
		user = new User();
		// The email is built from the two names joined by a dot, followed by a fixed domain
		// suffix.
		user.email = firstName + "." + lastName + "@gmail.com";
		
		contact_info = new ContactInfo();
		contact_info.first_name = firstName;
		contact_info.last_name = lastName;
		contact_info.address = address;
		contact_info.city = city;
		contact_info.state = state;
		contact_info.zip = zip;
		contact_info.phone = phone;
	}

	public Account() {
	}
	
	private Account(int id, String name, String email) {
	    user = new User();
	    user.id = id;
	    user.email = email;
	    contact_info = new ContactInfo();
	    contact_info.first_name = name;
	}
}
