package com.galtetix.main;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.galtetix.SPower.R;
import com.galtetix.object.JavascriptHandler;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;

/**
 * The start (not a test): runs EventListActivity under Robolectric, the Android host here, as Android
 * starts a launcher activity, against the running API server stand-in. Each line of standard input is
 * a page message such as "getEventList:1:[]", handed URL-encoded to androidHandler as the page would;
 * each javascript: URL that the app sends back to the page is printed.
 * Run from the project root as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	private WebView browser;
	private String last;

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(AppStart.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		// what a device has
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "5f2c9a1e7b3d");
		EventListActivity activity = Robolectric.buildActivity(EventListActivity.class)
				.create().start().resume().visible().windowFocusChanged(true).get();
		browser = activity.findViewById(R.id.mybrowser);
		JavascriptHandler page = (JavascriptHandler) shadowOf(browser).getJavascriptInterface("androidHandler");
		runUntil("/app/index.html");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.trim().isEmpty())
				continue;
			page.load(URLEncoder.encode(line.trim(), "UTF-8").replace("+", "%20"));
			runUntil("resultForCallback(" + line.split(":")[1] + ",");
		}
	}

	/**
	 * Runs the main looper a task at a time, printing each javascript: URL that the app loads, until
	 * a loaded URL holds awaited or nothing has happened for three seconds.
	 */
	private void runUntil(String awaited) throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() - quietSince < 3000) {
			if (looper.isIdle()) {
				Thread.sleep(10);
				continue;
			}
			looper.runOneTask();
			quietSince = System.currentTimeMillis();
			String url = shadowOf(browser).getLastLoadedUrl();
			if (url != null && url != last) {
				last = url;
				if (url.startsWith("javascript:"))
					System.out.println(url);
				if (url.contains(awaited))
					return;
			}
		}
	}
}
