/*
 * Opens, runs one in-app purchase, and closes again. onCreate registers the activity with the
 * billing service and reads an integer "action" extra; for action 1 it asks the service to buy the
 * "productId" extra. onActivityResult offers the result to the billing service first, passes it to
 * the default handler if there is no service or the service declines it, and then finishes.
 */
package com.fennelia.inapppurchase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class BillingProxyActivity extends Activity {

    /** Tag used when logging */
    private static final String TAG = BillingProxyActivity.class.getName();
    
    /**
     * Value of the "action" extra that starts a purchase; other values reach the default branch
     * and do nothing.
     */
    private static final int PURCHASE_PRODUCT_ACTION = 1;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        Log.i(TAG, "launching proxy Activity");        
    	// Registered before the switch so the service already holds this activity when
    	// purchaseProduct runs.
    	BillingPlugin.getBillingService().setActivity(this);
        
        // Read the action that must be performed.
        int action = getIntent().getExtras().getInt("action");
        
        switch (action) {
		case PURCHASE_PRODUCT_ACTION:
			String productId = getIntent().getExtras().getString("productId");
	        BillingPlugin.getBillingService().purchaseProduct(productId);
			break;

		default:
			break;
		}
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "proxy onActivityResult intercepted. resultCode: " + resultCode);
    	if(BillingPlugin.getBillingService() == null) super.onActivityResult(requestCode, resultCode, data);
    	else if(!BillingPlugin.getBillingService().handleActivityResult(requestCode, resultCode, data)) {
    	    super.onActivityResult(requestCode, resultCode, data);
    	}
    	else {
    		Log.d(TAG, "onActivityResult handled by IABUtil.");
    	}
		// Called on every path, so the proxy closes after a single result.
		finish();
    }
    
}
