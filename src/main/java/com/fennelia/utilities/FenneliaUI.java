package com.fennelia.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.fennelia.common.AppHelper;
import com.fennelia.common.Json;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.Map;

/**
 * Native user interface called from Unity.
 */
public class FenneliaUI {

	/**
	 * Shows an alert dialog described by JSON: "title", "message", "cancelButtonTitle",
	 * "cancelTarget", "cancelFunction" and "otherButtons", a list of {"title", "target", "function"}.
	 * Pressing a button sends its function to its target in Unity. An alert dialog has room for the
	 * cancel button and two others.
	 */
	public static void showAlertDialog(String parameters) {
		// Malformed JSON throws IllegalArgumentException on the caller's thread, before anything
		// is shown.
		final Map<String, Object> dialog = Json.fromJson(parameters, Map.class);
		final Activity activity = AppHelper.getActivity();
		// The dialog must be built and shown on the UI thread.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity)
						.setTitle((String) dialog.get("title"))
						.setMessage((String) dialog.get("message"));
				// The cancel button appears only when it has a title.
				if (dialog.get("cancelButtonTitle") != null) {
					builder.setNegativeButton((String) dialog.get("cancelButtonTitle"),
							sender((String) dialog.get("cancelTarget"), (String) dialog.get("cancelFunction")));
				}
				// Only the first two entries are used; any further ones are ignored.
				List<Map<String, Object>> others = (List<Map<String, Object>>) dialog.get("otherButtons");
				if (others != null && others.size() > 0) {
					// The first other button becomes the positive button and the second the
					// neutral one.
					builder.setPositiveButton((String) others.get(0).get("title"),
							sender((String) others.get(0).get("target"), (String) others.get(0).get("function")));
				}
				if (others != null && others.size() > 1) {
					builder.setNeutralButton((String) others.get(1).get("title"),
							sender((String) others.get(1).get("target"), (String) others.get(1).get("function")));
				}
				builder.show();
			}
		});
	}

	private static DialogInterface.OnClickListener sender(final String target, final String function) {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// UnityPlayer is reached only when the class is present, so buttons do nothing
				// outside Unity.
				if (AppHelper.isRunningOnUnity()) {
					// The message carries an empty string as its argument.
					UnityPlayer.UnitySendMessage(target, function, "");
				}
			}
		};
	}
}
