/*
 * A checked exception that carries a message and, optionally, its cause.
 */
package com.teamsystem.spid.cefexception;

public class BrowserException extends Exception {

	public BrowserException(String message) {
		super(message);
	}

	public BrowserException(String message, Throwable cause) {
		super(message, cause);
	}
}
