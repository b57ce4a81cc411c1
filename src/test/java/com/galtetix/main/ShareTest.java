package com.galtetix.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;

import com.galtetix.SPower.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest extends AppTest {

	/**
	 * Each test must call startApp first; the command gives the URL, then the text, and the dialog
	 * it opens is the latest one.
	 */
	private Dialog share() throws Exception {
		post("share:1:[\"http://127.0.0.1/e/1\",\"Join me\"]");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void facebookPublishesThroughItsSessionToastsAndCloses() throws Exception {
		startApp(null);
		Dialog dialog = share();
		dialog.findViewById(R.id.btnFacebook).performClick();
		assertEquals(activity.getString(R.string.publish_finish), ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void twitterAndLineGetTextAndUrlOrToastThatTheyAreMissing() throws Exception {
		startApp(null);
		Dialog dialog = share();
		dialog.findViewById(R.id.btnLine).performClick();
		assertEquals(activity.getString(R.string.LINEActivityNotFound), ShadowToast.getTextOfLatestToast());
		dialog.findViewById(R.id.btnTwitter).performClick();
		assertEquals(activity.getString(R.string.TwitterActivityNotFound), ShadowToast.getTextOfLatestToast());

		// For LINE, an installed package with that name is enough.
		PackageInfo line = new PackageInfo();
		line.packageName = SharedDialog.LINE_PACKAGE_NAME;
		shadowOf(activity.getPackageManager()).installPackage(line);
		// Twitter is found by resolving a send intent of any type to an activity, and the app
		// launches that activity's class.
		ResolveInfo twitter = new ResolveInfo();
		twitter.activityInfo = new ActivityInfo();
		twitter.activityInfo.packageName = "com.twitter.android";
		twitter.activityInfo.name = "com.twitter.composer.twitterComposerActivity";
		twitter.activityInfo.applicationInfo = new ApplicationInfo();
		twitter.activityInfo.applicationInfo.packageName = "com.twitter.android";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND).setType("*/*"), twitter);

		dialog.findViewById(R.id.btnTwitter).performClick();
		ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(SharedDialog.TwitterRequestCode, sent.requestCode);
		assertEquals("com.twitter.composer.twitterComposerActivity", sent.intent.getComponent().getClassName());
		// The text comes first, then a space and the URL.
		assertEquals("Join me http://127.0.0.1/e/1", sent.intent.getStringExtra(Intent.EXTRA_TEXT));

		dialog.findViewById(R.id.btnLine).performClick();
		sent = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(SharedDialog.LineRequestCode, sent.requestCode);
		assertEquals(SharedDialog.LINE_CLASS_NAME, sent.intent.getComponent().getClassName());
		assertEquals("Join me http://127.0.0.1/e/1", sent.intent.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(dialog.isShowing());
		// Robolectric sends this result back under the request code the intent was started with,
		// LineRequestCode here.
		shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_CANCELED, null);
		assertFalse(dialog.isShowing());
	}
}
