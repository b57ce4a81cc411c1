/*
 * Shared driver for the tests and AppStart. startApp builds the activity and waits for its index
 * page; send and post hand messages to the page's JavaScript interface; await and runUntil step
 * the main looper while copying each newly loaded WebView URL into loaded. Every wait starts from
 * an index into loaded taken before the action, so only URLs caused by that action are searched.
 * Any wait gives up after three seconds in which no looper task ran.
 */
package com.galtetix.main;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.galtetix.SPower.R;
import com.galtetix.object.JavascriptHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for EventListActivity under Robolectric (shared by AppStart and the tests):
 * starts it as a launcher activity, hands page messages to androidHandler and runs the main looper,
 * recording each URL that the app loads into its WebView.
 */
public abstract class PageDriver {
	protected ActivityController<EventListActivity> controller;
	protected EventListActivity activity;
	protected WebView browser;
	protected JavascriptHandler page;
	/** Every URL loaded into the WebView, in order. */
	protected final List<String> loaded = new ArrayList<>();

	/** Starts EventListActivity (create, start, resume, focus) and runs it until its page is loaded. */
	protected EventListActivity startApp(Intent intent) throws InterruptedException {
		// what a device has
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "5f2c9a1e7b3d");
		// Only URLs loaded after this point count, so a second start in the same test cannot match
		// the earlier index page.
		int from = loaded.size();
		controller = Robolectric.buildActivity(EventListActivity.class, intent)
				.create().start().resume().visible().windowFocusChanged(true);
		activity = controller.get();
		browser = activity.findViewById(R.id.mybrowser);
		// The object registered as androidHandler is fetched from the shadow, so messages reach it
		// directly.
		page = (JavascriptHandler) shadowOf(browser).getJavascriptInterface("androidHandler");
		await("/app/index.html", from);
		return activity;
	}

	/** Hands a page message to androidHandler, URL-encoded as the page does, and runs until its answer. */
	protected String send(String message) throws Exception {
		int from = loaded.size();
		post(message);
		// For "getEventList:2:[]" the id is "2", and the wait looks for "resultForCallback(2,";
		// the comma keeps id 2 from matching 20.
		return await("resultForCallback(" + message.split(":")[1] + ",", from);
	}

	/** Hands a page message to androidHandler, URL-encoded as the page does. */
	protected void post(String message) throws Exception {
		// Spaces become %20 rather than URLEncoder's plus sign.
		page.load(URLEncoder.encode(message, "UTF-8").replace("+", "%20"));
	}

	/**
	 * Runs until a URL that holds part is loaded (at index from or later in loaded), and returns it
	 * (null after three quiet seconds).
	 */
	protected String await(String part, int from) throws InterruptedException {
		// Gives null if runUntil gives up first.
		runUntil(() -> find(part, from) != null);
		return find(part, from);
	}

	private String find(String part, int from) {
		for (int i = from; i < loaded.size(); i++)
			if (loaded.get(i).contains(part))
				return loaded.get(i);
		return null;
	}

	/**
	 * Runs the main looper a task at a time, recording each URL loaded, until done, or until nothing
	 * has happened for three seconds.
	 */
	protected boolean runUntil(BooleanSupplier done) throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long quietSince = System.nanoTime();
		while (true) {
			String url = shadowOf(browser).getLastLoadedUrl();
			// Compares by identity rather than equals, so only a newly stored URL string is
			// appended, not the same one seen again.
			if (url != null && (loaded.isEmpty() || url != loaded.get(loaded.size() - 1)))
				loaded.add(url);
			if (done.getAsBoolean())
				return true;
			// quietSince moves only when a task has run, so idle polling counts toward the three
			// seconds.
			if (System.nanoTime() - quietSince > 3_000_000_000L)
				return false;
			if (looper.isIdle()) {
				// The short sleep lets background threads finish HTTP and file work and post their
				// results.
				Thread.sleep(5);
				continue;
			}
			looper.runOneTask();
			quietSince = System.nanoTime();
		}
	}
}
