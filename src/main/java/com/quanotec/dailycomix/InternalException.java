package com.quanotec.dailycomix;

/**
 * An internal error, logged and reported to the developers rather than shown.
 */
public class InternalException extends Exception {
	/**
	 * Keeps only the cause; logging one always adds a report to the service.
	 */
	public InternalException(Throwable cause) {
		super(cause);
	}
}
