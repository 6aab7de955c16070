// Stand-in for the Facebook SDK 3's WebDialog: Facebook's dialogs can't be shown here. Without an
// open session a dialog completes with an error; with one it completes at once with the
// parameters it was given.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog {
	private final Session session;
	private final Bundle parameters;
	private final OnCompleteListener listener;

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private WebDialog(Session session, Bundle parameters, OnCompleteListener listener) {
		this.session = session;
		this.parameters = parameters;
		this.listener = listener;
	}

	public static class Builder {
		private final Session session;
		private final Bundle parameters;
		private OnCompleteListener listener;

		/**
		 * Context and action are ignored in this stub, while the SDK's dialog loads the page for
		 * that action.
		 */
		public Builder(Context context, Session session, String action, Bundle parameters) {
			this.session = session;
			this.parameters = parameters == null ? new Bundle() : parameters;
		}

		public Builder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(session, parameters, listener);
		}
	}

	public void show() {
		if (session == null || !session.isOpened()) {
			listener.onComplete(null, new FacebookException("An open session is required to show this dialog."));
		} else {
			listener.onComplete(new Bundle(parameters), null);
		}
	}
}
