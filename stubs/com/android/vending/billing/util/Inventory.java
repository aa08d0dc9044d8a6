package com.android.vending.billing.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the billing helper's inventory: the store stand-in sells nothing and nothing is
 * owned.
 */
public class Inventory {
	public SkuDetails getSkuDetails(String sku) {
		return null;
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>();
	}
}
