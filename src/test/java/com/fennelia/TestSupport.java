package com.fennelia;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.android.vending.billing.StandInBillingStore;
import com.fennelia.inapppurchase.BillingPlugin;
import com.fennelia.inapppurchase.util.IabHelper;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Reads what the stand-ins logged, and waits for the work the plugins hand to other threads. */
public final class TestSupport {

	/**
	 * Only static helpers; never instantiated.
	 */
	private TestSupport() {
	}

	/** The messages logged under a tag, such as what reached Unity under "Unity". */
	public static List<String> logged(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	public static List<String> unityMessages() {
		return logged("Unity");
	}

	/** The JSON of each message that reached a Unity object's method, such as "Fennelia.ProductPurchased". */
	public static List<JSONObject> unityJson(String objectAndMethod) throws Exception {
		List<JSONObject> messages = new ArrayList<JSONObject>();
		for (String message : unityMessages()) {
			// Messages are logged as "Object.Method: json". Only that exact prefix counts, so a
			// method whose name starts with another's is not mixed in.
			if (message.startsWith(objectAndMethod + ": ")) {
				// Adding 2 skips the colon and the space. For "Fennelia.OnDialog", 17 characters,
				// the JSON starts at index 19.
				messages.add(new JSONObject(message.substring(objectAndMethod.length() + 2)));
			}
		}
		return messages;
	}

	/** Binds the stand-in store where the billing helper binds the device's store. */
	public static StandInBillingStore bindStore(StandInBillingStore store) {
		// The intent has to match the one IabHelper binds with, action and package both, or the
		// bind finds no service.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(IabHelper.BIND_ACTION).setPackage(IabHelper.STORE_PACKAGE),
				new ComponentName(IabHelper.STORE_PACKAGE, "InAppBillingService"), store);
		return store;
	}

	/** Runs the main thread until the billing helper has no operation in progress. */
	public static void finishBilling() throws InterruptedException {
		// Idling first runs what setup posted before the in-progress check is read.
		shadowOf(Looper.getMainLooper()).idle();
		// At most 2000 rounds of 5 ms, about 10 seconds. A null service counts as finished, since
		// billing was stopped or never started.
		for (int i = 0; i < 2000 && BillingPlugin.getBillingService() != null
				&& BillingPlugin.getBillingService().isOperationInProgress(); i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Stops billing as Unity does, from a thread of its own with a Looper. */
	public static void stopBilling() throws InterruptedException {
		Thread unity = new Thread(() -> {
			// Unity calls in from a thread that has a Looper, so the stop runs on one too.
			Looper.prepare();
			BillingPlugin.StopInAppBilling();
		});
		unity.start();
		// Joining makes the stop complete before the next test starts.
		unity.join();
	}

	/** Waits for the AsyncTasks started so far, then runs what they posted to the main thread. */
	public static void finishAsyncTasks() throws Exception {
		FutureTask<Void> marker = new FutureTask<Void>(() -> null);
		// SERIAL_EXECUTOR runs tasks one at a time in the order given, so the marker runs only
		// after every task queued before it there. Tasks on other executors are not waited for.
		AsyncTask.SERIAL_EXECUTOR.execute(marker);
		// The timeout fails a hung task instead of blocking the run.
		marker.get(10, TimeUnit.SECONDS);
		// onPostExecute is posted to the main thread, so it runs only when the main looper idles.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
