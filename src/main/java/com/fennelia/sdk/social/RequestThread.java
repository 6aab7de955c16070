package com.fennelia.sdk.social;

import android.os.Bundle;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.fennelia.common.Json;
import com.fennelia.common.UtilMap;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;

/**
 * Makes a Graph API request with the shared session off the UI thread and sends its JSON answer,
 * or {"error": message}, to the "Fennelia" object's method named by the callback.
 */
public class RequestThread extends Thread {
	private final String graphPath;
	private final Bundle parameters;
	private final String httpMethod;
	private final String callback;

	public RequestThread(String graphPath, Bundle parameters, String httpMethod, String callback) {
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.httpMethod = httpMethod;
		this.callback = callback;
	}

	@Override
	public void run() {
		// A missing method is a GET, as in the Graph API.
		HttpMethod method = httpMethod == null ? HttpMethod.GET : HttpMethod.valueOf(httpMethod.toUpperCase(Locale.US));
		// executeAndWait blocks, which is why this runs on its own thread.
		Response response = new Request(FenneliaSDKFacebook.session, graphPath, parameters, method).executeAndWait();
		// On success the raw response text is passed on unchanged.
		String result = response.getError() == null ? response.getRawResponse()
				: Json.toJson(UtilMap.toMap("error", response.getError().getErrorMessage())).toString();
		FenneliaSDKFacebook.log("INFO - RequestThread " + graphPath + ": " + result);
		UnityPlayer.UnitySendMessage("Fennelia", callback, result);
	}
}
