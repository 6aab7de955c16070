// Stand-in for the Facebook SDK 3's Session: Facebook can't be reached here. A session in a
// created state opens at once and calls its callbacks; opening one in another state throws
// UnsupportedOperationException. New permissions on an open session give OPENED_TOKEN_UPDATED, on
// one not open UnsupportedOperationException. The token stays cached in the app's preferences
// until closeAndClearTokenInformation, so a session built later starts CREATED_TOKEN_LOADED.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class Session {

	private static final String TOKEN_CACHE = "com.facebook.stand-in.TokenCache";
	private static final String TOKEN = "token";
	private static Session activeSession;

	private final SharedPreferences tokenCache;
	private final String applicationId;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state;
	private String accessToken;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private Session(Context context, String applicationId) {
		this.applicationId = applicationId;
		tokenCache = context.getSharedPreferences(TOKEN_CACHE, Context.MODE_PRIVATE);
		accessToken = tokenCache.getString(TOKEN, null);
		state = accessToken == null ? SessionState.CREATED : SessionState.CREATED_TOKEN_LOADED;
	}

	public static class Builder {
		private final Context context;
		private String applicationId;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Session build() {
			return new Session(context, applicationId);
		}
	}

	/**
	 * Unlike the Facebook SDK, this OpenRequest ignores the activity and the permissions it is
	 * given and keeps only the callback.
	 */
	public static class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		private StatusCallback callback;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
		}

		public NewPermissionsRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * Only the state is put in the bundle, under the cache key, unlike the SDK, which saves the
	 * whole session.
	 */
	public static void saveSession(Session session, Bundle bundle) {
		bundle.putSerializable(TOKEN_CACHE, session.state);
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void open(AccessToken token, StatusCallback callback) {
		open(token.token, callback);
	}

	public void openForRead(OpenRequest request) {
		open(accessToken, request == null ? null : request.callback);
	}

	/**
	 * Publishing opens exactly as reading does here, and no publish permissions are asked for.
	 */
	public void openForPublish(OpenRequest request) {
		openForRead(request);
	}

	public void requestNewReadPermissions(NewPermissionsRequest request) {
		if (!isOpened()) {
			throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not currently open.");
		}
		change(SessionState.OPENED_TOKEN_UPDATED, request.callback);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		requestNewReadPermissions(request);
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		tokenCache.edit().remove(TOKEN).commit();
		change(SessionState.CLOSED, null);
	}

	public void addCallback(StatusCallback callback) {
		callbacks.add(callback);
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	/** Logging in happens at once here, so no activity result is waited for. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	private void open(String token, StatusCallback callback) {
		if (state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED) {
			throw new UnsupportedOperationException("Session: an attempt was made to open a session that has a pending request.");
		}
		accessToken = token != null ? token : applicationId + "|" + UUID.randomUUID();
		tokenCache.edit().putString(TOKEN, accessToken).commit();
		change(SessionState.OPENED, callback);
	}

	private void change(SessionState newState, StatusCallback requestCallback) {
		state = newState;
		Set<StatusCallback> toCall = new LinkedHashSet<StatusCallback>(callbacks);
		if (requestCallback != null) {
			toCall.add(requestCallback);
		}
		for (StatusCallback callback : toCall) {
			callback.call(this, newState, null);
		}
	}
}
