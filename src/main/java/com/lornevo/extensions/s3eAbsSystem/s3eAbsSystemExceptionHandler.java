/*
 * Reports uncaught exceptions and then passes them on. The constructor captures whatever default
 * handler is in place at that moment. uncaughtException builds a one-line message from the
 * exception and its cause, plus a stack text with one frame per line, logs both, and passes them
 * to the reporter's s3eAbsSystemSendError. It then hands the same thread and exception to the
 * captured handler.
 */
package com.lornevo.extensions.s3eAbsSystem;

import android.app.Activity;
import android.util.Log;

public class s3eAbsSystemExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "s3eAbsSystem";

    private Thread.UncaughtExceptionHandler defaultUEH = null;
	private Activity app = null;
	private s3eAbsSystem reporter = null;

	public s3eAbsSystemExceptionHandler(Activity app, s3eAbsSystem r) {
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		this.app = app;
		this.reporter = r;		
	}

	public void uncaughtException(Thread t, Throwable e) {
		Log.e(TAG, "uncaughtException");
		String message = "";
		String stack = "";
    	// For an exception X with cause Y the message reads "java::Uncought exception: X, couse:
    	// Y".
    	message += "java::Uncought exception: " + e.toString();
    	Throwable cause = e.getCause();
    	if (cause != null) {
    		message += ", couse: " + cause.toString();
    	}
    	// The cause's stack is collected when there is one, else the exception's own.
    	StackTraceElement[] arr = (cause != null ? cause : e).getStackTrace();
    	for (int i=0; i < arr.length; i++) {
    		stack += arr[i].toString() + "\n";
    	}
    	Log.e("uncaughtException", "message: " + message);
    	Log.e("uncaughtException", "stack: " + stack);
        // The report is sent before delegating, because the captured handler may end the process.
        reporter.s3eAbsSystemSendError(message, stack);
		defaultUEH.uncaughtException(t, e);
	}
	
}
