/*
 * Main game activity. onCreate stores itself in a weak static reference that other classes read
 * through getInstance, then configures the push service and collects device and app details into
 * NativeHelper.strSysInfo. After that it starts game services, billing and the Facebook SDK.
 * Lifecycle callbacks report start and stop to push and app-event logging, re-create the billing
 * helper on resume if it was disposed, and dispose it on destroy. onActivityResult offers each
 * result to game services, then billing, then Facebook, and passes it to the base activity only
 * when none of them claims it.
 */
package com.pridetra;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.android.inapp.GooglePurchase;
import com.facebook.appevents.AppEventsLogger;
import com.pridetra.ext.FacebookSdkImpl;
import com.pridetra.ext.GooglePlayGameServices;
import com.pridetra.ext.InvokeHandler;
import com.pridetra.ext.NativeHelper;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.service.XGPushService;

import java.lang.ref.WeakReference;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;
import org.json.JSONObject;

public class AppMainUI extends Cocos2dxActivity {
	public static final InvokeHandler theMsgHandler = new InvokeHandler();

	/**
	 * Weak so the static field does not keep a destroyed activity alive; getInstance returns null
	 * before onCreate, after onDestroy or once the activity is collected.
	 */
	private static WeakReference<AppMainUI> self = null;
	/**
	 * Stays at its initial value unless a non-empty push token is read in onCreate.
	 */
	public String tokenXGPush = "";
	public boolean isXGPushRegisted = false;

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		NativeHelper.log("new AppMainUI");
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Must be set before initCocos2dx and GooglePurchase.initIAB, which reach the activity
		// through getInstance.
		self = new WeakReference<AppMainUI>(this);

		// 初始化推送服务
		XGPushConfig.enableDebug(this, false);
		String thePackageName = this.getPackageName();
		// The package name chooses which access settings the push service gets; any other package
		// gets none and only logs.
		if ("com.pridetra.fb.strike3".equals(thePackageName)) {
			// facebook
			XGPushConfig.setAccessId(this, 0L);
			XGPushConfig.setAccessKey(this, "YOUR_FB_XG_ACCESS_KEY");
			NativeHelper.log("fb");
		} else if ("com.pridetra.gp.strike3".equals(thePackageName)) {
			// google play
			XGPushConfig.setAccessId(this, 0L);
			XGPushConfig.setAccessKey(this, "YOUR_GP_XG_ACCESS_KEY");
			NativeHelper.log("gp");
		} else {
			NativeHelper.log("wfk");
		}
		// API 10 及以下版本手动启动推送服务
		if (Build.VERSION.SDK_INT <= 10) {
			Context context = getApplicationContext();
			Intent service = new Intent(context, XGPushService.class);
			context.startService(service);
		}
		// The token is read before initCocos2dx so that it can be added to the system-info JSON
		// built there.
		String token = XGPushConfig.getToken(this);
		if (!TextUtils.isEmpty(token)) {
			tokenXGPush = token;
		}

		initCocos2dx();

		// 初始化 google play 服务
		GooglePlayGameServices.initGameServices(this);

		// 初始化 google 支付接口
		GooglePurchase.initIAB();

