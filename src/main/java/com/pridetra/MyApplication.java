/*
 * Application subclass that, at process start, installs a default handler for uncaught exceptions
 * that logs the message and a file:line trace and then exits the app through NativeHelper.
 */
package com.pridetra;

import android.app.Application;
import android.util.Log;

import com.pridetra.ext.NativeHelper;

public class MyApplication extends Application {

	/**
	 * Covers every thread that has no handler of its own; after logging it always calls
	 * NativeHelper.exitApp, whether or not the exception is null.
	 */
	public static final Thread.UncaughtExceptionHandler MyExceptionHandler = new Thread.UncaughtExceptionHandler() {
		public void uncaughtException(Thread thread, Throwable ex) {
			if (ex == null) {
				NativeHelper.log("Handler Uncaught Exception");
			} else {
				NativeHelper.log("Handler Uncaught Exception:"
						+ ex.getMessage());
				StackTraceElement[] stacks = ex.getStackTrace();
				StringBuilder sb = new StringBuilder();
				sb.append("Exception:");
				if (stacks != null && stacks.length > 0) {
					for (StackTraceElement line : stacks) {
						if (line == null)
							continue;
						// Each frame adds a line such as "\n    Foo.java:42"; method and class
						// names are not included.
						sb.append(String.format("\n    %s:%d",
								line.getFileName(), line.getLineNumber()));
					}
				}
				NativeHelper.log(sb.toString());
			}
			NativeHelper.exitApp();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			Log.d("debug", "Start Application");
			// Installed at process start so it covers all later threads; a failure to install is
			// ignored and the default handling stays.
			Thread.setDefaultUncaughtExceptionHandler(MyExceptionHandler);
		} catch (Exception e) {
		}
	}

}
