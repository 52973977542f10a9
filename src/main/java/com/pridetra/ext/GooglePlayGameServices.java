/*
 * Checks whether Google Play services can be used and logs a readable verdict. When the problem is
 * one the user can fix, it shows the platform's dialog, whose resolution comes back under
 * RC_GOOGLE_PLAY_SERVICES. handleActivityResult claims only that request code: it checks
 * availability again, logs it and returns true so the caller passes the result no further. Any
 * other code returns false and is left alone.
 */
package com.pridetra.ext;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.pridetra.AppMainUI;

public class GooglePlayGameServices {
	/**
	 * Ties the dialog's resolution back to handleActivityResult, so it must differ from every
	 * other request code the activity uses; a clash would make this class claim results meant for
	 * another handler.
	 */
	public static final int RC_GOOGLE_PLAY_SERVICES = 20169002;

	/** Checks Google Play services and asks the user to resolve a recoverable error. */
	public static void initGameServices(Activity activity) {
		int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		NativeHelper.log(getErrorMessage(errorCode));
		if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
			GooglePlayServicesUtil.getErrorDialog(errorCode, activity, RC_GOOGLE_PLAY_SERVICES).show();
		}
	}

	/** Takes the result of the error dialog's resolution alone. */
	public static boolean handleActivityResult(int requestCode, int responseCode, Intent intent) {
		if (requestCode != RC_GOOGLE_PLAY_SERVICES)
			return false;
		// responseCode and intent are not read; the verdict comes only from asking for
		// availability again.
		NativeHelper.log(getErrorMessage(GooglePlayServicesUtil.isGooglePlayServicesAvailable(AppMainUI.getInstance())));
		return true;
	}

	/**
	 * Turns a ConnectionResult code into the text that is logged or shown as a toast; a code with
	 * no case, e.g. 7, gives "Google Play services is not available (error 7)."
	 */
	public static String getErrorMessage(int errorCode) {
		switch (errorCode) {
		case ConnectionResult.SUCCESS:
			return "Google Play services is available.";
		case ConnectionResult.SERVICE_MISSING:
			return "Google Play services is missing, please install it.";
		case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
			return "Google Play services is out of date, please update it.";
		case ConnectionResult.SERVICE_DISABLED:
			return "Google Play services is disabled, please enable it.";
		case ConnectionResult.SERVICE_INVALID:
			return "This copy of Google Play services is not genuine, please reinstall it.";
		default:
			return "Google Play services is not available (error " + errorCode + ").";
		}
	}
}
