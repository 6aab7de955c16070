package com.galtevel.plugins;

import static com.fennelia.TestSupport.bindStore;
import static com.fennelia.TestSupport.finishAsyncTasks;
import static com.fennelia.TestSupport.finishBilling;
import static com.fennelia.TestSupport.stopBilling;
import static com.fennelia.TestSupport.unityJson;
import static com.fennelia.TestSupport.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import com.android.vending.billing.StandInBillingStore;
import com.fennelia.inapppurchase.BillingPlugin;
import com.fennelia.inapppurchase.BillingProxyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	private Main main;

	@Before
	public void setUp() throws Exception {
		// The store is bound before Main is built, because Main starts its plugins while it is
		// created.
		bindStore(new StandInBillingStore(RuntimeEnvironment.getApplication())
				.addProduct("inapp", "com.galtevel.plugins.premium", "$4.99", "Premium version"));
		main = Robolectric.buildActivity(Main.class).setup().get();
		// Async tasks run before the billing work is finished, as in MainLauncher, so the startup
		// messages are in before any assert.
		finishAsyncTasks();
		finishBilling();
	}

	@After
	public void tearDown() throws Exception {
		// Billing is stopped after every test, since each setUp starts billing again on a new
		// Main.
		stopBilling();
	}

	private Button button(int id) {
		return (Button) main.findViewById(id);
	}

	@Test
	public void startsThePluginsAndShowsItsButtonsAndMenu() {
		assertEquals("Chartboost", button(R.id.ShowChartboostAds).getText().toString());
		assertEquals("Vungle", button(R.id.showVungleAds).getText().toString());
		assertEquals("Products", button(R.id.loadProductsPlugin).getText().toString());
		assertEquals("Purchase", button(R.id.purchaseProductPlugin).getText().toString());
		assertEquals("Dialog", button(R.id.showDialog).getText().toString());
		// RoboMenu lets onCreateOptionsMenu inflate its items without a real window.
		RoboMenu menu = new RoboMenu(main);
		assertTrue(main.onCreateOptionsMenu(menu));
		assertEquals("Settings", menu.findItem(R.id.menu_settings).getTitle().toString());

		// The Chartboost cache for "postRound" and the device token registration both happen
		// during startup, with no button clicked.
		assertTrue(unityMessages().contains("ChartboostManager.chartboostDidCacheInterstitial: {\"location\":\"postRound\"}"));
		assertTrue(unityMessages().contains("Fennelia.SetDeviceTokenForRemoteNotifications: com.galtevel.plugins:YOUR_GCM_SENDER_ID"));
		assertNotNull(BillingPlugin.getBillingService());
	}

	@Test
	public void eachButtonReachesItsPlugin() throws Exception {
		ShadowLog.clear();
		button(R.id.ShowChartboostAds).performClick();
		// The ad consumes this back press and dismisses itself. That is why the activity is not
		// finishing, and why the dismiss message appears below.
		main.onBackPressed();
		assertFalse("the back press closed the ad, not the app", main.isFinishing());
		button(R.id.showVungleAds).performClick();
		button(R.id.loadProductsPlugin).performClick();
		// Product loading finishes only once billing work is run, so ProductsRequested can be read
		// only after this call.
		finishBilling();

		assertTrue(unityMessages().contains("ChartboostManager.chartboostDidShowInterstitial: {\"location\":\"postRound\"}"));
		assertTrue(unityMessages().contains("ChartboostManager.chartboostDidDismissInterstitial: {\"location\":\"postRound\"}"));
		assertTrue(unityMessages().contains("VungleManager.vungleAdEnd: "));
		assertEquals("com.galtevel.plugins.premium", unityJson("Fennelia.ProductsRequested").get(0)
				.getJSONArray("products").getJSONObject(0).getString("identifier"));

		button(R.id.purchaseProductPlugin).performClick();
		// The purchase intent is only recorded, not run, so no purchase completes here. The test
		// checks only the product and the action that the intent carries.
		Intent purchase = shadowOf(main).getNextStartedActivity();
		assertEquals(BillingProxyActivity.class.getName(), purchase.getComponent().getClassName());
		assertEquals("com.galtevel.plugins.premium", purchase.getStringExtra("productId"));
		// getIntExtra falls back to 0, so this also proves the action extra was set.
		assertEquals(BillingPlugin.PURCHASE_PRODUCT, purchase.getIntExtra("action", 0));

		button(R.id.showDialog).performClick();
		assertEquals("My Title", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
