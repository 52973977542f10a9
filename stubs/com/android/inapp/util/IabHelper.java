// Stand-in for the in-app billing helper and the store behind it, which is not rebuilt: nothing here makes a purchase
// paid. A purchase is paid only when the buy screen's result carries INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE.
package com.android.inapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class IabHelper {
	/** Owned purchases by product id; the store keeps them beyond one helper. */
	private static final Map<String, Purchase> sOwned = new LinkedHashMap<String, Purchase>();

	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context context) {
	}

	/**
	 * Reports success at once, unlike the library's helper, which first binds the billing service
	 * and reports when that finishes.
	 */
	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
	}

	public boolean subscriptionsSupported() {
		return true;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
			String extraData) {
		if (sOwned.containsKey(sku)) {
			listener.onIabPurchaseFinished(new IabResult(7, "Item already owned"), null);
			return;
		}
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		act.startActivityForResult(new Intent("com.android.vending.billing.PURCHASE").putExtra("ITEM_ID", sku)
				.putExtra("DEVELOPER_PAYLOAD", extraData), requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		String json = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
		// The signature is not verified here, unlike the library's helper, which checks it against
		// the app's public key.
		if (resultCode == Activity.RESULT_OK && json != null && signature != null) {
			try {
				Purchase purchase = new Purchase(json, signature);
				sOwned.put(purchase.mSku, purchase);
				listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
				return true;
			} catch (JSONException e) {
				// reported as an error below
			}
		}
		boolean cancelled = resultCode == Activity.RESULT_CANCELED;
		listener.onIabPurchaseFinished(new IabResult(cancelled ? 1 : 6, cancelled ? "User cancelled." : "Error"), null);
		return true;
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			QueryInventoryFinishedListener listener) {
		// Answers synchronously, as consumeAsync also does; the library's helper works on a
		// background thread and posts the result back.
		listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), new Inventory(sOwned.values()));
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		boolean owned = sOwned.remove(purchase.mSku) != null;
		listener.onConsumeFinished(purchase, owned ? new IabResult(0, "Consumed " + purchase.mSku)
				: new IabResult(8, "Item not owned: " + purchase.mSku));
	}

	public void dispose() {
		mPurchaseListener = null;
	}
}
