/*
 * Drives the in-app purchase plugin against a store bound where the billing helper expects the
 * device's store. Purchases are signed with a key pair made once for the class, so signature
 * checks can be made to pass or fail. setUp binds a store that offers two in-app items and one
 * subscription. Helpers start billing and clear the log, own items in the store directly, and walk
 * a purchase through the proxy activity and the store's purchase screen. Tests then read what
 * reached Unity, toasts, started activities and the store's buy response code. tearDown stops
 * billing from a thread with a Looper, so the next test starts a new service.
 */
package com.fennelia.inapppurchase;

import static com.fennelia.TestSupport.bindStore;
import static com.fennelia.TestSupport.finishBilling;
import static com.fennelia.TestSupport.logged;
import static com.fennelia.TestSupport.stopBilling;
import static com.fennelia.TestSupport.unityJson;
import static com.fennelia.TestSupport.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Intent;

import com.android.vending.billing.StandInBillingStore;
import com.fennelia.common.AppHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class BillingPluginTest {

	/**
	 * Buy response code the store gives while an earlier purchase still holds the item; a consumed
	 * item answers 0 instead.
	 */
	private static final int OWNED = 7;
	/** The app's key pair: the store signs with its private half, the app verifies with its public half. */
	private static final KeyPair KEYS = keyPair();
	/**
	 * The base64 of the key's X.509 encoding, the form the plugin is started with and echoes back
	 * in each receipt.
	 */
	private static final String PUBLIC_KEY = Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());

	private Activity activity;
	private StandInBillingStore store;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppHelper.setActivity(activity);
		store = bindStore(new StandInBillingStore(activity).addProduct("inapp", "coins", "$0.99", "A bag of coins")
				.addProduct("inapp", "premium", "$4.99", "Premium version").addProduct("subs", "vip", "$2.99", "VIP pass"));
	}

	@After
	public void tearDown() throws Exception {
		// Stopping clears the static service, so the next test's start makes a new one instead of
		// finding this one.
		stopBilling();
	}

	private static KeyPair keyPair() {
		try {
			return KeyPairGenerator.getInstance("RSA").generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private void startBilling() throws Exception {
		BillingPlugin.StartInAppBilling(PUBLIC_KEY);
		finishBilling();
		// Clearing the log after setup finishes keeps setup's own messages out of each test's
		// assertions.
		ShadowLog.clear();
	}

	/** Buys an item straight from the store, as another device of the user's would. */
	private void ownInStore(String type, String sku) {
		// Paying with the app's private key makes the store answer with a signed purchase;
		// resetting to unpaid afterwards leaves the test's own purchases unpaid unless it pays
		// again.
		store.setPaid(true, KEYS.getPrivate());
		// API version 3 with an empty developer payload; the saved intent behind the returned
		// PendingIntent is what the purchase screen would receive.
		PendingIntent buy = store.getBuyIntent(3, activity.getPackageName(), sku, type, "").getParcelable("BUY_INTENT");
		store.answer(shadowOf(buy).getSavedIntent());
		store.setPaid(false, null);
	}

	private int buyResponse(String sku) {
		// Asks for a buy intent only to read its response code: 0 when the item can be bought,
		// OWNED while a purchase still holds it.
		return store.getBuyIntent(3, activity.getPackageName(), sku, "inapp", "").getInt("RESPONSE_CODE");
	}

	/** Taps purchase and opens the proxy activity it starts, which opens the store's purchase screen. */
	private BillingProxyActivity startPurchase(String sku) {
		// PurchaseProduct does not open the store itself; it starts the proxy activity with the
		// product id and the PURCHASE_PRODUCT action, and create() runs the proxy, which starts
		// the store screen for a result.
		BillingPlugin.PurchaseProduct(sku);
		Intent proxy = shadowOf(activity).getNextStartedActivity();
		assertEquals(BillingProxyActivity.class.getName(), proxy.getComponent().getClassName());
		assertEquals(sku, proxy.getStringExtra("productId"));
		assertEquals(BillingPlugin.PURCHASE_PRODUCT, proxy.getIntExtra("action", 0));
		return Robolectric.buildActivity(BillingProxyActivity.class, proxy).create().get();
	}

	private JSONObject purchase(String sku) throws Exception {
		BillingProxyActivity proxy = startPurchase(sku);
		ShadowActivity.IntentForResult screen = shadowOf(proxy).getNextStartedActivityForResult();
		// The store answers the screen's intent as the user would, and that answer is fed back to
		// the proxy as its activity result.
		Instrumentation.ActivityResult answer = store.answer(screen.intent);
		shadowOf(proxy).receiveResult(screen.intent, answer.getResultCode(), answer.getResultData());
		// Lets verification and any consumption finish before the single ProductPurchased message
		// is read.
		finishBilling();
		assertTrue(proxy.isFinishing());
		List<JSONObject> purchased = unityJson("Fennelia.ProductPurchased");
		assertEquals(1, purchased.size());
		return purchased.get(0);
	}

	@Test
	public void startLoadsTheOwnedInAppItemsAndKeepsTheFirstService() throws Exception {
		// Both items are owned before start; only the in-app item is reported and consumed, and
		// the subscription never reaches Unity.
		ownInStore("inapp", "coins");
		ownInStore("subs", "vip");
		startBilling();
		BillingPluginService first = BillingPlugin.getBillingService();
		// A second start, even with another key, keeps the first service.
		BillingPlugin.StartInAppBilling("another-key");
		assertSame(first, BillingPlugin.getBillingService());

		// An empty no-consumable list is echoed to Unity first; the owned coins are then consumed
		// and reported as one success, after which the store lets coins be bought again.
		BillingPlugin.SetNoConsumableProducts(new String[0]);
		finishBilling();

		assertEquals("Fennelia.ProductsNoConsumablesSetted: []", unityMessages().get(0));
		JSONObject consumed = unityJson("Fennelia.ProductPurchased").get(0);
		assertEquals("coins", consumed.getString("identifier"));
		assertEquals("success", consumed.getString("status"));
		assertEquals(1, unityJson("Fennelia.ProductPurchased").size());
		assertEquals(0, buyResponse("coins"));
	}

	@Test
	public void requestedProductsReachUnityWithTheirDetails() throws Exception {
		startBilling();
		BillingPlugin.RequestProducts(new String[] {"premium"});
		finishBilling();

		JSONObject requested = unityJson("Fennelia.ProductsRequested").get(0);
		assertTrue(requested.getBoolean("success"));
		JSONArray products = requested.getJSONArray("products");
		assertEquals(1, products.length());
		assertEquals("premium", products.getJSONObject(0).getString("identifier"));
		assertEquals("Premium version", products.getJSONObject(0).getString("description"));
		// The price comes back as the store's formatted string, under priceLocale.
		assertEquals("$4.99", products.getJSONObject(0).getString("priceLocale"));
	}

	@Test
	public void unpaidPurchaseEndsAsCancel() throws Exception {
		startBilling();
		// The store answers unpaid by default, so the plugin reports the result as a cancel.
		JSONObject purchased = purchase("premium");

		assertFalse(purchased.getBoolean("success"));
		assertEquals("cancel", purchased.getString("status"));
		assertEquals("premium", purchased.getString("identifier"));
	}

	@Test
	public void paidConsumableIsConsumedThenReportedWithItsReceipt() throws Exception {
		startBilling();
		store.setPaid(true, KEYS.getPrivate());
		JSONObject purchased = purchase("coins");

		assertEquals("success", purchased.getString("status"));
		assertEquals("coins", purchased.getString("identifier"));
		assertTrue(purchased.getString("transactionId").length() > 0);
		// The receipt is a JSON string inside the message, carrying the public key the plugin was
		// started with, the signed purchase data and its signature.
		JSONObject receipt = new JSONObject(purchased.getString("receipt"));
		assertEquals(PUBLIC_KEY, receipt.getString("base64PublicKey"));
		assertEquals("coins", new JSONObject(receipt.getString("signedData")).getString("productId"));
		assertTrue(receipt.getString("signature").length() > 0);
		assertEquals("consumed, so it can be bought again", 0, buyResponse("coins"));
	}

	@Test
	public void paidNonConsumableIsReportedAtOnceAndStaysOwned() throws Exception {
		startBilling();
		// Marking premium as non-consumable echoes the list to Unity at once, without waiting on
		// billing.
		BillingPlugin.SetNoConsumableProducts(new String[] {"premium"});
		assertEquals(Collections.singletonList("Fennelia.ProductsNoConsumablesSetted: [\"premium\"]"), unityMessages());
		ShadowLog.clear();
		store.setPaid(true, KEYS.getPrivate());

		JSONObject purchased = purchase("premium");
		assertEquals("success", purchased.getString("status"));
		assertEquals("premium", purchased.getString("identifier"));
		// The item is still owned after success, so a second purchase is reported as an error, and
		// the proxy finishes without opening the store screen.
		assertEquals(OWNED, buyResponse("premium"));

		ShadowLog.clear();
		BillingProxyActivity again = startPurchase("premium");
		assertEquals("error", unityJson("Fennelia.ProductPurchased").get(0).getString("status"));
		assertTrue(again.isFinishing());
	}

	@Test
	public void resultWithAnotherPayloadIsAnErrorAndNotConsumed() throws Exception {
		startBilling();
		store.setPaid(true, KEYS.getPrivate());
		BillingProxyActivity proxy = startPurchase("coins");
		ShadowActivity.IntentForResult screen = shadowOf(proxy).getNextStartedActivityForResult();
		// This buy intent carries the payload "forged", unlike the plugin's own request, and its
		// paid answer is delivered to the plugin's proxy.
		PendingIntent forged = store.getBuyIntent(3, activity.getPackageName(), "coins", "inapp", "forged").getParcelable("BUY_INTENT");
		Intent paid = store.answer(shadowOf(forged).getSavedIntent()).getResultData();
		shadowOf(proxy).receiveResult(screen.intent, Activity.RESULT_OK, paid);
		finishBilling();

		JSONObject purchased = unityJson("Fennelia.ProductPurchased").get(0);
		assertEquals("error", purchased.getString("status"));
		// A payload mismatch is reported with the authenticity message and the item is not
		// consumed, so the store still answers OWNED.
		assertEquals("Error purchasing. Authenticity verification failed.", purchased.getString("message"));
		assertEquals(OWNED, buyResponse("coins"));
	}

	@Test
	public void purchaseSignedWithAnotherKeyIsAnErrorAndOwnedItemsSoSignedAreLeftOut() throws Exception {
		startBilling();
		// Signed with a fresh key that does not match PUBLIC_KEY, so verification fails.
		store.setPaid(true, keyPair().getPrivate());
		JSONObject purchased = purchase("coins");
		assertEquals("error", purchased.getString("status"));
		assertEquals(OWNED, buyResponse("coins"));

		// After a restart, setting the consumable list does not report the coins signed with the
		// wrong key, and they stay owned in the store.
		stopBilling();
		startBilling();
		BillingPlugin.SetNoConsumableProducts(new String[0]);
		finishBilling();
		assertEquals(Collections.singletonList("Fennelia.ProductsNoConsumablesSetted: []"), unityMessages());
		assertEquals(OWNED, buyResponse("coins"));
	}

	@Test
	public void requestBeforeSetupHasFinishedIsDroppedAndTheHelperStaysUsable() throws Exception {
		// A request made before setup and the inventory query finish sends nothing to Unity,
		// although the log shows the query succeeded; a later request still works.
		BillingPlugin.StartInAppBilling(PUBLIC_KEY);
		BillingPlugin.RequestProducts(new String[] {"premium"});
		finishBilling();
		assertTrue(logged(BillingPluginService.class.getName()).contains("Query inventory was successful."));
		assertEquals(Collections.emptyList(), unityMessages());

		BillingPlugin.RequestProducts(new String[] {"premium"});
		finishBilling();
		assertEquals(1, unityJson("Fennelia.ProductsRequested").size());
	}

	@Test
	public void secondOperationWhileOneRunsIsRefusedWithAToast() throws Exception {
		startBilling();
		// The request is still in progress when PurchaseProduct is called, so the purchase is
		// refused with a toast and no proxy starts, while the request still completes.
		BillingPlugin.RequestProducts(new String[] {"premium"});
		BillingPlugin.PurchaseProduct("premium");
		finishBilling();

		assertEquals("Another operation is in progress. Please wait.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(1, unityJson("Fennelia.ProductsRequested").size());
	}

	@Test
	public void callsBeforeStartDoNothingAndStopFromTheStartingThreadAllowsANewService() throws Exception {
		// Before any start there is no service, so these calls start no activity and send nothing.
		BillingPlugin.RequestProducts(new String[] {"premium"});
		BillingPlugin.PurchaseProduct("premium");
		BillingPlugin.SetNoConsumableProducts(new String[] {"premium"});
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(Collections.emptyList(), unityMessages());

		// A single-thread executor plays the game's thread, so start and stop come from the same
		// thread; stopping from it clears the service.
		ExecutorService unity = Executors.newSingleThreadExecutor();
		unity.submit(() -> BillingPlugin.StartInAppBilling(PUBLIC_KEY)).get();
		BillingPluginService first = BillingPlugin.getBillingService();
		assertNotNull(first);
		finishBilling();
		unity.submit(BillingPlugin::StopInAppBilling).get();
		unity.shutdown();
		assertNull(BillingPlugin.getBillingService());

		startBilling();
		// A start after stop makes a new service object.
		assertNotSame(first, BillingPlugin.getBillingService());
	}
}
