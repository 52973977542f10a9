// Stand-in for the in-app billing helper's inventory: the purchases the store holds as owned.
package com.android.inapp.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Inventory {
	private final List<Purchase> mPurchases;

	Inventory(Collection<Purchase> purchases) {
		mPurchases = new ArrayList<Purchase>(purchases);
	}

	public List<Purchase> getAllPurchases() {
		// Returns the held list itself; the library's inventory returns a new list on each call.
		return mPurchases;
	}
}
