// Stand-in for Google Play services' GoogleApiClient: Google's sign-in can't be reached here. A
// client built with the app's server client id connects, as the service would, on the main thread
// after connect(); one without a client id fails with DEVELOPER_ERROR. disconnect() drops a
// pending connection.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	private final String serverClientId;
	private final ConnectionCallbacks callbacks;
	private final OnConnectionFailedListener failedListener;
	private boolean connecting;
	private boolean connected;

	private GoogleApiClient(Builder builder) {
		serverClientId = builder.serverClientId;
		callbacks = builder.callbacks;
		failedListener = builder.failedListener;
	}

	public static class Builder {
		private String serverClientId;
		private ConnectionCallbacks callbacks;
		private OnConnectionFailedListener failedListener;

		public Builder(Context context) {
		}

		/** The OAuth client id of the app's server, which sign-in is asked for. */
		public Builder setServerClientId(String serverClientId) {
			this.serverClientId = serverClientId;
			return this;
		}

		/**
		 * This replaces any earlier callbacks, while the real builder adds each one.
		 */
		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			this.callbacks = callbacks;
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			this.failedListener = listener;
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}

	public void connect() {
		connecting = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (!connecting) {
					return;
				}
				connecting = false;
				if (serverClientId == null || serverClientId.length() == 0) {
					failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.DEVELOPER_ERROR));
				} else {
					connected = true;
					callbacks.onConnected(null);
				}
			}
		});
	}

	public void disconnect() {
		connecting = false;
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}
}
