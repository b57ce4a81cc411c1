/*
 * Each test posts a page message and waits on ApiServer's record of accepted calls by endpoint. A
 * call counts only once it has arrived and passed the server's checks, and its fields are then
 * compared with the message's arguments. The favourite tests also follow the scheduled alarm
 * through AlarmReceiver into NotificationService.
 */
package com.galtetix.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.galtetix.Model.ModelBase;
import com.galtetix.SPower.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.Map;

/** Favourites, status, log and links: what the page hands to the app for the server or the system. */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest extends AppTest {

	/**
	 * Waits for exactly count accepted calls and returns the last one; if the count is never met,
	 * or is passed, the wait fails.
	 */
	private Map<String, String> accepted(String endpoint, int count) throws InterruptedException {
		assertTrue(runUntil(() -> server.accepted(endpoint).size() == count));
		return server.accepted(endpoint).get(count - 1);
	}

	@Test
	public void addedFavoriteIsStoredSentAndAlarmedThenItsEventIsNotified() throws Exception {
		startApp(null);
		// The arguments are the event id, the activity id, the name and a time in milliseconds.
		post("addFavorite:1:[\"1\",\"111\",\"Spring Concert\",\"1800000000000\"]");
		assertEquals("111", accepted("SetFavorites", 1).get("ActivityIDs"));
		// Favourites are stored as JSON mapping each event id to its activity ids.
		assertEquals("{\"1\":[111]}", stored().getString(ModelBase.FAVORITES, ""));
		assertEquals("javascript:titan.api.resultForCallback(2,[[111]]);", send("getFavorites:2:[\"1\"]"));

		Application app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Firing the alarm runs AlarmReceiver, which starts NotificationService.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
		// Running the service posts the notification for the favourite.
		Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
		List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		assertEquals("Spring Concert", shadowOf(posted.get(0)).getContentTitle());
		assertEquals(app.getString(R.string.comingEvent), shadowOf(posted.get(0)).getContentText());
		// The event id 1 from the favourite reaches the notification's intent.
		assertEquals(1, shadowOf(posted.get(0).contentIntent).getSavedIntent().getIntExtra("EventID", -1));
	}

	@Test
	public void repeatedFavoriteIsKeptTwiceAndRemovingTakesEveryCopy() throws Exception {
		startApp(null);
		post("addFavorite:1:[\"2\",\"121\",\"Summer Festival\",\"1800000000000\"]");
		accepted("SetFavorites", 1);
		post("addFavorite:2:[\"2\",\"122\",\"Summer Festival\",\"1800000000000\"]");
		accepted("SetFavorites", 2);
		post("addFavorite:3:[\"2\",\"121\",\"Summer Festival\",\"1800000000000\"]");
		// Duplicates are kept in the order they were added.
		assertEquals("121,122,121", accepted("SetFavorites", 3).get("ActivityIDs"));
		// one alarm for each favourite activity
		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// Three adds of two distinct activities leave two alarms.
		assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
		// Removing 121 drops both of its copies.
		post("removeFavorite:4:[\"2\",\"121\"]");
		assertEquals("122", accepted("SetFavorites", 4).get("ActivityIDs"));
		assertEquals("javascript:titan.api.resultForCallback(5,[[122]]);", send("getFavorites:5:[\"2\"]"));
	}

	@Test
	public void statusReachesTheServerSigned() throws Exception {
		startApp(null);
		post("setStatus:1:[\"1\",\"111\",\"12\"]");
		Map<String, String> sent = accepted("SetStatus", 1);
		// Each argument arrives under its own field: event, activity and selection.
		assertEquals("1", sent.get("EventID"));
		assertEquals("111", sent.get("ActivityID"));
		assertEquals("12", sent.get("SelectionID"));
	}

	@Test
	public void logReachesTheServerSigned() throws Exception {
		startApp(null);
		// The second argument is a JSON string escaped inside the message's JSON array.
		post("log:1:[\"openEvent\",\"{\\\"id\\\":3}\"]");
		Map<String, String> sent = accepted("Log", 1);
		assertEquals("openEvent", sent.get("Action"));
		// The server receives it with the escapes removed.
		assertEquals("{\"id\":3}", sent.get("Parameters"));
	}

	@Test
	public void openLinkStartsAViewOfTheUrl() throws Exception {
		startApp(null);
		post("openLink:1:[\"https://example.com/ad1\"]");
		// The URL is started as a view intent, with no server call.
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://example.com/ad1"), view.getData());
	}
}
