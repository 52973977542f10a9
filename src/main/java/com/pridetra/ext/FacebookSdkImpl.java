/*
 * Initialises the Facebook SDK and keeps one static CallbackManager. mHelper stays null until
 * initSdk runs, and each later call replaces it with a new manager.
 */
package com.pridetra.ext;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;

public class FacebookSdkImpl {
	/** Takes the activity results that Facebook's screens send back (AppMainUI.onActivityResult). */
	public static CallbackManager mHelper = null;

	public static void initSdk(Activity activity) {
		FacebookSdk.sdkInitialize(activity.getApplicationContext());
		mHelper = CallbackManager.Factory.create();
		NativeHelper.log("Facebook SDK " + FacebookSdk.getSdkVersion() + " initialised");
	}
}
