// Stand-in for the in-app billing helper's Purchase: an owned product with its order id. The
// original JSON is built from those fields; the stand-in store signs nothing, so the signature
// is empty.
package com.obtatec.obtatec.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final String sku;
	private final String orderId;
	private final String packageName = "com.obtatec.obtatec";
	private final long purchaseTime = System.currentTimeMillis();

	Purchase(String sku, String orderId) {
		this.sku = sku;
		this.orderId = orderId;
	}

	public String getSku() {
		return sku;
	}

	public String getOrderId() {
		return orderId;
	}

	/** The subscription package bought (its product id): sent as package_id, which the backend sends back. */
	public String getPackageId() {
		return sku;
	}

	public String getOriginalJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("orderId", orderId);
			json.put("packageName", packageName);
			json.put("productId", sku);
			json.put("purchaseTime", purchaseTime);
			json.put("purchaseState", 0);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return json.toString();
	}

	public String getSignature() {
		return "";
	}

	@Override
	public String toString() {
		return "Purchase: " + getOriginalJson();
	}
}
