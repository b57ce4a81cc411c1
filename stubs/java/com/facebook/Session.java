/*
 * Stand-in for the Facebook SDK's session (sign-in and publishing; the SDK is not served as a
 * usable jar). It opens at once and takes each post as published, with no network.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Session {

	public interface StatusCallback {
		void call(Session session, Exception error);
	}

	private boolean opened;

	/**
	 * The context is ignored here; the SDK's session reads the app id and cached token through it.
	 */
	public Session(Context context) {
	}

	public boolean isOpened() {
		return opened;
	}

	public void openForPublish(Activity activity, StatusCallback callback) {
		opened = true;
		callback.call(this, null);
	}

	public void publish(String message, String link, StatusCallback callback) {
		callback.call(this, opened ? null : new IllegalStateException("session not open"));
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}
}
