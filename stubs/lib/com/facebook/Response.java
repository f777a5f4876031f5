// Stand-in for the Facebook SDK's Response: carries the request's error message, null on success.
package com.facebook;

public class Response {
	private final String error;

	Response(String error) {
		this.error = error;
	}

	public String getError() {
		return error;
	}
}
