/*
 * Starts a fresh ApiServer before each test of its subclasses and stops it afterwards. stored
 * reads the private preferences file named by the preference string, where the model keeps its
 * versions and caches.
 */
package com.galtetix.main;

import android.content.SharedPreferences;

import com.galtetix.SPower.R;

import org.junit.After;
import org.junit.Before;

import stubserver.ApiServer;

/** A test of a job: the API server stand-in runs in-process while the app is driven. */
public abstract class AppTest extends PageDriver {
	protected ApiServer server;

	@Before
	public void startServer() throws Exception {
		server = ApiServer.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The model's stored values. */
	protected SharedPreferences stored() {
		return activity.getSharedPreferences(activity.getString(R.string.preference), 0);
	}
}
