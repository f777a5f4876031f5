// Stand-in for Google's in-app billing helper (IabHelper) with a small store of its own: setup
// succeeds, the inventory prices the asked products from the catalogue below and owns only the
// purchases a test added with addTestPurchase(), and a purchase flow is paid only for such a
// purchase (otherwise the user cancels). Answers are posted to the main looper.
package com.obtatec.obtatec.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private static final Map<String, String> catalogue = new HashMap<String, String>();
	static {
		catalogue.put("one_month_subscription", "$4.99");
		catalogue.put("three_months_subscription", "$11.99");
		catalogue.put("three_months_subscription_regular_price", "$14.99");
	}

	/** Purchases owned and not yet consumed, by product id. */
	private static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public IabHelper(Context context, String base64PublicKey) {
	}

	/** Test hook: the user owns (has paid) this product from now until it is consumed. */
	public static Purchase addTestPurchase(String sku, String orderId) {
		Purchase purchase = new Purchase(sku, orderId);
		synchronized (owned) {
			owned.put(sku, purchase);
		}
		return purchase;
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mainHandler.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		final Inventory inventory = new Inventory();
		if (querySkuDetails && moreSkus != null) {
			for (String sku : moreSkus) {
				if (catalogue.containsKey(sku)) {
					inventory.addSkuDetails(new SkuDetails(sku, catalogue.get(sku)));
				}
			}
		}
		synchronized (owned) {
			for (Purchase purchase : owned.values()) {
				inventory.addPurchase(purchase);
			}
		}
		mainHandler.post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener) {
		final Purchase purchase;
		synchronized (owned) {
			purchase = owned.get(sku);
		}
		mainHandler.post(new Runnable() {
			public void run() {
				if (purchase != null) {
					listener.onIabPurchaseFinished(new IabResult(RESULT_OK, "Success"), purchase);
				} else {
					listener.onIabPurchaseFinished(new IabResult(RESULT_USER_CANCELED, "User canceled."), null);
				}
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		boolean removed;
		synchronized (owned) {
			removed = owned.get(purchase.getSku()) == purchase;
			if (removed) {
				owned.remove(purchase.getSku());
			}
		}
		final IabResult result = removed ? new IabResult(RESULT_OK, "Successful consume of sku " + purchase.getSku())
				: new IabResult(RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku());
		if (listener != null) {
			mainHandler.post(new Runnable() {
				public void run() {
					listener.onConsumeFinished(purchase, result);
				}
			});
		}
	}

	/** The purchase flow never starts an activity, so no result belongs to the helper. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
