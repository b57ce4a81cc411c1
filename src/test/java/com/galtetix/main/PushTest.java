/*
 * Checks GCM from end to end under Robolectric: registration at start, the UpdateToken call
 * carrying the id and the padded device id, and incoming pushes that pass through
 * GcmBroadcastReceiver and GcmService to a notification. push sends the broadcast and checks that
 * the wake lock is held while the service is pending and released after it runs. It then returns
 * the only notification posted.
 */
package com.galtetix.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;

import com.galtetix.Model.ModelBase;
import com.galtetix.SPower.R;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTest {

	@Test
	public void startRegistersForPushAndSendsTheIdAndSetTokenSendsItAgain() throws Exception {
		// RegisterId is static, so it is reset for the wait to see this test's registration.
		ModelBase.RegisterId = null;
		startApp(null);
		assertTrue(runUntil(() -> ModelBase.RegisterId != null));
		// Asks again for the id; the app must have stored the same value.
		String id = GoogleCloudMessaging.getInstance(activity).register(activity.getString(R.string.GCMKey));
		assertEquals(id, ModelBase.RegisterId);
		// The id is kept in the EventListActivity preferences together with the app version 1.
		SharedPreferences gcm = activity.getSharedPreferences("EventListActivity", Context.MODE_PRIVATE);
		assertEquals(id, gcm.getString(EventListActivity.PROPERTY_REG_ID, ""));
		assertEquals(1, gcm.getInt("appVersion", 0));

		// sent on registration, with no page message (the stand-in keeps only validly signed calls)
		assertTrue(runUntil(() -> !server.accepted("UpdateToken").isEmpty()));
		Map<String, String> sent = server.accepted("UpdateToken").get(0);
		assertEquals(id, sent.get("Token"));
		// The 12-character device id gets four zeros in front to make 16.
		assertEquals("00005f2c9a1e7b3d", sent.get("Uuid"));

		// setToken sends exactly the same fields again.
		post("setToken:2:[]");
		assertTrue(runUntil(() -> server.accepted("UpdateToken").size() == 2));
		assertEquals(sent, server.accepted("UpdateToken").get(1));
	}

	/** Delivers a push as GCM does and runs the service that the receiver starts; returns its notification. */
	private Notification push(Intent message) {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clearing first means that exactly one posted notification belongs to this push.
		notifications.cancelAll();
		// The action is what routes the broadcast to the GCM receiver.
		app.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE"));
		shadowOf(Looper.getMainLooper()).idle();
		// The receiver only started the service; it runs below.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmService.class.getName(), started.getComponent().getClassName());
		// The lock is held from the start of the service until it completes.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		// handleIntent runs the service's work synchronously on this thread.
		Robolectric.buildIntentService(GcmService.class, started).create().handleIntent();
		// Release shows that the service completed the wakeful intent.
		assertFalse(lock.isHeld());
		List<Notification> posted = shadowOf(notifications).getAllNotifications();
		assertEquals(1, posted.size());
		return posted.get(0);
	}

	@Test
	public void pushMessageIsNotifiedAndOpensItsEvent() {
		// EventID arrives as the string "3", yet the opened intent must carry the int 3.
		Notification n = push(new Intent().putExtra("aps", "{\"alert\":\"Doors open\"}").putExtra("EventID", "3"));
		assertEquals("Doors open", shadowOf(n).getContentText());
		Intent opens = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(EventListActivity.class.getName(), opens.getComponent().getClassName());
		// -1 would mean the extra was missing or had another type.
		assertEquals(3, opens.getIntExtra("EventID", -1));

		// Error types are notified with their own prefixes instead of a message.
		n = push(new Intent().putExtra("message_type", GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR));
		assertTrue(shadowOf(n).getContentText().toString().startsWith("Send error: "));
		n = push(new Intent().putExtra("message_type", GoogleCloudMessaging.MESSAGE_TYPE_DELETED));
		assertTrue(shadowOf(n).getContentText().toString().startsWith("Deleted messages on server: "));

		// an intent with no extras notifies nothing
		Robolectric.buildIntentService(GcmService.class, new Intent()).create().handleIntent();
		Application app = RuntimeEnvironment.getApplication();
		// Still one: the previous push's notification stays, since push clears only before its own
		// broadcast.
		assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}
}
