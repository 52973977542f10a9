/*
 * Wraps the in-app billing helper behind static methods that share one helper, an mInited flag and
 * the purchaseData cache keyed by order id. initIAB builds the helper and starts its asynchronous
 * setup. doPurchase and queryInventory pass each owned purchase to onPurchaseFinish, which caches
 * it and hands its JSON and signature to the script layer. doConsume later consumes a cached
 * purchase by order id and removes it from the cache. A billing call made before setup has
 * finished only triggers initIAB and returns, so the caller must repeat it later.
 */
package com.android.inapp;

import android.widget.Toast;

import com.android.inapp.util.IabHelper;
import com.android.inapp.util.IabResult;
import com.android.inapp.util.Inventory;
import com.android.inapp.util.Purchase;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.pridetra.AppMainUI;
import com.pridetra.ext.GooglePlayGameServices;
import com.pridetra.ext.NativeHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class GooglePurchase {
	/**
	 * Request code for the purchase activity; AppMainUI.onActivityResult forwards results to
	 * mHelper, which recognises its own request code.
	 */
	public static final int RC_PAY_CODE = 20169001;

	public static IabHelper mHelper = null;
	/**
	 * Becomes true only inside the setup callback, so it stays false while setup is still running.
	 */
	private static boolean mInited = false;

	/**
	 * Purchases that have been sent for verification but not yet consumed; an entry is removed on
	 * successful consumption or on an order id mismatch.
	 */
	private static HashMap<String, Purchase> purchaseData = new HashMap<String, Purchase>();

	public static void initIAB() {

		// check Google Play Service
		int errorCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(AppMainUI.getInstance());
		if (errorCode != ConnectionResult.SUCCESS) {
			NativeHelper
					.log("GooglePlay Services is not available!!! ErrorCode="
							+ errorCode);
			return;
		}

		// Makes repeated calls a no-op once setup has completed; AppMainUI.onResume relies on this
		// after dispose has cleared mHelper.
		if (mInited && mHelper != null)
			return;

		NativeHelper.log("call initIAB");

		mHelper = new IabHelper(AppMainUI.getInstance());
		NativeHelper.log("Starting setup.");

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				NativeHelper.log("Setup finished.");
				// Set on every completion, success or failure; the result only decides which
				// message is logged.
				mInited = true;

				if (result.isSuccess()) {
					NativeHelper.log("PURCHASE_ENABLED");
				} else {
					NativeHelper.log("PURCHASE_DISABLED");
				}

				if (mHelper.subscriptionsSupported()) {
					NativeHelper.log("PURCHASE_SUB_ENABLED");
				} else {
					NativeHelper.log("PURCHASE_SUB_DISABLED");
				}
			}
		});
	}

	/**
	 * 注，必须使用“一次性”商品（可重复购买）
	 * 
	 * @param strProductId
	 */
	public static void doPurchase(String strProductId, String extra) {

		// check Google Play Service
		int errorCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(AppMainUI.getInstance());
		if (errorCode != ConnectionResult.SUCCESS) {
			NativeHelper
					.log("GooglePlay Services is not available!!! ErrorCode="
							+ errorCode);
			String errMsg = GooglePlayGameServices.getErrorMessage(errorCode);
			Toast.makeText(AppMainUI.getInstance(), errMsg, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		// Nothing is bought on this call: setup is started and the caller has to call again once
		// mInited is true.
		if (!mInited) {
			initIAB();
			NativeHelper.log("call doPurchase error. not init iap!!!");
			return;
		}

		try {
			NativeHelper.log("call doPurchase, ProductId:" + strProductId
					+ ", extra:" + extra);

			// The extra string is passed through unchanged as the last argument of
			// launchPurchaseFlow.
			mHelper.launchPurchaseFlow(AppMainUI.getInstance(), strProductId,
					RC_PAY_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
						public void onIabPurchaseFinished(IabResult result,
								Purchase purchase) {
							NativeHelper.log("Purchase finished: "
									+ result.getMessage());
							if (result.isFailure() || purchase == null) {
								int responseCode = result.getResponse();
								NativeHelper
										.log("Error purchasing: (result.isFailure() || purchase == null), code:"
												+ responseCode);
								// 7: 商品已拥有
								if (responseCode == 7) {
									Toast.makeText(
											AppMainUI.getInstance(),
											"Product item already owned, unable to buy it again.",
											Toast.LENGTH_SHORT).show();
								}
							} else {
								// The purchase is cached and sent to the script for verification,
								// but not consumed; it stays owned until doConsume runs for its
								// order id.
								onPurchaseFinish(purchase);
							}
							NativeHelper.log("End purchasing flow.");
						}
					}, extra);
		} catch (Exception e) {
			// An exception while starting the flow is only logged, so no listener runs and the
			// script layer gets no result.
			NativeHelper.log(e.getMessage());
		}
	}

	/**
	 * 查询已购买的商品, 并将其中的订单重新交由脚本层处理
	 */
	public static void queryInventory() {

		if (!mInited) {
			initIAB();
			NativeHelper.log("call queryInventory error. not init iap!!!");
			return;
		}

		NativeHelper.log("call queryInventory");

		// Only these SKUs are queried for details; getAllPurchases below returns every owned
		// purchase in the inventory.
		List<String> moreSkus = new ArrayList<String>();
		moreSkus.add("gold1");
		moreSkus.add("gold2");
		moreSkus.add("gold3");
		moreSkus.add("gold4");
		moreSkus.add("gold5");
		mHelper.queryInventoryAsync(true, moreSkus,
				new IabHelper.QueryInventoryFinishedListener() {
					public void onQueryInventoryFinished(IabResult result,
							Inventory inventory) {
						NativeHelper.log("Query inventory finished.");
						if (result.isFailure()) {
							NativeHelper.log("Failed to query inventory: "
									+ result);
						} else {
							NativeHelper.log("Success to query inventory: "
									+ result);

							List<Purchase> thePurchaseList = inventory
									.getAllPurchases();
							// Re-sends purchases still owned from earlier sessions, for example
							// ones never consumed, through the same verify path as a new purchase.
							for (Purchase purchase : thePurchaseList) {
								onPurchaseFinish(purchase);
							}
						}
						NativeHelper.log("End query inventory flow.");
					}
				});
	}

	/**
	 * 按订单号消耗已缓存的购买
	 * 
	 * @param orderId
	 */
	public static void doConsume(String orderId) {
		// A null or unknown order id does nothing, so a second call for an order already consumed
		// is ignored.
		if (orderId == null || !purchaseData.containsKey(orderId))
			return;

		NativeHelper.log("call doConsume by " + orderId);

		Purchase purchase = purchaseData.get(orderId);
		if (purchase != null && orderId.equals(purchase.getOrderId())) {
			doConsume(purchase, true);
		} else {
			// A cached entry whose purchase is null or has a different order id is dropped without
			// consuming anything.
			purchaseData.remove(orderId);
		}
	}

	/**
	 * Consumes with at most one retry: a failure with isReTry true calls again with false, and a
	 * second failure stops, leaving the purchase in purchaseData.
	 */
	public static void doConsume(final Purchase purchase,
			final boolean isReTry) {
		if (!mInited) {
			initIAB();
			NativeHelper.log("call doConsume error. not init iap!!!");
			return;
		}

		try {
			NativeHelper.log("call doConsume");

			// The listener's purchase parameter hides the outer one, so the retry and the cache
			// removal use the purchase the helper reports.
			mHelper.consumeAsync(purchase,
					new IabHelper.OnConsumeFinishedListener() {
						public void onConsumeFinished(Purchase purchase,
								IabResult result) {
							NativeHelper.log("Consumption finished. Purchase: "
									+ purchase + ", result: " + result);
							if (result.isSuccess()) {
								NativeHelper
										.log("Consumption successful. Provisioning.");

								String orderId = purchase.getOrderId();
								// clr cache
								if (purchaseData.containsKey(orderId)) {
									purchaseData.remove(orderId);
								}
							} else {
								NativeHelper.log("Error while consuming: "
										+ result);

								if (isReTry) {
									doConsume(purchase, false);
								}
							}
							NativeHelper.log("End consumption flow.");
						}
					});
		} catch (Exception e) {
			NativeHelper.log("doConsume is fail, " + e.getMessage());
		}
	}

	/**
	 * Clears both mHelper and mInited, so the next initIAB creates and sets up a new helper.
	 */
	public static void dispose() {
		NativeHelper.log("Destroying helper.");
		if (mHelper != null) {
			mHelper.dispose();
		}
		mInited = false;
		mHelper = null;
	}

	/**
	 * 缓存购买记录, 并交由 js 层校验
	 * 
	 * @param purchase
	 */
	public static void onPurchaseFinish(final Purchase purchase) {
		if (purchase == null)
			return;
		// A later purchase with the same order id replaces the earlier cache entry.
		final String orderId = purchase.getOrderId();
		if (purchaseData.containsKey(orderId)) {
			purchaseData.remove(orderId);
		}
		purchaseData.put(orderId, purchase);

		// The script call is queued to the GL thread, where the JavaScript engine runs.
		AppMainUI.getInstance().runOnGLThread(new Runnable() {
			public void run() {
				try {

					String theJson = purchase.getOriginalJson();
					// URLEncoder turns spaces into '+' and percent-encodes ! ' ( ) ~; the
					// replacements below make the result match JavaScript encodeURIComponent, for
					// example "a b!" becomes "a+b%21" and then "a%20b!".
					theJson = URLEncoder.encode(theJson, "UTF-8");
					// Only spaces produce '+' at this point, because a literal '+' in the input
					// was already encoded as %2B.
					theJson = theJson.replaceAll("\\+", "%20");
					theJson = theJson.replaceAll("\\%21", "!");
					theJson = theJson.replaceAll("\\%27", "'");
					theJson = theJson.replaceAll("\\%28", "(");
					theJson = theJson.replaceAll("\\%29", ")");
					theJson = theJson.replaceAll("\\%7E", "~");
					// The signature gets the same encoding; a base64 value such as "ab+/=" becomes
					// "ab%2B%2F%3D".
					String theSign = purchase.getSignature();
					theSign = URLEncoder.encode(theSign, "UTF-8");
					theSign = theSign.replaceAll("\\+", "%20");
					theSign = theSign.replaceAll("\\%21", "!");
					theSign = theSign.replaceAll("\\%27", "'");
					theSign = theSign.replaceAll("\\%28", "(");
					theSign = theSign.replaceAll("\\%29", ")");
					theSign = theSign.replaceAll("\\%7E", "~");
					// The encoded strings contain no double quote or backslash, so they can sit
					// inside the double-quoted arguments of the script call.
					String strFunCall = "ww3logic.pay.verifyGooglepay" + "(" + "\""
							+ theJson + "\", \"" + theSign + "\"" + ");";
					Cocos2dxJavascriptJavaBridge.evalString(strFunCall);

				} catch (Exception e) {
					 // A failure here is only logged; the purchase stays in purchaseData, and a
					 // later queryInventory sends it again.
					 NativeHelper.log(e);
				}
			}
		});
	}

}
