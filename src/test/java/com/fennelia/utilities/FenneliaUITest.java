/*
 * Checks that FenneliaUI.showAlertDialog builds an AlertDialog from a JSON description. The title
 * and message come from their fields and the cancel button takes the negative slot. The first and
 * second otherButtons take the positive and neutral slots, in that order. A click on a button
 * sends that button's function to its target through Unity with an empty message. PARAMETERS holds
 * one cancel button and two other buttons, so all three slots are checked.
 */
package com.fennelia.utilities;

import static com.fennelia.TestSupport.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.fennelia.common.AppHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FenneliaUITest {

	/** The parameters Main's showDialog button builds. */
	private static final String PARAMETERS = "{\"title\":\"My Title\",\"message\":\"My Body Message\","
			+ "\"cancelButtonTitle\":\"Cancel\",\"cancelTarget\":\"Panel\",\"cancelFunction\":\"OnCancelBuyPremium\","
			+ "\"otherButtons\":[{\"title\":\"Premium\",\"target\":\"Panel\",\"function\":\"OnMoreInfo\"},"
			+ "{\"title\":\"Update\",\"target\":\"Panel\",\"function\":\"OnUpdate\"}]}";

	@Test
	public void dialogShowsItsButtonsAndEachSendsItsFunctionToItsTarget() {
		// The dialog needs a live activity to show on, and AppHelper supplies that activity.
		AppHelper.setActivity(Robolectric.buildActivity(Activity.class).setup().get());

		FenneliaUI.showAlertDialog(PARAMETERS);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

		assertEquals("My Title", shadowOf(dialog).getTitle().toString());
		assertEquals("My Body Message", shadowOf(dialog).getMessage().toString());
		assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertEquals("Premium", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Update", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());

		// One click is made per dialog, and a new dialog is shown for the cancel click, so each
		// button is pressed on a fresh dialog.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		FenneliaUI.showAlertDialog(PARAMETERS);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Messages read as "target.function: message", in click order, and the message part is
		// empty for dialog buttons.
		assertEquals(Arrays.asList("Panel.OnUpdate: ", "Panel.OnCancelBuyPremium: "), unityMessages());
	}
}
