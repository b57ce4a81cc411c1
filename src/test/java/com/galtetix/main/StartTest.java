/*
 * Checks start-up and key handling. The first start unpacks the page into the app's private
 * folder, loads it as a file URL and stores the app version. A later start from a notification
 * intent opens the same page with the EventID in its query. The second test covers the volume keys
 * and back.
 */
package com.galtetix.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.widget.ProgressBar;

import com.galtetix.Model.MainModel;
import com.galtetix.SPower.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

	@Test
	public void newAppVersionIsInstalledThenTheStoredPageOpensTheNotifiedEvent() throws Exception {
		startApp(null);
		String page = activity.getDir("app", Context.MODE_PRIVATE) + "/app/index.html";
		assertTrue(new File(page).exists());
		assertEquals("file://" + page, loaded.get(loaded.size() - 1));
		assertEquals("3", stored().getString(MainModel.AppKEY, ""));
		assertEquals(30, ((ProgressBar) activity.findViewById(R.id.loadingBar)).getProgress());

		Intent fromNotification = new Intent(RuntimeEnvironment.getApplication(), EventListActivity.class)
				.putExtra("EventID", 2);
		startApp(fromNotification);
		assertEquals("file://" + page + "?EventID=2", loaded.get(loaded.size() - 1));
	}

	@Test
	public void volumeKeysSetTheMusicVolumeAndBackGoesBackInThePage() throws Exception {
		startApp(null);
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Starting at 5 leaves room both ways, so each key press is seen to move the music volume
		// by one step.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		int volume = 5;
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(volume - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// Back goes back inside the page while the browser can; only when it can't does the
		// activity finish.
		shadowOf(browser).setCanGoBack(true);
		activity.onBackPressed();
		assertEquals(1, shadowOf(browser).getGoBackInvocations());
		assertFalse(activity.isFinishing());
		shadowOf(browser).setCanGoBack(false);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
