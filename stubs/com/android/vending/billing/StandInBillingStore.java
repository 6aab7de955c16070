// Stand-in for the Play store's in-app billing service: the store can't be had here. Its caller
// gives the catalogue; it answers unpaid, so a purchase ends as the user's cancel, unless a test's
// own call has set it paid; then its purchase screen returns the item with the developer payload
// it was given, signed (SHA1withRSA) with the private key that the same call handed it, owned until
// consumed. It makes no key of its own.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class StandInBillingStore extends IInAppBillingService.Stub {

	/** The action of the intent that starts the store's purchase screen. */
	public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";

	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context context;
	/** Product details by product id. */
	private final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
	/** Owned items by purchase token. */
	private final Map<String, Item> owned = new LinkedHashMap<String, Item>();
	/** The key that signs what the user pays for; null while unpaid. */
	private PrivateKey paidWith;
	private int orders;

	public StandInBillingStore(Context context) {
		this.context = context;
	}

	/** Adds a product of a type ("inapp" or "subs") to the catalogue. */
	public synchronized StandInBillingStore addProduct(String type, String sku, String price, String description) {
		try {
			catalogue.put(sku, new JSONObject().put("productId", sku).put("type", type).put("price", price)
					.put("title", sku).put("description", description));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return this;
	}

	/**
	 * Whether the user pays on the purchase screen, and the private key that signs what is bought;
	 * only a test sets it.
	 */
	public synchronized void setPaid(boolean paid, PrivateKey signingKey) {
		this.paidWith = paid ? signingKey : null;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		boolean known = "inapp".equals(type) || "subs".equals(type);
		return apiVersion >= 3 && known ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			JSONObject product = catalogue.get(sku);
			if (product != null && type.equals(product.optString("type"))) {
				details.add(product.toString());
			}
		}
		Bundle answer = response(RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		JSONObject product = catalogue.get(sku);
		if (product == null || !type.equals(product.optString("type"))) {
			return response(RESULT_ITEM_UNAVAILABLE);
		}
		if (owns(sku)) {
			return response(RESULT_ITEM_ALREADY_OWNED);
		}
		Intent screen = new Intent(PURCHASE_ACTION).putExtra("sku", sku).putExtra("type", type)
				.putExtra("developerPayload", developerPayload);
		Bundle answer = response(RESULT_OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, ++orders, screen, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	/** What the purchase screen started from a buy intent returns to the app. */
	public synchronized Instrumentation.ActivityResult answer(Intent screen) {
		// While unpaid, no purchase screen is shown and the result is always the user's cancel.
		if (paidWith == null) {
			return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED,
					new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED));
		}
		String sku = screen.getStringExtra("sku");
		String token = UUID.randomUUID().toString();
		String data;
		try {
			data = new JSONObject().put("orderId", "stand-in." + orders).put("packageName", context.getPackageName())
					.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("developerPayload", screen.getStringExtra("developerPayload")).put("purchaseToken", token)
					.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		String signature = sign(data);
		owned.put(token, new Item(screen.getStringExtra("type"), sku, data, signature));
		return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", RESULT_OK)
				.putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature));
	}

	/**
	 * The continuation token is ignored, so every owned item of the type comes in one answer and
	 * no continuation token is returned.
	 */
	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (Item item : owned.values()) {
			if (type.equals(item.type)) {
				skus.add(item.sku);
				data.add(item.data);
				signatures.add(item.signature);
			}
		}
		Bundle answer = response(RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		Item item = owned.get(purchaseToken);
		if (item == null || !"inapp".equals(item.type)) {
			return RESULT_ITEM_NOT_OWNED;
		}
		owned.remove(purchaseToken);
		return RESULT_OK;
	}

	private boolean owns(String sku) {
		for (Item item : owned.values()) {
			if (item.sku.equals(sku)) {
				return true;
			}
		}
		return false;
	}

	private static class Item {
		final String type;
		final String sku;
		final String data;
		final String signature;

		Item(String type, String sku, String data, String signature) {
			this.type = type;
			this.sku = sku;
			this.data = data;
			this.signature = signature;
		}
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	private String sign(String data) {
		try {
			Signature signature = Signature.getInstance("SHA1withRSA");
			// Signed with the key the test passed to setPaid; the Play store signs with a key it
			// holds for the app.
			signature.initSign(paidWith);
			signature.update(data.getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
