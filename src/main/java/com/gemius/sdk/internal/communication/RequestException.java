/*
 * A checked exception for a failed request, with a message and an optional cause.
 */
package com.gemius.sdk.internal.communication;

public class RequestException extends Exception {

	private static final long serialVersionUID = 1L;

	public RequestException(String message) {
		super(message);
	}

	public RequestException(String message, Throwable cause) {
		super(message, cause);
	}
}
