/*
 * Handles incoming Google Cloud Messaging intents on an IntentService worker thread and turns them
 * into notifications that open EventListActivity. onHandleIntent classifies the intent: send-error
 * and deleted types post a diagnostic notification built from the extras. A regular message is
 * parsed with Gson into a BEMessage, whose alert is posted with the EventID, and the default
 * notification sound is then played. After the branch, the intent is handed back to
 * GcmBroadcastReceiver.completeWakefulIntent.
 */
package com.galtetix.main;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.galtetix.BusinessEntity.BEMessage;
import com.galtetix.SPower.R;
import com.galtetix.TiUtil.Util;

import java.io.IOException;

public class GcmService extends IntentService {
    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;
    
    private class Payload{
    	public BEMessage aps;
    	public int EventID;
    }
    

    private NotificationManager mNotificationManager;
    public static final String TAG = "GCM";
    public GcmService() {
        super("GcmService");
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // getMessageType tells a send error, a deletion notice and a regular message apart, and
        // the branches below compare against those constants.
        String messageType = gcm.getMessageType(intent);

        // An intent without extras carries nothing to show, so it goes straight to completion.
        if (extras != null && !extras.isEmpty()) {
        	
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Util.sendNotification(R.drawable.ic_launcher, this, "GCM Notification", "Send error: " +
                        extras.toString(),EventListActivity.class);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Util.sendNotification(R.drawable.ic_launcher, this, "GCM Notification", "Deleted messages on server: " +
                        extras.toString(),EventListActivity.class);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            	
            	Gson gson = new Gson();
            	// Both the aps and EventID extras must be present, because get returns null for a
            	// missing key and toString on null throws; aps holds JSON text that Gson maps onto
            	// BEMessage.
            	BEMessage message =gson.fromJson(extras.get("aps").toString(), BEMessage.class);
            	String eventId = extras.get("EventID").toString();
            	// EventID arrives as text, for example "42", and is parsed to the int 42;
            	// non-numeric text throws NumberFormatException.
            	Util.sendNotification(R.drawable.ic_launcher, this, "SPower", message.alert,EventListActivity.class,Integer.parseInt(eventId));
            	playRingtone();
                Log.i(TAG, "Received: " + extras.toString());
            } else {
            	Log.e(TAG, "error");
            }
            
        }
        // Runs after whichever branch was taken, including the empty-extras case, so the receiver
        // that started this service can finish its wakeful handling.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }


	/**
	 * Reads the value stored under EventListActivity.onForeground in the default shared
	 * preferences, and returns an empty string when none was saved.
	 */
	public String GetOnFore() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		return sharedPref.getString(EventListActivity.onForeground,"");
	}
	
	/**
	 * Plays the default notification sound once on the notification stream, using a fresh
	 * MediaPlayer on each call.
	 */
	private void playRingtone() {
	    Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	    MediaPlayer mediaPlayer = new MediaPlayer();
	    try {            
	        mediaPlayer.setDataSource(this, ringtoneUri);
	        // The stream type has to be set before prepare for it to take effect.
	        mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
	        mediaPlayer.prepare();
	        // The player releases itself when playback ends, so no reference needs to be kept.
	        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	            @Override
	            public void onCompletion(MediaPlayer mp) {
	                mp.release();
	            }
	        });
	        mediaPlayer.start();
	    } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
	        e.printStackTrace();
	        // On any setup failure the player is released here, because the completion listener
	        // will never run.
	        mediaPlayer.release();
	    }
	}
}
