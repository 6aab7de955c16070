// Stand-in for the Facebook SDK 3's Request: the Graph API can't be reached here. Without an open
// session a request answers an error; with one it answers from its input: the path, the method
// and the parameters it was given.
package com.facebook;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {
	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters == null ? new Bundle() : parameters;
		this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
	}

	public Response executeAndWait() {
		if (session == null || !session.isOpened()) {
			return new Response(null, new FacebookRequestError("An open session is required to make this request."));
		}
		try {
			JSONObject echo = new JSONObject();
			for (String key : parameters.keySet()) {
				echo.put(key, JSONObject.wrap(parameters.get(key)));
			}
			// Echoes its own input instead of asking the Graph API.
			return new Response(new JSONObject().put("graphPath", graphPath).put("httpMethod", httpMethod.name())
					.put("parameters", echo).toString(), null);
		} catch (JSONException e) {
			return new Response(null, new FacebookRequestError(e.getMessage()));
		}
	}
}
