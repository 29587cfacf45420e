/*
 * Unchecked exception for AdminConsole errors, carrying a message and optionally the underlying
 * cause.
 */
package com.melnenix.util.aconsole;

public class AdminConsoleException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AdminConsoleException(String msg, Throwable t) {
		super(msg, t);
	}
	
	public AdminConsoleException(String msg) {
		super(msg);
	}

}
