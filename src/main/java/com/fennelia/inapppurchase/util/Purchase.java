/*
 * Immutable record of one purchase, built by IabHelper after the signature check. The raw JSON and
 * signature are kept as given, and the order id, product id, payload and token are read once in
 * the constructor, which throws JSONException when the text is not a JSON object.
 */
package com.fennelia.inapppurchase.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item bought in the store, read from the purchase data the store signed.
 */
public class Purchase {
	private final String mItemType;
	private final String mOriginalJson;
	private final String mSignature;
	private final String mOrderId;
	private final String mSku;
	private final String mDeveloperPayload;
	private final String mToken;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		// Without a fallback, a missing orderId or productId becomes an empty string.
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		// With the null fallback, a missing payload stays null.
		mDeveloperPayload = o.optString("developerPayload", null);
		// Read from "token", else from "purchaseToken", else an empty string.
		mToken = o.optString("token", o.optString("purchaseToken"));
	}

	public String getItemType() {
		return mItemType;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	@Override
	public String toString() {
		return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
	}
}
