/*
 * Stand-in for Google Play services' GCM client (not served as a usable jar). register() makes a
 * registration id for this device, app and sender without any network; getMessageType() reads the
 * push intent's "message_type" extra, as GCM delivers it.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds.length == 0)
			throw new IOException("MISSING_SENDER");
		String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String key = device + "/" + context.getPackageName() + "/" + String.join(",", senderIds);
		return "reg-" + UUID.nameUUIDFromBytes(key.getBytes("UTF-8"));
	}

	public String getMessageType(Intent intent) {
		// The action isn't checked here; the library returns null unless it is
		// com.google.android.c2dm.intent.RECEIVE.
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
