// Stand-in for the in-app billing helper's purchase: the store's purchase JSON and its signature.
package com.android.inapp.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	final String mOrderId;
	final String mSku;
	private final String mOriginalJson;
	private final String mSignature;

	public Purchase(String originalJson, String signature) throws JSONException {
		// Reads only orderId and productId; the library's purchase also parses the token, payload,
		// state and time.
		JSONObject o = new JSONObject(originalJson);
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		mOriginalJson = originalJson;
		mSignature = signature;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	public String toString() {
		return "PurchaseInfo:" + mOriginalJson;
	}
}
