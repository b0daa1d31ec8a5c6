/*
 * Base for server results: isValid is true for any 2xx status, and subclasses replace it with a
 * check of their own payload. getError never returns null.
 */
package com.zensatro.data;

/**
 * Result of a call to the server: the HTTP status and, on failure, the error text that the
 * server sent. The data classes that the server returns extend it.
 */
public class Response {
	public int statusCode;
	public String error;

	public Response() {
	}

	public Response(int statusCode) {
		this.statusCode = statusCode;
	}

	public boolean isValid() {
		// Covers 200 through 299; a response built with the no-argument constructor has status 0
		// and is therefore invalid.
		return statusCode >= 200 && statusCode < 300;
	}

	public String getError() {
		return error == null ? "" : error;
	}
}
