// Stand-in for the in-app billing helper's Inventory: the details of the asked products and the
// purchases owned, by product id.
package com.obtatec.obtatec.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	private final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	void addSkuDetails(SkuDetails details) {
		skuDetails.put(details.sku, details);
	}

	void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}

	/** Null when the product was not asked for or is not in the store. */
	public SkuDetails getSkuDetails(String sku) {
		return skuDetails.get(sku);
	}

	/** Null when the product is not owned. */
	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
