/*
 * Forwards a fired alarm to NotificationService and copies every extra, so the service sees the
 * values put on the alarm when it was scheduled.
 */
package com.galtetix.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarm set for a favourite and starts NotificationService with its extras.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(context, NotificationService.class);
		service.putExtras(intent.getExtras());
		context.startService(service);
	}
}
