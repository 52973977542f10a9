// Stand-in for the XG push SDK's activity reports: no push server here to report to.
package com.tencent.android.tpush;

import android.app.Activity;
import android.util.Log;

public class XGPushManager {
	public static void onActivityStarted(Activity activity) {
		Log.d("XGPushManager", "started " + activity.getLocalClassName());
	}

	public static void onActivityStoped(Activity activity) {
		Log.d("XGPushManager", "stopped " + activity.getLocalClassName());
	}
}
