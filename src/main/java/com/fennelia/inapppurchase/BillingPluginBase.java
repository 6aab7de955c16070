package com.fennelia.inapppurchase;

import android.app.Activity;
import android.util.Log;

import com.fennelia.common.AppHelper;

/**
 * Base of the billing plugin: the one plugin instance, the current activity and a way to run work
 * on the UI thread.
 */
public abstract class BillingPluginBase {

	private static final String TAG = BillingPluginBase.class.getName();

	private static BillingPlugin instance;

	protected static BillingPlugin instance() {
		// Made on first use, and the same instance is returned after that.
		if (instance == null) {
			instance = new BillingPlugin();
		}
		return instance;
	}

	protected Activity getActivity() {
		return AppHelper.getActivity();
	}

	/**
	 * Runs the task on the UI thread; an exception it throws is logged instead of ending the app.
	 */
	protected void runSafelyOnUiThread(final Runnable task) {
		// AppHelper's activity must be set first; otherwise this throws NullPointerException on
		// the caller's thread.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				try {
					task.run();
				} catch (RuntimeException e) {
					Log.e(TAG, "Billing task failed", e);
				}
			}
		});
	}
}
