/*
 * Shares a fixed text and url. On an already open session Share publishes at once; otherwise it
 * first opens the session for publishing and publishes from that callback.
 */
package com.galtetix.object;

import android.app.Activity;
import android.util.Log;

import com.facebook.Session;
import com.galtetix.iface.IAPICallback;

/**
 * Publishes text and url as a post through a Facebook session, signing in first when needed.
 */
public class FacebookShare {
	public Session session;
	private Activity activity;
	private String Url;
	private String Text;
	private IAPICallback callback;

	public FacebookShare(Activity activity, String url, String text) {
		this.activity = activity;
		Url = url;
		Text = text;
		session = new Session(activity);
	}

	public void setOnCallback(IAPICallback callback) {
		this.callback = callback;
	}

	public void Share() {
		// The check runs on every call, so a second Share on the same object skips signing in.
		if (session.isOpened())
			publish();
		else
			session.openForPublish(activity, new Session.StatusCallback() {
				@Override
				public void call(Session s, Exception error) {
					if (error == null)
						publish();
					else
						Log.e("facebook", "open failed", error);
				}
			});
	}

	private void publish() {
		session.publish(Text, Url, new Session.StatusCallback() {
			@Override
			public void call(Session s, Exception error) {
				// Only success reaches the IAPICallback, with the url; failures of opening or
				// publishing are just logged, so the caller hears nothing about them.
				if (error != null)
					Log.e("facebook", "publish failed", error);
				else if (callback != null)
					callback.Callback(Url);
			}
		});
	}
}
