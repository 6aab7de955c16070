/*
 * Sample activity that registers itself with AppHelper, sets up the ad, push and billing plugins,
 * and hooks five buttons to show ads, load or buy a product, and open a dialog described by JSON.
 * The lifecycle callbacks pass start/stop, pause/resume and back presses on to the plugins.
 */
package com.galtevel.plugins;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import com.fennelia.chartboost.ChartboostPlugin;
import com.fennelia.common.AppHelper;
import com.fennelia.inapppurchase.BillingPlugin;
import com.fennelia.pushnotifications.PushNotifications;
import com.fennelia.utilities.FenneliaUI;
import com.fennelia.vungle.VunglePlugin;

public class Main extends Activity {
	private static final String TAG = Main.class.getName();

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// This runs before every plugin call in this activity, so any plugin that reads the
		// activity from AppHelper finds it already set.
		AppHelper.setActivity(this);
		
		//Init Plugin Chartboost
		ChartboostPlugin.init("YOUR_CHARTBOOST_APP_ID","YOUR_CHARTBOOST_APP_SIGNATURE");
		// The "postRound" location cached here must match the string that the button below checks
		// and shows.
		ChartboostPlugin.cacheInterstitial("postRound");
		
		Button bc = (Button) findViewById(R.id.ShowChartboostAds);
		bc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				Log.i("MainActivity", "hasCachedInterstitial:"+ChartboostPlugin.hasCachedInterstitial("postRound"));
				// If nothing is cached, the tap only logs the false result.
				if(ChartboostPlugin.hasCachedInterstitial("postRound"))
				{
					ChartboostPlugin.showInterstitial("postRound");
				}
			}
		});
		
		
		//Plugin Vungle (Video)
		VunglePlugin.initWithAppId("YOUR_VUNGLE_APP_ID");
		
		Button bv = (Button) findViewById(R.id.showVungleAds);
		bv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				Log.i("MainActivity", "isVideoAvailable:"+VunglePlugin.isVideoAvailable());
				// As with the interstitial, the advert is shown only when the plugin reports a
				// video is ready; otherwise the tap just logs.
				if(VunglePlugin.isVideoAvailable())
				{
	    			//display video advert
					VunglePlugin.displayAdvert();
				}
				
			}
		});
		
		
		
		//Register For Push
		PushNotifications.registerForRemoteNotifications("YOUR_GCM_SENDER_ID");
		
		
		//Load Products
		Button blpp = (Button) findViewById(R.id.loadProductsPlugin);
		blpp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// This is the same product ID that the purchase button below buys.
				String [] products = {"com.galtevel.plugins.premium"};
				
				BillingPlugin.RequestProducts(products);
				
			}
		});
		
		//Purchase Products
		Button bppp = (Button) findViewById(R.id.purchaseProductPlugin);
		bppp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BillingPlugin.PurchaseProduct("com.galtevel.plugins.premium");
				
			}
		});
		
		//Showing a dialog
				

		Button bsd = (Button) findViewById(R.id.showDialog);
		bsd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// The JSON gives the dialog title, message, and cancel button label, plus a target
				// and function name to call on cancel. An otherButtons array adds two more
				// buttons, each with its own title, target and function.
				String parameters = "{\"title\":\"My Title\"," +
						   "\"message\":\"My Body Message\"," +
						   "\"cancelButtonTitle\":\"Cancel\"," +
						   "\"cancelTarget\":\"Panel\"," +
						   "\"cancelFunction\":\"OnCancelBuyPremium\"," +
						   "\"otherButtons\":[" +
						   				"{" +
						   					"\"title\":\"Premium\"," +
											"\"target\":\"Panel\"," +
											"\"function\":\"OnMoreInfo\"" +
										"}," +
										"{" +
											"\"title\":\"Update\"," +
											"\"target\":\"Panel\"," +
											"\"function\":\"OnUpdate\"" +
										"}" +
									"]"+
						   "}";
				
				FenneliaUI.showAlertDialog(parameters);
			}
		});
		
	}

	@Override public void onDestroy() {super.onDestroy();}
	@Override protected void onStart() {
		super.onStart();
		// Paired with ChartboostPlugin.stop in onStop.
		ChartboostPlugin.start();

		// This runs on every onStart, not only on the first creation, so billing is started again
		// each time the activity becomes visible.
		BillingPlugin.StartInAppBilling("YOUR_GOOGLE_PLAY_LICENSE_KEY");
		
	}
	@Override protected void onStop() {
		super.onStop();
		ChartboostPlugin.stop();
	}
	
	@Override
	public void onBackPressed() {
		// A true result means the plugin took the back press, so the default back action is
		// skipped; false falls through to super.
		if (ChartboostPlugin.backPressed()){} else {super.onBackPressed();}
	}
	@Override protected void onPause() {
		super.onPause();
		VunglePlugin.pause();
		// Each plugin pause here has a matching resume call in onResume.
		PushNotifications.pause();
	}
	@Override protected void onResume() {
		super.onResume();
		VunglePlugin.resume();
		PushNotifications.resume();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Returning true makes the inflated menu show.
		return true;
	}
	
	
	
}
