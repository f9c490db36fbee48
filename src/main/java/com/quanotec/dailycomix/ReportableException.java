package com.quanotec.dailycomix;

/**
 * An error whose message can be shown to the user; one made from a cause takes that cause's
 * translated message.
 */
public class ReportableException extends Exception {
	public ReportableException(String message) {
		super(message);
	}

	public ReportableException(Throwable cause) {
		// The message is the cause translated, e.g. a ConnectException gives CONNECT_ERROR.
		super(ErrorTranslator.translate(cause), cause);
	}

	public ReportableException(String message, Throwable cause) {
		super(message, cause);
	}
}
