/*
 * Collects device and app facts for the game, reading them through the running AppMainUI's
 * application context. Getters that can fail or lack a permission go through safe, which turns
 * both an exception and a null result into an empty string; getVersionCode gives 0 instead.
 * checkSys copies the Build fingerprint, model and product into the static sys fields.
 */
package com.pridetra.ext;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pridetra.AppMainUI;

import java.util.Locale;

/** Device facts and helpers for the game; a value the device refuses or lacks is an empty string. */
public class NativeHelper {
	private static final String TAG = "NativeHelper";

	public static String strSysInfo = "";
	public static String sysFINGERPRINT = "";
	public static String sysMODEL = "";
	public static String sysPRODUCT = "";

	/**
	 * A value source that may throw, so that safe can also catch checked exceptions, such as
	 * NameNotFoundException, from a lambda.
	 */
	private interface Value {
		String get() throws Exception;
	}

	/**
	 * Example: getIMEI without the phone-state permission throws SecurityException and gives ""; a
	 * null from getDeviceId also gives "".
	 */
	private static String safe(Value value) {
		try {
			String s = value.get();
			return s == null ? "" : s;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Throws if AppMainUI has no instance; every caller runs inside safe or a catch, so that case
	 * ends as "" or 0 rather than escaping.
	 */
	private static Context context() {
		return AppMainUI.getInstance().getApplicationContext();
	}

	private static Object service(String name) {
		return context().getSystemService(name);
	}

	private static PackageInfo packageInfo() throws PackageManager.NameNotFoundException {
		return context().getPackageManager().getPackageInfo(context().getPackageName(), 0);
	}

	public static void log(String msg) {
		Log.d(TAG, msg);
	}

	public static void log(Throwable e) {
		Log.e(TAG, String.valueOf(e), e);
	}

	/**
	 * finish alone only schedules the activity to close; killProcess then ends the process at
	 * once, so nothing after this call should be relied on.
	 */
	public static void exitApp() {
		AppMainUI app = AppMainUI.getInstance();
		if (app != null)
			app.finish();
		Process.killProcess(Process.myPid());
	}

	public static void checkSys() {
		sysFINGERPRINT = Build.FINGERPRINT;
		sysMODEL = Build.MODEL;
		sysPRODUCT = Build.PRODUCT;
	}

	/**
	 * Any failure gives 0, including a missing AppMainUI instance.
	 */
	public static int getVersionCode() {
		try {
			return packageInfo().versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	public static String getVersionName() {
		return safe(() -> packageInfo().versionName);
	}

	public static String getIMEI() {
		return safe(() -> ((TelephonyManager) service(Context.TELEPHONY_SERVICE)).getDeviceId());
	}

	public static String getAndroidId() {
		return safe(() -> Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID));
	}

	public static String getMacAddress() {
		return safe(() -> ((WifiManager) service(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress());
	}

	public static String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static String getDeviceVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * The default locale's region code, which is empty for a locale that has only a language.
	 */
	public static String getCountry() {
		return Locale.getDefault().getCountry();
	}

	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public static String getMailAddress() {
		return safe(() -> {
			Account[] accounts = AccountManager.get(context()).getAccountsByType("com.google");
			return accounts.length > 0 ? accounts[0].name : "";
		});
	}

	public static String getSimType() {
		return safe(() -> ((TelephonyManager) service(Context.TELEPHONY_SERVICE)).getSimOperator());
	}

	/**
	 * Reads the extra info of whatever network is active, e.g. "3gnet" for the mobile network in
	 * the test. getActiveNetworkInfo is null with no connection, and the exception from calling
	 * getExtraInfo on it ends as "" through safe.
	 */
	public static String getWifiApnName() {
		return safe(() -> ((ConnectivityManager) service(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo()
				.getExtraInfo());
	}

	/**
	 * metaData is null when the manifest declares no meta-data, and getString gives null for a key
	 * that is missing; both end as "" through safe.
	 */
	public static String getMetaData(String key) {
		return safe(() -> context().getPackageManager()
				.getApplicationInfo(context().getPackageName(), PackageManager.GET_META_DATA).metaData.getString(key));
	}
}
