/*
 * Entry point for driving the app by hand: main runs the run test through JUnitCore, prints any
 * failure traces to standard error, and exits with 0 on success and 1 otherwise.
 */
package com.galtetix.main;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The start (not a test): runs EventListActivity under Robolectric, the Android host here, as Android
 * starts a launcher activity, against the running API server stand-in. Each line of standard input is
 * a page message such as "getEventList:1:[]", handed URL-encoded to androidHandler as the page would;
 * each javascript: URL that the app sends back to the page is printed.
 * Run from the project root as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends PageDriver {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(AppStart.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		startApp(null);
		// printed starts past the URLs loaded at startup, so only URLs caused by input lines are
		// echoed.
		int printed = loaded.size();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		while ((line = in.readLine()) != null) {
			// Blank lines are skipped. A line with no colon makes send throw, which ends the run
			// as a failure.
			if (line.trim().isEmpty())
				continue;
			send(line.trim());
			// Checks every URL loaded since the previous line; page loads that are not javascript:
			// URLs are not printed.
			for (; printed < loaded.size(); printed++)
				if (loaded.get(printed).startsWith("javascript:"))
					System.out.println(loaded.get(printed));
		}
	}
}
