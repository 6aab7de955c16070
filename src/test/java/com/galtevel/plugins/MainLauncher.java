package com.galtevel.plugins;

import static com.fennelia.TestSupport.bindStore;
import static com.fennelia.TestSupport.finishAsyncTasks;
import static com.fennelia.TestSupport.finishBilling;
import static com.fennelia.TestSupport.unityMessages;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.vending.billing.StandInBillingStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the sample app under Robolectric (mvn -q test -Dtest=MainLauncher) with the stand-in
 * store bound, and prints the buttons Main shows and what reached Unity while it started.
 */
@RunWith(RobolectricTestRunner.class)
public class MainLauncher {

	@Test
	public void launch() throws Exception {
		bindStore(new StandInBillingStore(RuntimeEnvironment.getApplication())
				.addProduct("inapp", "com.galtevel.plugins.premium", "$4.99", "Premium version"));
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Async tasks are finished first and billing second, so the messages that startup sends
		// are all in before they are printed.
		finishAsyncTasks();
		finishBilling();

		System.out.println("Main shows:");
		// The content frame holds the layout that was set, and child 0 is that layout's root. Only
		// buttons that sit directly under the root are listed. A button nested deeper is not
		// shown.
		ViewGroup content = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < content.getChildCount(); i++) {
			View child = content.getChildAt(i);
			if (child instanceof Button) {
				System.out.println("  [" + ((Button) child).getText() + "]");
			}
		}
		System.out.println("Reached Unity:");
		// These are the messages sent during startup and nothing later, because no button is
		// clicked.
		for (String message : unityMessages()) {
			System.out.println("  " + message);
		}
	}
}
