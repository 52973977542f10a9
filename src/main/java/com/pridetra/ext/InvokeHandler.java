/*
 * A Handler bound to the main looper, so work posted to it runs on the UI thread whichever thread
 * created it.
 */
package com.pridetra.ext;

import android.os.Handler;
import android.os.Looper;

/** The main thread's handler (AppMainUI.theMsgHandler). */
public class InvokeHandler extends Handler {
	public InvokeHandler() {
		super(Looper.getMainLooper());
	}
}
