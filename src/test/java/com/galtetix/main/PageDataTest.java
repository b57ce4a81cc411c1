/*
 * Sends the page's data requests against a running ApiServer and checks, for each one, the
 * javascript answer, the files saved under the app's private resources folder, and the versions or
 * timestamps kept in preferences. Several tests stop the server partway through to show that
 * cached data still answers and that missing data answers null.
 */
package com.galtetix.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import com.galtetix.Model.ModelBase;
import com.galtetix.SPower.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The page's data: language, server time, events, event details and advertisements. */
@RunWith(RobolectricTestRunner.class)
public class PageDataTest extends AppTest {

	/**
	 * Downloads are expected under the private app folder, for example resources/images or
	 * resources/audios.
	 */
	private File resources(String type) {
		return new File(activity.getDir("app", Context.MODE_PRIVATE), "resources/" + type);
	}

	@Test
	public void languageOfTheDeviceLocaleReachesThePageAndItsVersionIsKept() throws Exception {
		startApp(null);
		// The first question is asked at version 0, and the answer's version 1 is stored under
		// LangKey.
		String first = send("getLanguage:1:[]");
		assertTrue(first.startsWith("javascript:titan.api.resultForCallback(1,[{\"Code\":\"en-us\""));
		assertEquals("1", stored().getString(ModelBase.LangKey, ""));
		// asked at version 1: NoUpdated, answered from the cache
		assertEquals(first.replace("(1,", "(2,"), send("getLanguage:2:[]"));
		// no cache for another locale at that version: asked again at version 0
		Locale.setDefault(Locale.TAIWAN);
		// A changed default locale makes the cached answer unusable, so the server must be asked
		// again.
		assertTrue(send("getLanguage:3:[]").startsWith("javascript:titan.api.resultForCallback(3,[{\"Code\":\"zh-tw\""));
	}

	@Test
	public void serverTimeReachesThePageAndEveryFifthSampleSetsTheTimeDiff() throws Exception {
		// Clearing the shared samples and setting a known value lets the loop see that the first
		// four samples leave the value unchanged.
		ModelBase.numbers.clear();
		EventListActivity.CurrentTimeDiff = 123456789L;
		startApp(null);
		// Captures the single number in the answer array, the server time in milliseconds.
		Pattern answer = Pattern.compile("resultForCallback\\(\\d,\\[(\\d+)\\]\\);");
		for (int i = 1; i <= 5; i++) {
			assertEquals(123456789L, (long) EventListActivity.CurrentTimeDiff);
			Matcher m = answer.matcher(send("getServerTime:" + i + ":[]"));
			assertTrue(m.find());
			// The answer must lie within 2 s of the local clock.
			assertEquals(System.currentTimeMillis(), Long.parseLong(m.group(1)), 2000);
		}
		// server and app share this machine's clock
		assertEquals(0, EventListActivity.CurrentTimeDiff, 1000);
	}

	@Test
	public void eventsAndTheirNewOrChangedImagesReachThePageAndTheCachedListServesOffline() throws Exception {
		startApp(null);
		// Event 1 has its icon skipped, event 2 is fetched and its timestamp is updated, and event
		// 3, with no entry, is fetched.
		stored().edit().putString("images-1", "2027-01-01T00:00:00") // unchanged
				.putString("images-2", "2026-01-01T00:00:00").commit(); // changed since
		String url = send("getEventList:2:[]");
		assertTrue(url.contains("\"Name\":\"Spring Concert\"") && url.contains("\"FileName\":\"event3_bg.png\""));
		assertFalse(new File(resources("images"), "event1_icon.png").exists());
		assertTrue(new File(resources("images"), "event1_bg.png").exists());
		assertTrue(new File(resources("images"), "event3_bg.png").exists());
		// The stored timestamp now equals the server's.
		assertEquals("2027-01-01T00:00:00", stored().getString("images-2", ""));
		assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
		// The list's version 5 is kept, so a later call can ask for changes only.
		assertEquals("5", stored().getString(ModelBase.EVENTLISTKEY, ""));

		// With no server, the cached list still answers.
		server.stop();
		assertTrue(send("getEventList:3:[]").contains("\"Name\":\"Spring Concert\""));
	}

	@Test
	public void eventDetailReachesThePageAfterItsImagesAndAudiosAreDownloaded() throws Exception {
		startApp(null);
		// The answer comes only after the event's images are saved.
		String url = send("getEventDetail:4:[2]");
		assertTrue(url.contains("\"Name\":\"Summer Festival\"") && url.contains("\"Rhythm\":"));
		assertTrue(new File(resources("images"), "event2_icon.png").exists());
		// The loading bar is left at 50 once the answer has arrived.
		assertEquals(50, ((ProgressBar) activity.findViewById(R.id.loadingBar)).getProgress());
		assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
		// The audio files may arrive after the answer, so they are polled with runUntil rather
		// than checked at once.
		assertTrue(runUntil(() -> new File(resources("audios"), "sound1.wav").exists()
				&& new File(resources("audios"), "sound2.wav").exists()));
	}

	@Test
	public void eventDetailWithoutConnectionOrCacheAnswersNullAndToasts() throws Exception {
		startApp(null);
		server.stop();
		// With no connection and no cache, the answer holds a single null and a noconnection toast
		// is shown.
		assertEquals("javascript:titan.api.resultForCallback(5,[null]);", send("getEventDetail:5:[1]"));
		assertEquals(activity.getString(R.string.noconnection), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eventDetailMissingFromTheAnswerAtVersionZeroAnswersNull() throws Exception {
		startApp(null);
		// The cache holds an answer for event 1 with no detail in it, stored under the key with
		// the current locale.
		stored().edit().putString("GetEventDetail?Lang=" + ModelBase.getLocale() + "&id=1&", "{\"Error\":0}").commit();
		server.stop();
		// The deadline caps the wait at five seconds even if the looper never falls quiet, which
		// the three-second quiet rule alone would not do.
		long end = System.nanoTime() + 5_000_000_000L;
		String answer = "javascript:titan.api.resultForCallback(8,[null]);";
		// post is used instead of send so that the wait uses this deadline.
		post("getEventDetail:8:[1]");
		runUntil(() -> loaded.contains(answer) || System.nanoTime() > end);
		assertTrue(loaded.contains(answer));
	}

	@Test
	public void advertisementsAndTheirImagesReachThePage() throws Exception {
		startApp(null);
		String url = send("getAdvertisementList:6:[]");
		assertTrue(url.contains("\"Url\":\"https://example.com/ad1\"") && url.contains("\"FileName\":\"ad2.png\""));
		// The image named in the list is downloaded as well.
		assertTrue(new File(resources("images"), "ad2.png").exists());
	}
}
