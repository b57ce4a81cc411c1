/*
 * Redirects each incoming GCM broadcast by re-targeting the same intent at GcmService, so the
 * service receives the push extras unchanged.
 */
package com.galtetix.main;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Hands each push on to GcmService, holding a wake lock until GcmService completes it.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		startWakefulService(context, intent.setClass(context, GcmService.class));
	}
}
