/*
 * Holds an account's login id and email as the server returns them; its text form is the email
 * alone.
 */
package com.zensatro.data;

/**
 * The login of an account.
 */
public class User {
	int id;
	String email;

	public int getId() {
		return id;
	}

	public String getEmail() {
		return email;
	}

	@Override
	public String toString() {
		return email;
	}
}
