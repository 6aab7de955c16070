/*
 * Wraps the store's billing service in listener callbacks. startSetup binds the service and checks
 * in-app and subscription support; until that succeeds, checkSetupDone makes launchPurchaseFlow,
 * queryInventoryAsync and consumeAsync throw. Each of those three takes the single async slot with
 * flagStartAsync and frees it with flagEndAsync. Queries and consumes run on a worker thread and
 * free the slot on the main thread just before calling their listener. A purchase frees it when
 * handleActivityResult gets the matching request code, or at once if the flow can't start.
 * Purchase data from the purchase screen and from inventory queries passes verifyPurchase before
 * it becomes a Purchase.
 */
package com.fennelia.inapppurchase.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's in-app billing service (API version 3): binds it, checks that in-app
 * billing is supported, queries owned items and product details, starts the store's purchase
 * screen for a result and consumes items. Purchases must carry the store's signature, checked with
 * the app's public key. Nothing runs before setup has finished, and one asynchronous operation runs
 * at a time; the listeners are called on the main thread.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";
	private static final int API_VERSION = 3;

	// Response codes of the store
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Reported by startSetup when bindService refuses the bind.
	 */
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// Codes of the helper's own
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	/**
	 * IabResult.isSuccess tests only for 0, so each of these negative codes counts as a failure.
	 */
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	/**
	 * Purchases and consumes use only the in-app type; the subscription type is only checked in
	 * setup and queried in inventory.
	 */
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	/**
	 * getResponseCode reads this key from every service Bundle and from the purchase screen's
	 * result extras.
	 */
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	/**
	 * queryPurchases keeps asking for pages while the service returns a non-empty token under this
	 * key.
	 */
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	/** The intent that binds the store's billing service. */
	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	/**
	 * Setting the package makes the BIND_ACTION intent explicit, so only this package's service
	 * can be bound.
	 */
	public static final String STORE_PACKAGE = "com.android.vending";

	/** The public key of the app's store listing: purchases are verified with it and it is handed on in receipts. */
	public String mSignatureBase64;
	/** The product of the current purchase flow. */
	public String productId;

	/**
	 * The application context, so the helper holds no activity; bindService and getPackageName go
	 * through it.
	 */
	private final Context mContext;
	/**
	 * Worker threads post listener calls through this handler so that they run on the main thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Null until onServiceConnected runs; onServiceDisconnected sets it back to null.
	 */
	private IInAppBillingService mService;
	private boolean mDebugLog;
	/**
	 * When false, queryInventoryAsync skips subscription purchases and details.
	 */
	private boolean mSubscriptionsSupported;
	/**
	 * Becomes true only after the in-app support check succeeds and the subscription check
	 * answers.
	 */
	private volatile boolean mSetupDone;
	/**
	 * True from flagStartAsync until flagEndAsync; starting another operation while it is true
	 * throws.
	 */
	private volatile boolean mAsyncInProgress;
	/**
	 * Only used in log and exception messages.
	 */
	private String mAsyncOperation = "";

	/**
	 * Set, with mPurchaseListener, only once the store has returned a purchase intent.
	 */
	private int mRequestCode;
	/**
	 * Non-null only while a purchase screen is out; handleActivityResult clears it before calling
	 * it, so a second result with the same code returns false.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	/**
	 * Android calls ServiceConnection callbacks on the main thread, so the setup listener runs
	 * there too, or on the caller's thread when bindService fails.
	 */
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * Binds nothing; startSetup must be called before any other operation.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	/**
	 * Only logDebug depends on this; warnings and errors are logged either way.
	 */
	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Binds the store's billing service; the listener hears whether in-app billing is supported.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		ServiceConnection serviceConn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				// With BIND_AUTO_CREATE Android may reconnect later, so onServiceConnected can run
				// again, repeating both checks and the listener call.
				mService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				String packageName = mContext.getPackageName();
				try {
					// In-app support is required: any other code goes to the listener as it is and
					// setup stays unfinished.
					int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
						return;
					}
					// Subscription support is optional; for example in-app 0 and subscriptions 3
					// give a successful setup with subscriptions off.
					mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
					// Set before the success call so the listener can start operations at once.
					mSetupDone = true;
				} catch (RemoteException e) {
					// A remote exception on either check ends setup without setting mSetupDone.
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
					return;
				}
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		};
		Intent serviceIntent = new Intent(BIND_ACTION).setPackage(STORE_PACKAGE);
		// On false, onServiceConnected never runs, and the listener hears code 3 straight away.
		if (!mContext.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public boolean isAsyncInProgress() {
		return mAsyncInProgress;
	}

	/**
	 * Starts the store's purchase screen for an in-app item; the result comes back through
	 * handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		// Throws before the async slot is taken, so a failed check leaves the slot free.
		checkSetupDone("launchPurchaseFlow");
		flagStartAsync("launchPurchaseFlow");
		// Used only in the signature failure message of handleActivityResult.
		productId = sku;
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCode(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				// Each early exit frees the slot before calling the listener, so the listener can
				// start another operation.
				flagEndAsync();
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// Stored only after the store accepted the request, so handleActivityResult ignores
			// results when no screen was started.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// The slot stays taken until the activity's result reaches handleActivityResult with
			// this request code.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			flagEndAsync();
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			flagEndAsync();
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Reads the result of the store's purchase screen. Returns false for another request code.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// False for another request code or when no purchase is pending; true on every other path.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		// The listener is cleared and the slot freed before any listener call below.
		flagEndAsync();

		// Checked first because a cancelled screen may return no data at all.
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
			return true;
		}
		// Null data gives IABHELPER_BAD_RESPONSE; an OK code without purchase data is turned into
		// the same code below.
		int response = data == null ? IABHELPER_BAD_RESPONSE : getResponseCode(data.getExtras());
		String purchaseData = data == null ? null : data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		if (response == BILLING_RESPONSE_RESULT_OK && purchaseData == null) {
			response = IABHELPER_BAD_RESPONSE;
		}
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
			return true;
		}
		String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
		// Unverified data never reaches the listener as a Purchase.
		if (!verifyPurchase(purchaseData, signature)) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + productId), null);
			return true;
		}
		try {
			// Parsed only after verification; unparsable JSON becomes IABHELPER_BAD_RESPONSE.
			Purchase purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} catch (JSONException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
		}
		return true;
	}

	/** Loads the items owned, without product details. */
	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		// No product details are looked up in this form.
		queryInventoryAsync(false, null, listener);
	}

	/** Loads the items owned and, when asked, the details of the products named. */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");
		// The service calls block, so they run on a new thread and the result returns through
		// mMainHandler.
		new Thread(new Runnable() {
			public void run() {
				// Filled in place and handed to the listener even on failure, so it may hold only
				// part of the items.
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					// Steps run in-app purchases, in-app details, subscription purchases,
					// subscription details; the first non-OK code stops the chain and becomes the
					// result, for example in-app details returning 6 skips subscriptions and
					// reports 6.
					int response = queryPurchases(inv, ITEM_TYPE_INAPP);
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
						// The same moreSkus list is asked for under both item types.
						response = querySkuDetails(inv, ITEM_TYPE_INAPP, moreSkus);
					}
					if (response == BILLING_RESPONSE_RESULT_OK && mSubscriptionsSupported) {
						response = queryPurchases(inv, ITEM_TYPE_SUBS);
						if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
							response = querySkuDetails(inv, ITEM_TYPE_SUBS, moreSkus);
						}
					}
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				final IabResult finalResult = result;
				mMainHandler.post(new Runnable() {
					public void run() {
						// The slot is freed just before the listener runs, so the listener may
						// start the next operation.
						flagEndAsync();
						listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		}).start();
	}

	/** Consumes an owned in-app item so that it can be bought again. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkSetupDone("consume");
		flagStartAsync("consume");
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					// The purchase is consumed by its token; a non-OK code is passed through as
					// the result.
					int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
				}
				final IabResult finalResult = result;
				mMainHandler.post(new Runnable() {
					public void run() {
						// As in queryInventoryAsync, the slot is freed on the main thread right
						// before the listener call.
						flagEndAsync();
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}

	private int queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException {
		// Null asks for the first page.
		String continueToken = null;
		do {
			Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
			int response = getResponseCode(ownedItems);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return response;
			}
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			// The two lists are paired by index: signature i belongs to purchase data i.
			for (int i = 0; i < purchaseDataList.size(); i++) {
				// An entry that fails verification is logged and skipped; the query still returns
				// OK.
				if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
					// Keyed by product id, so a later entry with the same id replaces the earlier
					// one.
					inv.addPurchase(new Purchase(itemType, purchaseDataList.get(i), signatureList.get(i)));
				} else {
					Log.w(TAG, "Purchase signature verification failed, not adding item: " + purchaseDataList.get(i));
				}
			}
			// A missing or empty token ends the loop.
			continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
		} while (continueToken != null && continueToken.length() > 0);
		return BILLING_RESPONSE_RESULT_OK;
	}

	private int querySkuDetails(Inventory inv, String itemType, List<String> skus) throws RemoteException, JSONException {
		// Nothing to ask for counts as OK and makes no service call.
		if (skus == null || skus.isEmpty()) {
			return BILLING_RESPONSE_RESULT_OK;
		}
		Bundle querySkus = new Bundle();
		// Copied into an ArrayList because the Bundle stores only that list type.
		querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(skus));
		Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, querySkus);
		int response = getResponseCode(skuDetails);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return response;
		}
		for (String json : skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
			// A malformed entry throws JSONException, which queryInventoryAsync reports as
			// IABHELPER_BAD_RESPONSE.
			inv.addSkuDetails(new SkuDetails(json));
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/** The store's RESPONSE_CODE; a missing one means OK. */
	private int getResponseCode(Bundle b) {
		Object o = b == null ? null : b.get(RESPONSE_CODE);
		if (o == null) {
			return BILLING_RESPONSE_RESULT_OK;
		}
		// Accepts any Number, so an Integer 0 or a Long 0 both give 0.
		if (o instanceof Number) {
			return ((Number) o).intValue();
		}
		// Any other type, such as a String, is reported as IABHELPER_BAD_RESPONSE.
		return IABHELPER_BAD_RESPONSE;
	}

	/**
	 * Whether the store signed the purchase data with the private half of mSignatureBase64 (a
	 * Base64 X.509 RSA key, SHA1withRSA); a key or signature that can't be read fails.
	 */
	private boolean verifyPurchase(String signedData, String signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			// The key is decoded again on every call.
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Purchase signature can't be verified: " + e);
			return false;
		}
	}

	/**
	 * Callers run this before flagStartAsync so a failure leaves the async slot free.
	 */
	private void checkSetupDone(String operation) {
		if (!mSetupDone) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	private void flagStartAsync(String operation) {
		if (mAsyncInProgress) {
			throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation ("
					+ mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
		mAsyncInProgress = true;
		logDebug("Starting async operation: " + operation);
	}

	/**
	 * Frees the slot whichever operation held it.
	 */
	private void flagEndAsync() {
		logDebug("Ending async operation: " + mAsyncOperation);
		mAsyncOperation = "";
		mAsyncInProgress = false;
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}
}
