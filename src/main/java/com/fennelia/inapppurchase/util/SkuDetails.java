package com.fennelia.inapppurchase.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store lists them.
 */
public class SkuDetails {
	private final String mJson;
	private final String mSku;
	private final String mPrice;
	private final String mDescription;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		mJson = jsonSkuDetails;
		// Malformed JSON throws JSONException, which ends the inventory query with
		// IABHELPER_BAD_RESPONSE.
		JSONObject o = new JSONObject(jsonSkuDetails);
		// Missing fields become empty strings, not null.
		mSku = o.optString("productId");
		mPrice = o.optString("price");
		mDescription = o.optString("description");
	}

	public String getSku() {
		return mSku;
	}

	/** The price formatted by the store, with its currency. */
	public String getPrice() {
		return mPrice;
	}

	public String getDescription() {
		return mDescription;
	}

	@Override
	public String toString() {
		return "SkuDetails:" + mJson;
	}
}
