/*
 * Unchecked exception for messages that a handler cannot process. Every constructor writes a
 * marker line to standard output and prints the stack trace at creation, so each instance is
 * logged even if it is caught later.
 */
package com.dorvolio.live.client.impl.handlers;

public class HandlerException extends RuntimeException {
	public HandlerException() {
		System.out.println("LCCLOG HandlerException Exception");
		printStackTrace();
	}

	public HandlerException(String message) {
		super(message);
		System.out.println("LCCLOG HandlerException Exception");
		printStackTrace();
	}

	public HandlerException(String message, Throwable cause) {
		super(message, cause);
		System.out.println("LCCLOG HandlerException Exception");
		printStackTrace();
	}

	public HandlerException(Throwable cause) {
		super(cause);
		System.out.println("LCCLOG HandlerException Exception");
		printStackTrace();
	}
}
