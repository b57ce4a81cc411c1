/*
 * Posts a notification for an upcoming event when the service is started, using the title and
 * EventID extras and the fixed comingEvent text; tapping it opens EventListActivity.
 */
package com.galtetix.main;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.galtetix.SPower.R;
import com.galtetix.TiUtil.Util;

public class NotificationService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// Started service only, so binding returns no interface.
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		// Any failure, such as a null intent or missing extras, is logged instead of being thrown.
		try {
			Bundle extras = intent.getExtras();
			String title = extras.get("title").toString();
			// getInt returns 0 when EventID is absent or was not stored as an int.
			int EventID = extras.getInt("EventID");
			Util.sendNotification(R.drawable.ic_launcher, getApplicationContext(), title, getResources().getString(R.string.comingEvent), EventListActivity.class, EventID);

		} catch (Exception ex) {
			Log.e("NotificationService", String.valueOf(ex.getLocalizedMessage()));

		}

	}
}
