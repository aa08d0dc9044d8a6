package com.android.vending.billing.util;

/**
 * Stand-in for the billing helper's item details: the store stand-in sells nothing, so none is
 * ever made; BillingManager reads the price.
 */
public class SkuDetails {
	private final String mPrice;

	SkuDetails(String price) {
		mPrice = price;
	}

	public String getPrice() {
		return mPrice;
	}
}
