// Stand-in for the in-app billing helper's SkuDetails: a product id and its display price.
package com.obtatec.obtatec.util;

public class SkuDetails {
	final String sku;
	private final String price;

	SkuDetails(String sku, String price) {
		this.sku = sku;
		this.price = price;
	}

	public String getPrice() {
		return price;
	}
}
