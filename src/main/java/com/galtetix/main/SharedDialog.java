/*
 * Shows a borderless dialog whose three buttons share a text and URL through Facebook, Twitter or
 * LINE. setText has to be called before a button is pressed, because every share reads the stored
 * Text and Url fields. Twitter and LINE receive an ACTION_SEND intent that is started for a result
 * on the host, so the Context given to the constructor must be an Activity. The Facebook helper is
 * created on the first tap and reused after that; its completion closes the dialog through
 * facebookFinish.
 */
package com.galtetix.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.Toast;

import com.galtetix.SPower.R;
import com.galtetix.iface.IAPICallback;
import com.galtetix.object.FacebookShare;

import java.util.List;

public class SharedDialog extends Dialog {
	/**
	 * Package and chat-picker activity of LINE, targeted directly so that the send opens LINE
	 * itself.
	 */
	public static final String LINE_PACKAGE_NAME = "jp.naver.line.android";
	public static final String LINE_CLASS_NAME = "jp.naver.line.android.activity.selectchat.SelectChatActivity";
	/**
	 * FacebookResult uses these request codes to tell LINE and Twitter results apart.
	 */
	public static final int TwitterRequestCode = 12345;
	public static final int LineRequestCode = 22222;
	private String Url;
	private String Text;
	private Context c;
	private FacebookShare facebook;


	public SharedDialog(Context context) {
		super(context);
		c = context;
	}
	
	/**
	 * Call this from the host activity's onActivityResult. Facebook sees every result, while a
	 * cancelled LINE or Twitter share closes the dialog.
	 */
	public void FacebookResult(Activity c,int requestCode, int resultCode, Intent data){
		Log.e("facebook","FacebookResult");
		// Null until the Facebook button has been pressed once, so results that arrive before then
		// are not forwarded.
		if(facebook!=null)
			facebook.session.onActivityResult(c, requestCode, resultCode, data);
		
		if (requestCode == LineRequestCode && resultCode == Activity.RESULT_CANCELED)
		{
			dismiss();
		}
		
		if (requestCode == TwitterRequestCode && resultCode == Activity.RESULT_CANCELED)
		{
			dismiss();
		}
		

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This call must come before setContentView, because requesting a window feature after
		// content is added throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sharedialog);
		// Colour 0 is fully transparent, so the layout shows without the default dialog frame.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		initListener();
	}

	private void initListener() {
		// The sharedialog layout must define btnFacebook, btnTwitter and btnLine, or setting their
		// listeners throws.
		ImageButton btnFacebook = (ImageButton) findViewById(R.id.btnFacebook);
		btnFacebook.setOnClickListener(facebookShare);

		ImageButton btnTwitter = (ImageButton) findViewById(R.id.btnTwitter);
		btnTwitter.setOnClickListener(twitterShare);

		ImageButton btnLine = (ImageButton) findViewById(R.id.btnLine);
		btnLine.setOnClickListener(lineShare);
	}

	private final View.OnClickListener facebookShare = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Created once and kept, so later taps reuse the same helper with the Url and Text
			// captured at the first tap.
			if (facebook == null) {
				facebook = new FacebookShare((Activity)c,Url,Text);
				facebook.setOnCallback(facebookFinish);
			}
			facebook.Share();
		}
	};

	private final IAPICallback facebookFinish = new IAPICallback() {
		@Override
		public void Callback(Object... result) {
			// Runs when FacebookShare reports completion; the result arguments are ignored.
			dismiss();
			Toast.makeText(getContext(), R.string.publish_finish, Toast.LENGTH_LONG).show();
		}
	};

	private final View.OnClickListener twitterShare = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			shareTwitter(Text);
		}
	};

	private final View.OnClickListener lineShare = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			sendTextLine();
		}
	};

	/**
	 * Stores the values every share reads; if it is never called, the shared text becomes "null
	 * null".
	 */
	public void setText(String url, String text) {
		Text = text;
		Url = url;
	}

	public void sendTextLine() {

		// Checking the install first means a missing app produces a message rather than an
		// unresolved intent.
		if (checkInstalled(LINE_PACKAGE_NAME)) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setClassName(LINE_PACKAGE_NAME, LINE_CLASS_NAME);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, Text + " " + Url);
			((Activity)c).startActivityForResult(intent, LineRequestCode);
		} else {
			Toast.makeText(c, R.string.LINEActivityNotFound,Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Scans every installed application for an exact package-name match and stops at the first
	 * hit; returns false when none matches.
	 */
	private boolean checkInstalled(String packagename) {
		boolean found = false;
		PackageManager pm = c.getPackageManager();
		final List<ApplicationInfo> m_appList = pm.getInstalledApplications(0);

		for (final ApplicationInfo ai : m_appList) {
			if (ai.packageName.equals(packagename)) {
				found = true;
				break;
			}
		}
		return found;
	}

	private void shareTwitter(String text) {

		try {
			// Create the new Intent using the 'Send' action.
			Intent share = new Intent(Intent.ACTION_SEND);
			// Set the MIME type
			share.setType("*/*");

			// Add the text and URL to the intent.
			share.putExtra(Intent.EXTRA_TEXT, Text + " " + Url);
			// no new task: a result would come back cancelled at once
			share.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// Lists every activity that can handle a send of any MIME type.
			List<ResolveInfo> activityList = c.getPackageManager().queryIntentActivities(share, 0);

			for (int i = 0, l = activityList.size(); i < l; i++) {
				ResolveInfo app = activityList.get(i);
				// contains is case-sensitive, so only a lower-case "twitter" in the activity class
				// name matches.
				if (app.activityInfo.name.contains("twitter")) {
					// Set the activity which should handle that intent
					// Picks the correct activity (in this case Twitter)
					ActivityInfo activity = app.activityInfo;
					share.setClassName(activity.applicationInfo.packageName, activity.name);
					((Activity)c).startActivityForResult(share, TwitterRequestCode);
					// Returning here skips the error message once a match has been launched.
					return;	
				}
			}
			// Reached when no handler matched; an exception, for example from starting the
			// activity, shows the same message.
			twitterError();
		} catch (Exception ex) {
			ex.printStackTrace();
			twitterError();
		}
	}
	
	public void twitterError(){
		Toast.makeText(c, R.string.TwitterActivityNotFound, Toast.LENGTH_LONG).show();
	}
}
