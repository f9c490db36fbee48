/*
 * Maps a thrown error to a message for the user. A ReportableException keeps its own message,
 * network and HTTP failures (timeouts included) become CONNECT_ERROR, and anything else becomes
 * INTERNAL_ERROR.
 */
package com.quanotec.dailycomix;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpException;

public class ErrorTranslator {
	public static final String CONNECT_ERROR = "Unable to connect. Please try again later.";
	public static final String INTERNAL_ERROR = "Internal Error. This has been automatically reported to developers.";
	
	public static String translate(Throwable e) {
		String message;
		
		if (e instanceof ReportableException) {
			message = e.getMessage();
		} else if (e instanceof IOException || e instanceof HttpException) {
			message = CONNECT_ERROR;
		} else if (e instanceof SocketTimeoutException) {
			message = CONNECT_ERROR;
		} else {
			message = INTERNAL_ERROR;
		}
		
		return message;
	}

}
