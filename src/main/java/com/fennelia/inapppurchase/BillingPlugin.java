/*
 * Exposes static entry points that forward to the instance() object, which drives one shared
 * BillingPluginService held in a static field. StartInAppBilling must run first: until it creates
 * the service, every other entry point returns without doing anything, and StopInAppBilling clears
 * it so that a later start builds a new one. Product requests and no-consumable settings are
 * posted with runSafelyOnUiThread. A purchase instead opens BillingProxyActivity with the product
 * id and PURCHASE_PRODUCT as extras. Each of these three calls is skipped with a toast while the
 * service reports an operation in progress.
 */
package com.fennelia.inapppurchase;

import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

/**
 * Provide methods to access to InAppPurchase system.
 */
public class BillingPlugin extends BillingPluginBase {

	private static BillingPluginService mBillingService = null;
	/**
	 * Sent as the "action" extra of the intent that purchaseProduct starts.
	 */
	public static final int PURCHASE_PRODUCT = 1;
	public static BillingPluginService getBillingService() {
		return mBillingService;
	}

	/**
	 * Init billing manager with your base64EncodedPublicKey
	 */
	public static void StartInAppBilling(final String base64EncodedPublicKey) {
		instance().startInAppBilling(base64EncodedPublicKey);
	}

	protected void startInAppBilling(final String base64EncodedPublicKey) {
		// A second start while a service exists is ignored, so the public key and activity from
		// the first call stay in effect.
		if (mBillingService != null) {
			return;
		}

		try {
			// Gives the calling thread a Looper; Looper.prepare throws if the thread already has
			// one, and the catch swallows that.
			Looper.prepare();
		} catch (Throwable e) {
			// Do nothing. It can fail if Looper is already prepared.
		}
		mBillingService = new BillingPluginService(base64EncodedPublicKey, getActivity());
	}

	/**
	 * Requests products with their product identifiers
	 */
	public static void RequestProducts(String[] productIdentifiers) {
		instance().requestProducts(productIdentifiers);
	}

	protected void requestProducts(String[] productIdentifiers) {
		if (mBillingService == null) {
			return;
		}
		mBillingService.setActivity(getActivity());
		// The busy check runs on the calling thread before the task is posted, so a task posted
		// just before another may still overlap it.
		if (!mBillingService.isOperationInProgress()) {
			runSafelyOnUiThread(new MyRunnableRequest(productIdentifiers) {
				public void run() {
					mBillingService.requestProducts(productIdentifiers);
				}
			});
		} else {
			Toast.makeText(getActivity(), "Another operation is in progress. Please wait.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Carries the id array into the anonymous subclasses below, which override this empty run.
	 */
	private static class MyRunnableRequest implements Runnable {
		protected final String[] productIdentifiers;

		MyRunnableRequest(String[] productIdentifiers) {
			this.productIdentifiers = productIdentifiers;
		}

		public void run() {
		}
	};

	/**
	 * Purchases a product with its productId
	 */
	public static void PurchaseProduct(String productId) {
		instance().purchaseProduct(productId);
	}

	protected void purchaseProduct(String productId) {
		if (mBillingService == null) {
			return;
		}

		if (!mBillingService.isOperationInProgress()) {
			runSafelyOnUiThread(new MyRunnablePurchase(productId) {
				
				@Override
				public void run() {
					// Unlike requestProducts and setNoConsumableProducts, this path does not call
					// setActivity on the service first.
					Intent intent = new Intent(getActivity(), BillingProxyActivity.class);
					intent.putExtra("productId", productId);
					intent.putExtra("action", PURCHASE_PRODUCT);
					getActivity().startActivity(intent);
				}
			});
		} else {
			Toast.makeText(getActivity(), "Another operation is in progress. Please wait.", Toast.LENGTH_LONG).show();
		}
	}
	
	private static class MyRunnablePurchase implements Runnable {
		protected final String productId;

		MyRunnablePurchase(String productId) {
			this.productId = productId;
		}

		public void run() {
		}
	};

	
	/**
	 * Set productIdentifiers of non-consumable products
	 */
	public static void SetNoConsumableProducts(String[] productIdentifiers) {
		instance().setNoConsumableProducts(productIdentifiers);
	}

	protected void setNoConsumableProducts(String[] productIdentifiers) {
		if (mBillingService == null) {
			return;
		}
		
		mBillingService.setActivity(getActivity());
		if (!mBillingService.isOperationInProgress()) {
			runSafelyOnUiThread(new MyRunnableRequest(productIdentifiers) {
				public void run() {
					mBillingService.setNoConsumableProducts(productIdentifiers);
				}
			});
		} else {
			Toast.makeText(getActivity(), "Another operation is in progress. Please wait.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stops billing manager
	 */
	public static void StopInAppBilling() {
		if (mBillingService == null) {
			return;
		}
		mBillingService = null;
		// Quits the looper of whichever thread calls stop, which is the one prepared in
		// startInAppBilling only when both calls come from the same thread.
		if (Looper.myLooper() != null) {
			Looper.myLooper().quit();
		}
	}
}
