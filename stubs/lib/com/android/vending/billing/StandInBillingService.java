package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

/*
 * Plain stand-in for the store's billing service, not the real store; written from the app's
 * calls. It answers unpaid: billing supported, nothing owned, a buy does not go through.
 * Only a test's own call (addOwned, setSelling) gives it owned items or lets a buy go through.
 */
public class StandInBillingService extends IInAppBillingService.Stub {
	static final int RESULT_OK = 0;
	static final int RESULT_USER_CANCELED = 1;

	private final ArrayList<String> owned = new ArrayList<String>();
	private boolean selling = false;

	// for tests: the store reports this item owned
	public void addOwned(String sku) {
		owned.add(sku);
	}

	// for tests: a buy goes through (the item becomes owned)
	public void setSelling(boolean selling) {
		this.selling = selling;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return RESULT_OK;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle b = new Bundle();
		if (selling) {
			owned.add(sku);
			b.putInt("RESPONSE_CODE", RESULT_OK);
		} else {
			b.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
		}
		return b;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", RESULT_OK);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned));
		return b;
	}
}
