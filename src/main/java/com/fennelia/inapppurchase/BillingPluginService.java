/*
 * Wraps an IabHelper to list, buy and consume in-app products, and, when running on Unity, reports
 * results to the Unity object "Fennelia" as JSON. Construction starts the helper's asynchronous
 * setup, and on success an owned-items query fills purchases with in-app purchases.
 * setNoConsumableProducts names the products to keep. Every other owned or newly bought in-app
 * purchase goes into consumePendings, which is consumed one item at a time from its head; each
 * consume callback reports, dequeues and starts the next. Non-consumable purchases are reported
 * straight from the purchase callback. The helper is static, so a new instance replaces the helper
 * used by earlier ones.
 */
package com.fennelia.inapppurchase;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.fennelia.common.AppHelper;
import com.fennelia.common.Json;
import com.fennelia.inapppurchase.util.IabHelper;
import com.fennelia.inapppurchase.util.IabResult;
import com.fennelia.inapppurchase.util.Inventory;
import com.fennelia.inapppurchase.util.Purchase;
import com.fennelia.inapppurchase.util.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingPluginService {

	// Debug tag, for logging
	private static final String TAG = BillingPluginService.class.getName();
	private String base64EncodedPublicKey;
	private Activity currentActivity;
	/**
	 * Owned in-app purchases, from the startup inventory query plus successful purchases; the
	 * consume callback removes the first entry with a matching SKU.
	 */
	private ArrayList<Purchase> purchases = new ArrayList<Purchase>();
	/**
	 * Queue of purchases to consume; index 0 is the one whose consumeAsync call is outstanding,
	 * and the consume callback removes it before starting the next.
	 */
	private ArrayList<Purchase> consumePendings = new ArrayList<Purchase>();
	/**
	 * Empty until setNoConsumableProducts runs, so until then every in-app purchase counts as
	 * consumable.
	 */
	private String[] noConsumables =  {};
	private final SecureRandom random = new SecureRandom();
	/**
	 * Payload of the most recent purchaseProduct call; a later purchase overwrites it, and
	 * verifyDeveloperPayload accepts only a purchase carrying this exact string.
	 */
	private String expectedPayload;
	// The helper object
	private static IabHelper mHelper;

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

	public final static int IABHELPER_INVALID_DEVELOPER_PAYLOAD = -1011;

	public BillingPluginService(String pKey, Activity activity) {
		// Create the helper, passing it our context and the public key to verify signatures with
		setPublicKey(pKey);
		setActivity(activity);
		Log.d(TAG, "Creating IAB helper.");
		// Assigned to a static field, so creating another service replaces the helper that earlier
		// instances and their pending callbacks use.
		mHelper = new IabHelper(activity.getApplicationContext(), base64EncodedPublicKey);

		// enable debug logging
		mHelper.enableDebugLogging(true);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Log.d(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					Log.e(TAG, "Problem setting up in-app billing: " + result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null) return;

				// IAB is fully set up. Now, let's get an inventory of stuff we own.
				Log.d(TAG, "Setup successful. Querying inventory.");
				// Uses mGotInventoryListener, which only fills purchases and sends nothing to
				// Unity.
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
	}

	public void setPublicKey(String pKey) {
		base64EncodedPublicKey = pKey;
	}

	public void setActivity(Activity activity) {
		currentActivity = activity;
	}

	public Activity getActivity() {
		return currentActivity;
	}

	/**
	 * Delegates to the helper, so the constructor must have run first; BillingPlugin checks that
	 * its service exists before calling this.
	 */
	public boolean isOperationInProgress() {
		return mHelper.isAsyncInProgress();
	}
	
	public void requestProducts(String[] productIdentifiers) {
		// Queries details for the given ids; results arrive in mGotRequestListener.
		mHelper.queryInventoryAsync(true, Arrays.asList(productIdentifiers), mGotRequestListener);
	}

	public void purchaseProduct(String productId) {
		// 130 random bits written in base 32, at most 26 characters (130 / 5), used as the
		// developer payload that the purchase callback checks.
		String payload = new BigInteger(130, random).toString(32);
		expectedPayload = payload;
		// RC_REQUEST is the request code the helper matches in handleActivityResult; the outcome
		// arrives in mPurchaseFinishedListener.
		mHelper.launchPurchaseFlow(currentActivity, productId, RC_REQUEST, mPurchaseFinishedListener, payload);
	}

	public void setNoConsumableProducts(String[] productIdentifiers) {
		noConsumables = productIdentifiers;
		// Each owned purchase whose SKU is not in the new list is queued; for example, owned
		// [coins, noads] with the list [noads] queues only coins.
		for (Purchase p : purchases) {
			if (!Arrays.asList(noConsumables).contains(p.getSku())) {
				consumePendings.add(p);
			}
		}
		if (!consumePendings.isEmpty()) {
			// Starts only the head of the queue; mConsumeFinishedListener chains through the rest.
			consumeFirtsPendinds();
		}
		
		String jsonData = Json.toJson(productIdentifiers).toString();

		Log.d(TAG, "Products no consumables setted: "+ jsonData);
		if (AppHelper.isRunningOnUnity()) {
			UnityPlayer.UnitySendMessage("Fennelia", "ProductsNoConsumablesSetted", jsonData);
		}
	}
	
	private void consumeFirtsPendinds() {
		// Sends only index 0, which stays in the queue until its callback removes it.
		if (!consumePendings.isEmpty()) {
			Purchase purchase = consumePendings.get(0);
			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		}
	}
	
	/**
	 * If you start an activity (such as a request for purchase authorization) by using
	 * startActivityForResult and a bound Service, you should use this function or
	 * onActivityResult to listen for the result of that activity.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "handleActivityResult("+requestCode+","+resultCode+","+data);
		// Returns false when no helper has been created, leaving the result unhandled.
		if (mHelper == null) return false;

		// Pass on the activity result to the helper for handling
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) return;

			// Is it a failure?
			if (result.isFailure()) {
				Log.e(TAG, "Failed to query inventory: " + result);
				return;
			}

			Log.d(TAG, "Query inventory was successful.");
            
			//We fill de purchases list with the products purchased
			List<String> skus = inventory.getAllOwnedSkus();
			// Only in-app items are kept and other item types are skipped; a failed query above
			// adds nothing, so setNoConsumableProducts can then queue only purchases made since.
			for(String sku : skus){
				Purchase purchase = inventory.getPurchase(sku);
				Log.d(TAG, purchase.toString());
				
				if (purchase.getItemType().equals(IabHelper.ITEM_TYPE_INAPP)) {
					purchases.add(purchase);
				}
			}
		}
	};

	// Listener that's called when we finish querying the details of the requested products
	IabHelper.QueryInventoryFinishedListener mGotRequestListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) return;

			// Is it a failure?
			if (result.isFailure()) {
				Log.e(TAG, "Failed to query inventory: " + result);
				return;
			}

			Log.d(TAG, "Query inventory was successful.");
			List<Map<String, Object>> products = new ArrayList<Map<String, Object>>();

			// Each SKU with details becomes a map of identifier, description and priceLocale (the
			// price string); a failed query above returns early, so Unity gets no
			// ProductsRequested message at all.
			List<String> skus = inventory.getAllDetailsSkus();
			for(String sku : skus){
				SkuDetails skuDetails = inventory.getSkuDetails(sku);

				Log.d(TAG, skuDetails.toString());
				Map<String, Object> product = new HashMap<String, Object>();
				product.put("identifier", skuDetails.getSku());
				product.put("description", skuDetails.getDescription());
				product.put("priceLocale", skuDetails.getPrice());
				products.add(product);
			}

			Map<String, Object> requestedProducts = new HashMap<String, Object>();
			// success is always true and message empty here, since failures return earlier.
			requestedProducts.put("success", true);
			requestedProducts.put("message", "");
			requestedProducts.put("products", products);

			String jsonData = Json.toJson(requestedProducts).toString();

			Log.d(TAG, "Requested products: "+ jsonData);
			if (AppHelper.isRunningOnUnity()) {
				UnityPlayer.UnitySendMessage("Fennelia", "ProductsRequested", jsonData);
			}
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			Map<String, Object> purchasedProduct = new HashMap<String, Object>();
			// success is taken from the result first; the branches below add status, message and
			// identifier.
			purchasedProduct.put("success", result.isSuccess());

			// if we were disposed of in the meantime, quit.
			if (mHelper == null) return;

			if (result.isFailure()) {
				Log.e(TAG, "Error purchasing: " + result);
				// A user cancel is reported as status cancel, every other failure as error.
				if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED){
					purchasedProduct.put("status", "cancel");
				} else {
					purchasedProduct.put("status", "error");
				}
				purchasedProduct.put("message", result.getMessage());
				// The identifier is read from the helper's productId field and left out when that
				// is null.
				if(mHelper.productId != null) purchasedProduct.put("identifier", mHelper.productId);

				String jsonData = Json.toJson(purchasedProduct).toString();

				Log.d(TAG, "Purchased product: "+ jsonData);
				if (AppHelper.isRunningOnUnity()) {
					UnityPlayer.UnitySendMessage("Fennelia", "ProductPurchased", jsonData);
				}

				// Close the proxy activity on errors after which the purchase flow cannot continue
				if(result.getResponse() == -1009 ||
						result.getResponse() == IabHelper.IABHELPER_SEND_INTENT_FAILED ||
						result.getResponse() == IabHelper.IABHELPER_REMOTE_EXCEPTION ||
						result.getResponse() == 7){
					currentActivity.finish();
				}

				return;
			}
			
			// A payload that differs from expectedPayload is reported as status error, and the
			// purchase is neither added to purchases nor queued.
			if (!verifyDeveloperPayload(purchase)) {
				Log.e(TAG, "Error purchasing. Authenticity verification failed.");
				
				purchasedProduct.put("message", "Error purchasing. Authenticity verification failed.");
				purchasedProduct.put("status", "error");
				if(mHelper.productId != null) purchasedProduct.put("identifier", mHelper.productId);

				String jsonData = Json.toJson(purchasedProduct).toString();

				Log.d(TAG, "Purchased product: "+ jsonData);
				if (AppHelper.isRunningOnUnity()) {
					UnityPlayer.UnitySendMessage("Fennelia", "ProductPurchased", jsonData);
				}
				
				return;
			}

			Log.d(TAG, "Purchase successful.");

			// Only in-app items are handled; other item types get no report from this callback.
			if (purchase.getItemType().equals(IabHelper.ITEM_TYPE_INAPP)) {
				purchases.add(purchase);
				// Consumables are reported later by the consume callback; non-consumables are
				// reported here with a receipt holding the public key, the original JSON and the
				// signature.
				if (!Arrays.asList(noConsumables).contains(purchase.getSku())) {
					
					// consumable product: queue it for consumption
					consumePendings.add(purchase);
					consumeFirtsPendinds();
				} else {
					purchasedProduct.put("success", result.isSuccess());
					purchasedProduct.put("message", result.getMessage());
					purchasedProduct.put("identifier", purchase.getSku());
					purchasedProduct.put("status", "success");
					purchasedProduct.put("transactionId", purchase.getOrderId());

					Map<String, Object> receiptData = new HashMap<String, Object>();
					receiptData.put("base64PublicKey", mHelper.mSignatureBase64);
					receiptData.put("signedData", purchase.getOriginalJson());
					receiptData.put("signature", purchase.getSignature());

					purchasedProduct.put("receipt", Json.toJson(receiptData).toString());

					String jsonData = Json.toJson(purchasedProduct).toString();

					Log.d(TAG, "Purchased product: "+ jsonData);
					if (AppHelper.isRunningOnUnity()) {
						UnityPlayer.UnitySendMessage("Fennelia", "ProductPurchased", jsonData);
					}
				}
			}
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			Map<String, Object> purchasedProduct = new HashMap<String, Object>();
			purchasedProduct.put("success", result.isSuccess());
			purchasedProduct.put("message", result.getMessage());
			purchasedProduct.put("identifier", purchase.getSku());
			purchasedProduct.put("status", "success");
			// transactionId comes from the queue head, the purchase whose consumption just
			// finished.
			purchasedProduct.put("transactionId", consumePendings.get(0).getOrderId());

			Map<String, Object> receiptData = new HashMap<String, Object>();
			receiptData.put("base64PublicKey", mHelper.mSignatureBase64);
			receiptData.put("signedData", purchase.getOriginalJson());
			receiptData.put("signature", purchase.getSignature());

			purchasedProduct.put("receipt", Json.toJson(receiptData).toString());

			// if we were disposed of in the meantime, quit.
			if (mHelper == null) return;

			if (result.isSuccess()) {
				Log.d(TAG, "Consumption successful. Provisioning.");
			}
			else {
				Log.e(TAG, "Error while consuming: " + result);
				purchasedProduct.put("status", "error");
			}

			Log.d(TAG, "End consumption flow.");
			
			// Finds the first owned purchase with the same SKU; for example, purchases [gems,
			// coins] while consuming coins gives index 1 and leaves [gems].
			int index = -1;
			for (int i = 0; i < purchases.size(); i++) {
				Purchase p = purchases.get(i);
				if (p.getSku().equals(purchase.getSku())) {
					index = i;
					break;
				}
			}
			// A matched SKU is reported with status success or error from the consume result; no
			// match is reported as an error whatever that result was.
			if (index!= -1) {
				purchases.remove(index);
				String jsonData = Json.toJson(purchasedProduct).toString();

				if (AppHelper.isRunningOnUnity()) {
					UnityPlayer.UnitySendMessage("Fennelia", "ProductPurchased", jsonData);
				}
			} else {
				Log.e(TAG, "Error purchasing: " + purchase.getSku() +" not found in the list of products purchased.");

				purchasedProduct.put("success", false);
				purchasedProduct.put("message","Error purchasing: "+purchase.getSku()+" not found in the list of products purchased.");
				purchasedProduct.put("status", "error");

				String jsonData = Json.toJson(purchasedProduct).toString();

				if (AppHelper.isRunningOnUnity()) {
					UnityPlayer.UnitySendMessage("Fennelia", "ProductPurchased", jsonData);
				}
			}

			// The head is dequeued in both branches, then the next queued purchase, if any, is
			// consumed.
			consumePendings.remove(0);
			Log.d(TAG, "Removed consume product: "+ Json.toJson(purchasedProduct).toString());

			if (!consumePendings.isEmpty()) {
				consumeFirtsPendinds();
			}
			
		}
	};

	/** Verifies the developer payload of a purchase. */
	private boolean verifyDeveloperPayload(Purchase p) {

		String payload = p.getDeveloperPayload();
		Log.d(TAG, "verifyDeveloperPayload: "+payload);
		// A null payload fails; otherwise it must equal the last generated payload exactly.
		return payload != null && payload.equals(expectedPayload);
	}
}
