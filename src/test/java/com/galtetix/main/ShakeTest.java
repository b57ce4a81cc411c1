/*
 * Drives the activity with page commands under Robolectric and checks that shaking and the pulse
 * reach the sensors, the media player, the flicker view and the page. In the shake test the event
 * detail must first have downloaded its sounds. After that, startShake registers one sensor
 * listener, pausing removes it, regained window focus restores it and stopShake removes it again.
 * The pulse test shifts the static clock offset so that the rhythm's current slot is known.
 */
package com.galtetix.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;

import com.galtetix.SPower.R;
import com.galtetix.shake.AngularSensor;
import com.galtetix.view.FlickerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Shaking and the flicker pulse. */
@RunWith(RobolectricTestRunner.class)
public class ShakeTest extends AppTest {
	private static final String START = "startShake:2:[\"sound1.wav\",\"sound2.wav\"]";

	/**
	 * CurrentTimeDiff is static, so without this the pulse test's offset would carry into later
	 * tests run in the same JVM.
	 */
	@After
	public void resetTimeDiff() {
		EventListActivity.CurrentTimeDiff = 0L;
	}

	@Test
	public void shakeOfTheBestSensorPlaysItsSoundAndTellsThePageUntilStopped() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Kept so the event below comes from the gyroscope; even with an accelerometer present,
		// the listener registered is an AngularSensor.
		Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(gyroscope);
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Every media player the app creates is recorded, so the one started by the shake is the
		// last in the list.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		startApp(null);
		send("getEventDetail:1:[1]");
		File sound2 = new File(activity.getDir("app", Context.MODE_PRIVATE), "resources/audios/sound2.wav");
		// The detail's sounds arrive asynchronously in the app's private folder, so the test waits
		// for sound2.wav before shaking.
		assertTrue(runUntil(sound2::exists));
		// Robolectric's media player rejects a data source it has no info for; this makes the file
		// 200 ms long with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound2.getPath()), new ShadowMediaPlayer.MediaInfo(200, 0));

		post(START);
		assertTrue(shadowOf(sensors).getListeners().get(0) instanceof AngularSensor);
		// The largest axis is -9, past the 7.5 threshold that ShakeRulesTest shows and negative,
		// which picks the second sound.
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(gyroscope, new float[] {1f, -9f, 2f}).build());
		assertEquals("javascript:titan.api.shake('1')", shadowOf(browser).getLastLoadedUrl());
		ShadowMediaPlayer played = players.get(players.size() - 1);
		assertEquals(DataSource.toDataSource(sound2.getPath()), played.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, played.getState());

		controller.pause();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		// Window focus alone, with no resume call here, registers the listener again and tells the
		// page to resume.
		activity.onWindowFocusChanged(true);
		assertEquals(1, shadowOf(sensors).getListeners().size());
		assertEquals("javascript:titan.api.resume()", shadowOf(browser).getLastLoadedUrl());

		post("stopShake:3:[]");
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	@Test
	public void pulseShowsTheImageToTheRhythmUntilTapped() throws Exception {
		startApp(null);
		send("getEventList:1:[]");
		post(START);
		// the shared clock at the start of the rhythm's first slot
		EventListActivity.CurrentTimeDiff = 1000 - System.currentTimeMillis() % 200000;
		// "100000" acts as the interval in ms, as the step below shows; with rhythm "12" one cycle
		// is 2 × 100000 = 200000 ms, so the offset above puts the clock 1000 ms into a cycle's
		// first slot at any time.
		post("pulse:3:[\"event1_bg.png\",\"100000\",\"12\"]");
		shadowOf(Looper.getMainLooper()).idle();
		FlickerView flicker = activity.findViewById(R.id.flickView);
		assertEquals(View.VISIBLE, flicker.getVisibility());
		assertNotNull(flicker.getDrawable());
		assertEquals(0, flicker.getImageAlpha());
		// Clock and main looper both move one interval, into the second slot, where the image is
		// opaque.
		EventListActivity.CurrentTimeDiff += 100000;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100000));
		assertEquals(255, flicker.getImageAlpha());

		flicker.performClick();
		assertFalse(flicker.isFlicking());
		assertEquals(View.GONE, flicker.getVisibility());
		assertEquals("javascript:titan.api.stopPulse()", shadowOf(browser).getLastLoadedUrl());
	}
}
