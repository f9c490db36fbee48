/*
 * Turns a throwable and its cause chain into a form-encoded report, then decides by exception type
 * whether to show a toast, write to the Android log and post the report to REPORT_TO. getLogger
 * hands out one shared instance, created lazily. Posting goes through LoadingUtil.post, which
 * blocks the calling thread and ignores its own failure.
 */
package com.quanotec.dailycomix;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.net.URLEncoder;

public class Logger {
	private static final String REPORT_TO = "http://www.comics-service.example/errorreport.php";
	private static Logger LOGGER = null;
	
	private Logger(){
		
	}
	
	public static Logger getLogger(){
		if(LOGGER == null)
			LOGGER = new Logger();
		
		return LOGGER;
	}
	
	/**
	 * Reports without a comic name or index.
	 */
	public void logException(Throwable t, Context context){
		logException(t, context, null, null);
	}
	
	public void logException(Throwable t, Context context, String comicName, String comicIndex){
		String stacktrace = "";
		final Throwable orig = t;
		
		// For each throwable in the chain, its message line is followed by its frames indented
		// four spaces, with "Caused By:" before the next. For example, A caused by B gives "msgA\n
		// frames\nCaused By:\nmsgB\n    frames\n".
		while(t != null){
			stacktrace = stacktrace + t.getMessage() + "\n";
			StackTraceElement[] stack = t.getStackTrace();
			for(int i=0; i<stack.length; i++){
				stacktrace = stacktrace + "    " + stack[i].toString() + "\n";
			}
			t = t.getCause();
			if(t != null)
				stacktrace = stacktrace + "Caused By:\n";
		}
		
		// Appending "" turns a null message into the text "null" before it is encoded.
		String text = "message=" + URLEncoder.encode(orig.getMessage() + "") + 
					"&stacktrace=" + URLEncoder.encode(stacktrace) +
					"&version=" + Preferences.VERSION;
		
		if(comicName != null){
			text += "&comic=" + URLEncoder.encode(comicName);
		}
			
		if(comicIndex != null){
			text += "&index=" + URLEncoder.encode(comicIndex);
		}
		
		logException(orig, text, context, null, null);
	}
	
	private void logException(Throwable t, String text, Context context, String comicName, String comicIndex){
		// A ReportableException is shown to the user and is posted only when its message equals
		// NULL_FETCH; every other type is always posted.
		if(t instanceof ReportableException){
			if(context != null){
				try{
					Toast.makeText(context, "Error: " + ErrorTranslator.translate(t),
							Toast.LENGTH_LONG).show();
				}catch(Throwable t2){
					//can happen if thrown from non-gui thread
				}
			}
			if(t.getMessage().equals(LoadingUtil.NULL_FETCH)){
				//only report errors caused by the website having changed
				LoadingUtil.post(REPORT_TO, text);
			}
		}else
		if(t instanceof InternalException){
			Log.e("DailyComix", t.getMessage());
			LoadingUtil.post(REPORT_TO, text);
		}else{
			Log.e("DailyComix", "Unknown Exception Type: " + t.getClass());
			t.printStackTrace();
			LoadingUtil.post(REPORT_TO, text);
		}		
	}
	
	/**
	 * Takes message and stack text that the caller has already prepared, without a Throwable.
	 */
	public void reportError(String message, String stacktrace){
		String text = "message=" + URLEncoder.encode(message) + 
			"&stacktrace=" + URLEncoder.encode(stacktrace) +
			"&version=" + URLEncoder.encode(Preferences.VERSION);
		LoadingUtil.post(REPORT_TO, text);
	}
}
