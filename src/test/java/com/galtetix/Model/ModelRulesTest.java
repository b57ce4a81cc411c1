/*
 * Checks ModelBase's rules under Robolectric without the page: signature order, padding of the
 * Android id into the static UUID, the private cal averaging of server-time samples, and the
 * branches of CallAPIRunnable. The API test runs first against a live ApiServer and then after
 * stopping it. It shares one cache map across calls, so later calls see what earlier ones saved.
 */
package com.galtetix.Model;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import com.galtetix.BusinessEntity.BEAPPInfo;
import com.galtetix.SPower.R;
import com.galtetix.iface.IDataSource;
import com.galtetix.object.APIHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.ApiServer;

/** The model's rules: signatures, the device id, the server-time filter and the API call's branches. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * ANDROID_ID is written before the model is built, because building it is what sets the static
	 * UUID, as the padding test shows.
	 */
	private ModelBase<Activity> model(String androidId) {
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
		// The empty init keeps the subclass from doing any setup of its own, so only the base
		// constructor runs.
		return new ModelBase<Activity>(activity) {
			@Override
			void init() {
			}
		};
	}

	@Test
	public void signatureIsTheMD5OfTheValuesInTheirOrderAndTheSalt() {
		// Swapping the two values changes the digest, so the order of arguments matters.
		assertEquals("ea5a66ff096e46059b317fb897a672f9", ModelBase.getSignature("a", "b"));
		assertEquals("de328d8768e58ec30e3a4080b2a5a6f5", ModelBase.getSignature("b", "a"));
	}

	@Test
	public void deviceIdIsPaddedWithZerosToSixteenCharacters() {
		// "abc123" has 6 characters, so 10 zeros are put in front to reach 16.
		model("abc123");
		assertEquals("0000000000abc123", ModelBase.UUID);
		// An 18-character id is kept whole, not cut to 16.
		model("0123456789abcdef01");
		assertEquals("0123456789abcdef01", ModelBase.UUID);
	}

	@Test
	public void serverTimeOffsetAveragesTheSamplesWithinOneDeviationOfTheMedian() throws Exception {
		ModelBase<Activity> model = model("abc123");
		// cal is private, so it is reached through reflection.
		Method cal = ModelBase.class.getDeclaredMethod("cal");
		cal.setAccessible(true);
		// numbers is static and shared across models and tests, so it is cleared before each set
		// of five samples.
		ModelBase.numbers.clear();
		// 1000 is far more than one deviation from the median 12, so only 10, 11, 12 and 13 count:
		// 46 / 4 gives 11.
		ModelBase.numbers.addAll(Arrays.asList(10L, 13L, 1000L, 11L, 12L));
		assertEquals(11L, cal.invoke(model));
		ModelBase.numbers.clear();
		// Here the spread is under one, so the lone 101 drops out and the four 100s average to
		// 100.
		ModelBase.numbers.addAll(Arrays.asList(100L, 101L, 100L, 100L, 100L));
		assertEquals(100L, cal.invoke(model));
	}

	/** Records which of its hooks the call reached. */
	private static class Recorder extends APIHandler<BEAPPInfo> {
		final List<String> calls = new ArrayList<>();

		Recorder() {
			super(BEAPPInfo.class);
		}

		@Override
		public void finish(BEAPPInfo result, boolean offline) {
			calls.add("finish " + result.Version + (offline ? " offline" : ""));
		}

		@Override
		public void Reload() {
			calls.add("Reload");
		}

		@Override
		public void onNetworkIssue() {
			calls.add("onNetworkIssue");
		}

		@Override
		public void onNoOfflineData() {
			calls.add("onNoOfflineData");
		}
	}

	private List<String> callGetApp(String version, final Map<String, String> cache) {
		Recorder recorder = new Recorder();
		// The Version query tells the server which version the caller already holds.
		String url = activity.getString(R.string.APIUrl) + activity.getString(R.string.API_GetAPP) + "?Version=" + version;
		// The map stands behind IDataSource, so the test sees exactly what the call saves and
		// reads.
		new CallAPIRunnable<>(url, activity, new IDataSource<String>() {
			@Override
			public String getValue(String key) {
				return cache.get(key);
			}

			@Override
			public void saveValue(String key, String value) {
				cache.put(key, value);
			}
		}, recorder).run();
		// run executes on this thread, and idling the main looper lets any hook posted there run
		// before calls is read.
		shadowOf(Looper.getMainLooper()).idle();
		return recorder.calls;
	}

	@Test
	public void apiCallCachesFreshDataAndFallsBackToTheCacheWhenNotUpdatedOrOffline() throws Exception {
		Map<String, String> cache = new HashMap<>();
		ApiServer server = ApiServer.start();
		try {
			// At version 0 the server sends version 3, which is cached and passed to finish.
			assertEquals(Arrays.asList("finish 3"), callGetApp("0", cache));
			// At version 3 nothing is newer, so the cached copy comes back with the offline flag.
			assertEquals(Arrays.asList("finish 3 offline"), callGetApp("3", cache));
			// Nothing newer and an empty cache leave only Reload.
			assertEquals(Arrays.asList("Reload"), callGetApp("3", new HashMap<String, String>()));
		} finally {
			server.stop();
		}
		// With the server stopped, the network issue is reported first, then the cache still
		// answers.
		assertEquals(Arrays.asList("onNetworkIssue", "finish 3 offline"), callGetApp("3", cache));
		// Offline with an empty cache ends in onNoOfflineData.
		assertEquals(Arrays.asList("onNetworkIssue", "onNoOfflineData"), callGetApp("3", new HashMap<String, String>()));
	}
}
