package com.fennelia.sdk.social;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.widget.WebDialog;
import com.fennelia.common.Json;
import com.fennelia.common.UtilMap;
import com.unity3d.player.UnityPlayer;

/**
 * Shows a Facebook dialog with the shared session and sends what it returns, or {"error": message},
 * to the "Fennelia" object's method named by the callback. It finishes once the dialog completes.
 */
public class DialogActivity extends Activity {

	/** Prefix of the extras: ".method", ".parameters" and ".callback". */
	public static final String extraPrefix = DialogActivity.class.getName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String method = getIntent().getStringExtra(extraPrefix + ".method");
		// May be null when the caller gave no parameters.
		Bundle parameters = getIntent().getBundleExtra(extraPrefix + ".parameters");
		final String callback = getIntent().getStringExtra(extraPrefix + ".callback");

		new WebDialog.Builder(this, FenneliaSDKFacebook.session, method, parameters)
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {
					public void onComplete(Bundle values, FacebookException error) {
						// An error takes precedence over values. Null values give {} through
						// fromBundle.
						Object result = error != null ? UtilMap.toMap("error", error.getMessage()) : UtilMap.fromBundle(values);
						// The callback names the method on the "Fennelia" object; the argument is
						// the JSON text.
						UnityPlayer.UnitySendMessage("Fennelia", callback, Json.toJson(result).toString());
						// Finishing here keeps the activity alive only while the dialog is shown.
						finish();
					}
				}).build().show();
	}
}
