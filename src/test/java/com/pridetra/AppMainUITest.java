/*
 * Robolectric tests that launch AppMainUI with the library stubs in place. Through logs, shadows
 * and static fields, they check what launch sets up (device info, billing, Facebook and the crash
 * handler), how activity results are routed, and how purchases reach the script bridge. Results
 * are read from ShadowLog tags: "NativeHelper" for helper logs, "debug" for result routing, and
 * "Cocos2dxJavascriptJavaBridge" for scripts the stub bridge logs. No test clears the stub's
 * static owned-purchase map, so a test that buys must not assume an empty store.
 */
package com.pridetra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.net.*;
import android.os.*;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import com.android.inapp.GooglePurchase;
import com.android.inapp.util.Purchase;
import com.facebook.FacebookSdk;
import com.google.android.gms.common.ConnectionResult;
import com.pridetra.ext.*;

import java.util.*;
import java.util.stream.Collectors;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AppMainUITest {
	/**
	 * Kept so that destroy can tear down whatever activity launch built; null means there is
	 * nothing to tear down.
	 */
	private ActivityController<AppMainUI> controller;

	/**
	 * setup() runs create, start, postCreate, resume and visible, so everything AppMainUI does on
	 * launch has happened when this returns.
	 */
	private AppMainUI launch() {
		controller = Robolectric.buildActivity(AppMainUI.class).setup();
		return controller.get();
	}

	@After
	public void destroy() {
		// A test that destroys its own activity sets controller to null first, so the lifecycle is
		// not ended twice.
		if (controller != null)
			controller.pause().stop().destroy();
	}

	/**
	 * Registers an enabled com.google.android.gms package so the stub availability check gives
	 * SUCCESS; without it the check gives SERVICE_MISSING and launch shows the install dialog.
	 */
	private static void installGooglePlayServices() {
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		gms.applicationInfo = new ApplicationInfo();
		gms.applicationInfo.packageName = gms.packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
	}

	private static List<String> messages(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
	}

	/**
	 * Counts the NativeHelper log lines that begin with prefix, to tell how many times a step such
	 * as a consume ran.
	 */
	private static long count(String prefix) {
		return messages("NativeHelper").stream().filter(m -> m.startsWith(prefix)).count();
	}

	/** The store's buy screen answers. */
	private static void storeAnswers(Activity activity, int resultCode, Intent data) {
		// Takes the intent the stub IabHelper started for result and delivers resultCode and data
		// back to the activity under that intent's request code, as the store's buy screen would.
		ShadowActivity shadow = shadowOf(activity);
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, resultCode, data);
	}

	private static Intent paid(String json) {
		// Only both extras together make the stub helper treat the purchase as paid; the
		// signature's +, / and = come out in the script call as %2B, %2F and %3D.
		return new Intent().putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", "a+b/c=");
	}

	@Test
	public void launchRunsPushDeviceInfoBillingAndFacebookThroughTheLifecycle() throws Exception {
		installGooglePlayServices();
		AppMainUI activity = launch();
		// The stub activity's onCreate sets a Cocos2dxGLSurfaceView as the content view, so it is
		// the first child of android.R.id.content.
		assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		JSONObject info = new JSONObject(NativeHelper.strSysInfo);
		assertEquals("com.pridetra.gp.strike3", info.getString("PackageName"));
		assertEquals("GooglePlay", info.getString("ChannelName"));
		assertSame(MyApplication.MyExceptionHandler, Thread.getDefaultUncaughtExceptionHandler());
		assertTrue(messages("NativeHelper").containsAll(Arrays.asList("gp", "PURCHASE_ENABLED", "PURCHASE_SUB_ENABLED")));
		assertTrue(FacebookSdk.isInitialized());
		// Disposing and then pausing and resuming shows that resume builds the billing helper
		// again; the destroy that follows shows destroy clears it.
		GooglePurchase.dispose();
		controller.pause().resume();
		assertNotNull(GooglePurchase.mHelper);
		controller.pause().stop().destroy();
		// Already destroyed here, so destroy must not run the lifecycle a second time.
		controller = null;
		assertNull(GooglePurchase.mHelper);
	}

	@Test
	public void deviceInfoHoldsTheDevicesValuesAndEmptyForARefusedOne() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
		phone.setDeviceId("358240051111110");
		phone.setSimOperator("46001");
		// Refused after the device id is set, so launch's getIMEI throws and records ""; granting
		// it again later proves only the permission hid the id.
		phone.setReadPhoneStatePermission(false);
		shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));
		// A connected mobile network whose extra info is the APN name, which getWifiApnName reads
		// from whichever network is active.
		NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(network).setExtraInfo("3gnet");
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
		launch();
		JSONObject info = new JSONObject(NativeHelper.strSysInfo);
		assertEquals("", info.getString("IMEI"));
		assertEquals("46001", info.getString("SimType"));
		assertEquals("player@example.com", info.getString("Mail"));
		assertEquals("3gnet", info.getString("WifiApn"));
		phone.setReadPhoneStatePermission(true);
		assertEquals("358240051111110", NativeHelper.getIMEI());
	}

	@Test
	public void crashHandlerLogsMessageAndStackThenEndsTheApp() {
		AppMainUI activity = launch();
		RuntimeException crash = new RuntimeException("boom");
		// Called directly on the test thread instead of throwing, so the handler runs without a
		// real crash; the checks on finishing and on the killed pid show it ended the app.
		MyApplication.MyExceptionHandler.uncaughtException(Thread.currentThread(), crash);
		List<String> logs = messages("NativeHelper");
		assertTrue(logs.contains("Handler Uncaught Exception:boom"));
		// The last log line must begin with the top frame of crash, which is this test file at the
		// line that built the exception, so the handler logs the stack as file:line frames.
		assertTrue(logs.get(logs.size() - 1).startsWith("Exception:\n    AppMainUITest.java:"
				+ crash.getStackTrace()[0].getLineNumber()));
		assertTrue(activity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void withoutGooglePlayServicesLaunchOffersItAndPurchaseToastsWhy() {
		// With no Google Play services package, the stub check gives SERVICE_MISSING and launch
		// shows the recoverable-error dialog; its positive button starts the market intent for
		// result.
		AppMainUI activity = launch();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs any main-looper work the click posted before the started activity is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(GooglePlayGameServices.RC_GOOGLE_PLAY_SERVICES,
				shadowOf(activity).getNextStartedActivityForResult().requestCode);
		// With services missing, no purchase starts; the toast text equals getErrorMessage for
		// SERVICE_MISSING.
		GooglePurchase.doPurchase("gold1", "");
		assertEquals(GooglePlayGameServices.getErrorMessage(ConnectionResult.SERVICE_MISSING),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void activityResultsGoToGooglePlayServicesFirstThenBillingFacebookAndSuper() {
		installGooglePlayServices();
		AppMainUI activity = launch();
		// Google Play services' own code stops at the first handler, which returns true. The
		// unclaimed code 1 visits GooglePlayGameServices, GooglePurchase and Facebook in that
		// order and finally reaches Activity.onActivityResult, as the expected "debug" lines show.
		activity.onActivityResult(GooglePlayGameServices.RC_GOOGLE_PLAY_SERVICES, Activity.RESULT_OK, null);
		activity.onActivityResult(1, Activity.RESULT_OK, null);
		List<String> handled = messages("debug").stream().filter(m -> m.contains(" with ")).collect(Collectors.toList());
		assertEquals(Arrays.asList("GooglePlayGameServices.onActivityResult:true with 20169002",
				"GooglePlayGameServices.onActivityResult:false with 1", "GooglePurchase.onActivityResult:false with 1",
				"FacebookSdkImpl.onActivityResult:false with 1", "At last, call Activity.onActivityResult with 1"), handled);
	}

	@Test
	public void purchaseRestoreAndConsumeHandOnlyPaidPurchasesToTheScripts() throws Exception {
		installGooglePlayServices();
		AppMainUI activity = launch();
		GooglePurchase.doPurchase("gold1", "extra");
		// A cancelled buy reaches no script.
		storeAnswers(activity, Activity.RESULT_CANCELED, null);
		assertTrue(messages("Cocos2dxJavascriptJavaBridge").isEmpty());

		GooglePurchase.doPurchase("gold1", "extra");
		// A paid answer sends exactly one verifyGooglepay call, carrying the purchase JSON and the
		// signature URL-encoded.
		storeAnswers(activity, Activity.RESULT_OK, paid("{\"orderId\":\"GPA.1\",\"productId\":\"gold1\"}"));
		String verify = "ww3logic.pay.verifyGooglepay(\"%7B%22orderId%22%3A%22GPA.1%22%2C%22productId%22%3A%22gold1%22%7D\", \"a%2Bb%2Fc%3D\");";
		assertEquals(Arrays.asList(verify), messages("Cocos2dxJavascriptJavaBridge"));

		// The stub store now holds gold1 as owned, so buying it again fails with response 7 and
		// the app shows this toast.
		GooglePurchase.doPurchase("gold1", "extra");
		assertEquals("Product item already owned, unable to buy it again.", ShadowToast.getTextOfLatestToast());

		// The inventory query hands each owned purchase to the scripts again, so the same verify
		// call appears a second time.
		GooglePurchase.queryInventory();
		assertEquals(Arrays.asList(verify, verify), messages("Cocos2dxJavascriptJavaBridge"));

		// The first consume succeeds; the repeat logs neither line, so it never reaches the
		// helper.
		GooglePurchase.doConsume("GPA.1");
		GooglePurchase.doConsume("GPA.1");
		assertEquals(1, count("Consumption successful"));
		assertEquals(1, count("call doConsume by GPA.1"));

		// a consume that the store refuses is tried once more
		String json = "{\"orderId\":\"GPA.2\",\"productId\":\"gold2\"}";
		GooglePurchase.doPurchase("gold2", "");
		storeAnswers(activity, Activity.RESULT_OK, paid(json));
		// Consuming through the helper directly first removes gold2 from the stub store, so every
		// consume the app then makes gets response 8 and logs an error; the count of two shows the
		// retry.
		GooglePurchase.mHelper.consumeAsync(new Purchase(json, ""), (purchase, result) -> {});
		GooglePurchase.doConsume("GPA.2");
		assertEquals(2, count("Error while consuming"));
	}
}
