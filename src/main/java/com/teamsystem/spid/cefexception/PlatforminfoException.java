/*
 * A second checked exception that holds only a message and an optional cause.
 */
package com.teamsystem.spid.cefexception;

public class PlatforminfoException extends Exception {

	public PlatforminfoException(String message) {
		super(message);
	}

	public PlatforminfoException(String message, Throwable cause) {
		super(message, cause);
	}
}
