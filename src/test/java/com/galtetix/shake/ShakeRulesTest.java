/*
 * Calls the sensor listeners directly with built events and counts the sounds they ask for, then
 * checks the frames FlickerView builds from a rhythm. A sound plays once when a reading rises to
 * the threshold, and its sign chooses PlaySound1 or PlaySound2. No further sound plays until the
 * reading falls below the threshold.
 */
package com.galtetix.shake;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.galtetix.iface.ISoundPlay;
import com.galtetix.view.FlickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The rules under shaking and the pulse: the sensors' edge trigger and the flicker's frames. */
@RunWith(RobolectricTestRunner.class)
public class ShakeRulesTest {
	/**
	 * plays[0] counts PlaySound1 and plays[1] counts PlaySound2; JUnit makes a new instance for
	 * each test, so both start at zero.
	 */
	private final int[] plays = new int[2];
	private final ISoundPlay player = new ISoundPlay() {
		@Override
		public void PlaySound1() {
			plays[0]++;
		}

		@Override
		public void PlaySound2() {
			plays[1]++;
		}

		@Override
		public void Toast(String str) {
		}
	};

	private void shake(SensorEventListener sensor, float x, float y, float z) throws InterruptedException {
		Thread.sleep(15); // past the sensors' 10 ms delay
		// The event is always tagged as coming from an accelerometer, even for AngularSensor,
		// which still reacts to it.
		sensor.onSensorChanged(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), new float[] {x, y, z}).build());
	}

	@Test
	public void angularSpeedPlaysOneSoundPerRiseToItsThresholdBySign() throws Exception {
		AngularSensor sensor = new AngularSensor(player);
		// 7.4 stays under 7.5; 7.5 reaches it and plays sound 1; -9 comes while still above, so
		// nothing plays; 1 falls below and re-arms, so the next -9 plays sound 2.
		shake(sensor, 7.4f, 0, 0);
		assertArrayEquals(new int[] {0, 0}, plays);
		shake(sensor, 7.5f, 0, 0);
		shake(sensor, 0, -9f, 0);
		assertArrayEquals(new int[] {1, 0}, plays);
		shake(sensor, 1f, 0, 0);
		shake(sensor, 0, -9f, 0);
		assertArrayEquals(new int[] {1, 1}, plays);
	}

	@Test
	public void accelerationsPlayOneSoundPerRiseToTheirThresholdInG() throws Exception {
		SensorEventListener[] sensors = {new AccerlerationSensor(player), new LinearAcceleratorSensor(player)};
		float[] thresholds = {1.5f, 1f};
		for (int i = 0; i < 2; i++) {
			plays[0] = plays[1] = 0;
			// 1.5 g is about 14.71 m/s²: g-0.1 is under, g+0.1 plays sound 1, g+1 on y is still
			// above, then a drop followed by -g-0.1 on x plays sound 2.
			float g = thresholds[i] * SensorManager.GRAVITY_EARTH;
			shake(sensors[i], 0, 0, g - 0.1f);
			shake(sensors[i], 0, 0, g + 0.1f);
			shake(sensors[i], 0, g + 1f, 0);
			assertArrayEquals(new int[] {1, 0}, plays);
			shake(sensors[i], 0, 0, g - 0.1f);
			shake(sensors[i], -g - 0.1f, 0, 0);
			assertArrayEquals(new int[] {1, 1}, plays);
		}
	}

	@Test
	public void accelerationsIgnoreEventsWithinTheirDelayAfterASound() throws Exception {
		SensorEventListener[] sensors = {new AccerlerationSensor(player), new LinearAcceleratorSensor(player)};
		((AccerlerationSensor) sensors[0]).setDelay(300);
		((LinearAcceleratorSensor) sensors[1]).setDelay(300);
		Thread.sleep(300);
		for (SensorEventListener sensor : sensors) {
			// 20 m/s² passes both thresholds and plays sound 1; the second 20, about 30 ms later,
			// falls inside the 300 ms delay, so each sensor plays once.
			shake(sensor, 0, 0, 20f);
			shake(sensor, 0, 0, 0);
			shake(sensor, 0, 0, 20f);
		}
		assertArrayEquals(new int[] {2, 0}, plays);
	}

	@Test
	public void flickerFramesLastOneIntervalPerDigitOfTheRhythm() {
		FlickerView view = new FlickerView(RuntimeEnvironment.getApplication());
		view.setInterval(250);
		// Nonzero digits start frames and zeros lengthen the frame before them: 1 | 200 | 1 | 2
		// gives 250, 750, 250 and 250 ms.
		view.setRhythm("120012");
		view.setAnime();
		AnimationDrawable animation = (AnimationDrawable) view.getBackground();
		assertEquals(4, animation.getNumberOfFrames());
		int[] durations = new int[4];
		for (int i = 0; i < 4; i++)
			durations[i] = animation.getDuration(i);
		assertArrayEquals(new int[] {250, 750, 250, 250}, durations);
	}
}