		FacebookSdkImpl.initSdk(this);

	}

	/**
	 * Builds one JSON object of device, app and locale details and stores it as a string in
	 * NativeHelper.strSysInfo; a JSONException skips the assignment and is only logged.
	 */
	private void initCocos2dx() {
		try {
			{
				// Runs first because the sysFINGERPRINT, sysMODEL and sysPRODUCT fields read just
				// below are filled by it.
				NativeHelper.checkSys();

				JSONObject json = new JSONObject();
				json.put("FINGERPRINT", NativeHelper.sysFINGERPRINT);
				json.put("MODEL", NativeHelper.sysMODEL);
				json.put("PRODUCT", NativeHelper.sysPRODUCT);
				json.put("PackageName", getPackageName());
				json.put("VersionCode", NativeHelper.getVersionCode());
				json.put("VersionName", NativeHelper.getVersionName());
				json.put("BuildSerial", Build.SERIAL);
				json.put("SDK", Build.VERSION.SDK_INT);
				json.put("IMEI", NativeHelper.getIMEI());
				json.put("AndroidId", NativeHelper.getAndroidId());
				json.put("MacAddress", NativeHelper.getMacAddress());
				json.put("DeviceName", NativeHelper.getDeviceName());
				json.put("DeviceVersion", NativeHelper.getDeviceVersion());
				json.put("Country", NativeHelper.getCountry());
				json.put("Language", NativeHelper.getLanguage());
				json.put("Mail", NativeHelper.getMailAddress());
				json.put("SimType", NativeHelper.getSimType());
				json.put("WifiApn", NativeHelper.getWifiApnName());
				json.put("ChannelName", NativeHelper.getMetaData("ChannelName"));
				json.put("SDK_INT", Build.VERSION.SDK_INT);
				// The key is omitted entirely when no push token was available.
				if (!TextUtils.isEmpty(tokenXGPush)) {
					json.put("tokenXGPush", tokenXGPush);
				}
				NativeHelper.strSysInfo = json.toString();
				NativeHelper.log(NativeHelper.strSysInfo);
			}
		} catch (JSONException e) {
			NativeHelper.log(e);
		}

	}

	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// AppMainUI should create stencil buffer
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		return glSurfaceView;
	}

	public static AppMainUI getInstance() {
		return self == null ? null : self.get();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 在Activity到达此方法后，执行的代码中，调用此函数。
		XGPushManager.onActivityStarted(this);
		AppEventsLogger.activateApp(this);
		// After onDestroy has disposed the helper, mHelper is null, so resuming builds and sets up
		// a new one.
		if(GooglePurchase.mHelper == null) {
			GooglePurchase.initIAB();
		}
	}

	protected void onPause() {
		super.onPause();
		// 在Activity到达此方法后，执行的代码中，调用此函数。
		XGPushManager.onActivityStoped(this);
		AppEventsLogger.deactivateApp(this);
	}

	@Override
	protected void onDestroy() {
		Log.d("debug", "----------------onDestroy-----------------");
		super.onDestroy();
		// Runs before self is cleared, while getInstance still returns this activity.
		GooglePurchase.dispose();
		self = null;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d("debug", "----------------onNewIntent-----------------");
		super.onNewIntent(intent);
		// Replaces the stored intent so that later getIntent calls return the newest one rather
		// than the launch intent.
		setIntent(intent);
	}

	/**
	 * Each handler sees the result only if the ones before it returned false, so a request code
	 * claimed by game services never reaches billing or Facebook.
	 */
	protected void onActivityResult(int requestCode, int responseCode,
			Intent intent) {
		Log.d("debug", "onActivityResult, request:" + requestCode
				+ ", result:" + responseCode);
		// 处理 GooglePlay 返回结果
		boolean isHandled = GooglePlayGameServices.handleActivityResult(
				requestCode, responseCode, intent);
		Log.d("debug", "GooglePlayGameServices.onActivityResult:" + isHandled
				+ " with " + requestCode);

		// 处理 Google Purchase 返回结果
		if (!isHandled) {
			// Skipped when billing was never set up or has been disposed; the result then moves on
			// to Facebook.
			if (GooglePurchase.mHelper != null) {
				isHandled = GooglePurchase.mHelper.handleActivityResult(
						requestCode, responseCode, intent);
				Log.d("debug", "GooglePurchase.onActivityResult:" + isHandled
						+ " with " + requestCode);
			}
		}

		// 处理 Facebook 返回结果
		if (!isHandled) {
			if (FacebookSdkImpl.mHelper != null) {
				isHandled = FacebookSdkImpl.mHelper.onActivityResult(
						requestCode, responseCode, intent);
				Log.d("debug", "FacebookSdkImpl.onActivityResult:" + isHandled
						+ " with " + requestCode);
			}
		}

		// The base activity sees the result only when no SDK handler claimed it.
		if (!isHandled) {
			Log.d("debug", "At last, call Activity.onActivityResult with "
					+ requestCode);
			super.onActivityResult(requestCode, responseCode, intent);
		}
	}
}
