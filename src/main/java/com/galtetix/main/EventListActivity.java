/*
 * Hosts a WebView that shows a locally stored HTML app and acts as its native bridge. The page's
 * JavaScript sends calls through the JavascriptHandler as "type:callbackId:json" strings. loadUrl
 * dispatches each call to MainModel or to a local feature, and the answer goes back by evaluating
 * a resultForCallback call in the page on the UI thread. onResume asks the model for the app and,
 * on the first completed callback, loads index.html with any EventID from the launching intent.
 * Shake detection uses the best sensor found in onCreate and is active while shaking is true; its
 * player callbacks play audio and notify the page, and GCM ids are cached in preferences tied to
 * the app version code.
 */
package com.galtetix.main;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galtetix.BusinessEntity.BEEventList;
import com.galtetix.Enum.EnumAPIType;
import com.galtetix.Enum.EnumResourceType;
import com.galtetix.Enum.EnumShake;
import com.galtetix.Model.MainModel;
import com.galtetix.Model.ModelBase;
import com.galtetix.SPower.R;
import com.galtetix.TiUtil.Util;
import com.galtetix.iface.IAPICallback;
import com.galtetix.iface.ILoad;
import com.galtetix.iface.ISoundPlay;
import com.galtetix.object.APICallback;
import com.galtetix.object.JavascriptHandler;
import com.galtetix.shake.AccerlerationSensor;
import com.galtetix.shake.AngularSensor;
import com.galtetix.shake.LinearAcceleratorSensor;
import com.galtetix.view.FlickerView;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class EventListActivity extends Activity {
	private SharedDialog dialog;
	/**
	 * Preference key under which onResume stores "1" and onPause stores "0" in the default shared
	 * preferences.
	 */
	public static String onForeground = "ONFORE";
	public static String ServiceMessage = "SERVICEMASSEAGE";
	public static String ServiceMessageContent = "SERVICEMASSEAGE";
	/**
	 * Set from the optional second value of the getServerTime callback; being static, it outlives
	 * this activity instance.
	 */
	public static Long CurrentTimeDiff = 0l;
	/**
	 * Audio1 and Audio2 are file names relative to the audio resource folder; startShake sets them
	 * and PlaySound1/PlaySound2 play them.
	 */
	private String Audio1;
	private String Audio2;
	private MainModel model;
	private Context context;

	private final String indexPath = "/app/index.html";
	/**
	 * Query appended to index.html on the first load; it stays empty unless the intent carried a
	 * positive EventID, e.g. 42 gives "?EventID=42".
	 */
	private String redirection = "";

	public static final String EXTRA_MESSAGE = "message";
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * GCM sender ID, read from resources when registering.
	 */
	public String SENDER_ID;

	/**
	 * Tag used on log messages.
	 */
	static final String TAG = "GCM";

	TextView mDisplay;
	GoogleCloudMessaging gcm;

	AtomicInteger msgId = new AtomicInteger();
	String regid;
	private static EnumShake mode;
	private SensorManager sensorManager;
	private SensorEventListener sensorListener;
	private WebView myBrowser;
	/**
	 * True from startShake until stopShake. onPause removes the listener but leaves this set, so
	 * onWindowFocusChanged can re-register it; pulse calls are ignored while it is false.
	 */
	private boolean shaking = false;
	/**
	 * Makes loadMain run only on the first completed callGetApp callback, so later resumes do not
	 * reload the page.
	 */
	private boolean init = true;

	private void setRedirection() {
		Bundle b = this.getIntent().getExtras();
		if (b != null) {
			// A missing EventID defaults to -1, and zero or negative values leave redirection
			// empty. This runs in onCreate, before onResume triggers the first load.
			int eventId = b.getInt("EventID", -1);
			if (eventId > 0) {
				redirection = "?EventID=" + eventId;
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView, so this order cannot change.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_event_list);
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.loadingBar);
		progressBar.setProgressDrawable(getResources().getDrawable(
				R.drawable.progressbar));

		model = new MainModel(this);

		myBrowser = (WebView) findViewById(R.id.mybrowser);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// The gyroscope is preferred, then linear acceleration, then the raw accelerometer;
		// StartShake switches on this one-time choice.
		if (sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null)
			mode = EnumShake.AngularSpeed;
		else if (sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION) != null)
			mode = EnumShake.LinearAccerleration;
		else
			mode = EnumShake.Accerleration;
		context = this;

		// The handler passes page calls to loadJS, which wraps loadUrl so that an exception from a
		// malformed message is printed and dropped.
		JavascriptHandler handler = new JavascriptHandler(loadJS);
		myBrowser.addJavascriptInterface(handler, "androidHandler");
		WebSettings webSettings = myBrowser.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabasePath("/data/data/" + this.getPackageName()
				+ "/databases/");
		webSettings.setBuiltInZoomControls(false);
		// Together with clearCache in loadMain, this makes each load read the page files anew.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// another app.
		myBrowser.setWebViewClient(new WebViewClient());
		// Returning true consumes the long press, so the WebView's own long-press handling never
		// runs.
		myBrowser.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});

		initListener();
		printHashKey();
		// GCM
		mDisplay = (TextView) findViewById(R.id.gcm_test);

		// checkPlayServices may show a resolution dialog or finish the activity. A stored id for
		// the current version is reused; otherwise a new one is requested in the background.
		if (checkPlayServices()) {
			if (Util.Debug())
				findViewById(R.id.gcm_test).setVisibility(View.VISIBLE);
			gcm = GoogleCloudMessaging.getInstance(this);
			regid = getRegistrationId();
			if (regid.length() == 0) {
				registerInBackground();
			} else
				ModelBase.RegisterId = regid;
		} else {
			Log.i(EventListActivity.TAG,
					"No valid Google Play Services APK found.");
		}
		setRedirection();
	}

	public void printHashKey() {
		try {
			// Logs a Base64 SHA digest of each signing certificate of the named package. Any
			// failure, including the package not being installed, is swallowed.
			PackageInfo info = getPackageManager().getPackageInfo("sg.com.titansoft.spowerx", PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d("KeyHash:",
						Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (Exception e) {

		}
	}

	// message format: <api type>:<callback id>:<JSON parameters>
	public void loadUrl(String message) {
		Log.i("javascript", message);
		// The limit of 3 keeps colons inside the JSON in parts[2]. For example,
		// "getEventDetail:7:[12]" gives type getEventDetail, callback 7 and "[12]". A short
		// message or an unknown type throws, and loadJS catches it.
		String[] parts = message.split(":", 3);
		final Gson g = new Gson();
		final EnumAPIType type = EnumAPIType.valueOf(parts[0]);
		final int callbackId = Integer.parseInt(parts[1]);
		ArrayList<String> parameters = new ArrayList<String>();

		// Only a JSON array is read as a string list; any other third part leaves parameters
		// empty.
		if (parts[2].startsWith("["))
			parameters = g.fromJson(parts[2],
					new TypeToken<ArrayList<String>>() {
					}.getType());
		switch (type) {
		case getLanguage:
			model.callLang(new IAPICallback() {
				@Override
				public void Callback(Object... args) {
					// Results are wrapped in an array literal, so the page's resultForCallback
					// receives a single array argument.
					JSCallback(callbackId, "[" + g.toJson(args[0]) + "]");
				}
			});
			break;
		case getServerTime:
			model.callServerTime(new IAPICallback() {
				@Override
				public void Callback(Object... args) {
					// Unlike the other cases, args[0] is inserted as raw text rather than
					// JSON-encoded.
					JSCallback(callbackId, "[" + args[0].toString() + "]");

					if (args.length > 1)
						CurrentTimeDiff = (Long) args[1];
				}
			});
			break;
		case getEventList:
			// Moves the loading bar to 50 before the list request; finishLoading hides the overlay
			// once the list has been answered.
			setprogress(50);
			model.callEventList(new IAPICallback() {
				@Override
				public void Callback(Object... args) {
					BEEventList b = (BEEventList) args[0];
					JSCallback(callbackId, "[" + g.toJson(b.EventList.Events)
							+ "," + g.toJson(b.EventList.Images)
							+ "]");
					finishLoading();
				}
			});

			break;
		case getEventDetail:
			// The third part is read as a list of integers, and only the first is used; "[12]"
			// requests event 12.
			ArrayList<Integer> ids = g.fromJson(parts[2],
					new TypeToken<ArrayList<Integer>>() {}.getType());

			model.callEventDetail(new IAPICallback() {
				@Override
				public void Callback(Object... args) {
					// A null argument array is answered as "[null]", so the page's callback still
					// fires.
					if (args != null)
						JSCallback(callbackId, "[" + g.toJson(args[0]) + "]");
					else
						JSCallback(callbackId, "[null]");
					finishLoading();
				}
			}, ids.get(0));
			break;
		case startShake:
			// Expects at least two parameters: the audio file names for the two shake outcomes.
			Audio1 = parameters.get(0);
			Audio2 = parameters.get(1);
			StartShake();
			break;
		case stopShake:
			StopShake();
			break;
		case share:
			dialog = new SharedDialog(this);
			dialog.setText(parameters.get(0), parameters.get(1));
			dialog.show();
			break;
		case setToken:
			model.callUpdateToken(new IAPICallback() {
				@Override
				public void Callback(Object... args) {
				}
			});
			break;
		case getFavorites:
			// Favourites are stored as a JSON map from a string key to integer lists, and
			// parameters.get(0) picks the key. Arrays.asList wraps the list: {"5":[1,2]} with key
			// "5" gives [[1,2]], and a missing key gives [null].
			String favorites = model.getFavorite();

			if (!favorites.equals("")) {
				HashMap<String, List<Integer>> list = g.fromJson(favorites,
						new TypeToken<HashMap<String, ArrayList<Integer>>>() {
						}.getType());

				JSCallback(callbackId,
						g.toJson(Arrays.asList(list.get(parameters.get(0)))));
			} else
				JSCallback(callbackId, "[null]");
			break;
		case addFavorite:

			// Parameters are the event id, the activity id, the alarm title and the alarm time in
			// epoch milliseconds. In debug builds the time is replaced by five seconds from now.
			model.addFavorite(Integer.parseInt(parameters.get(0)),
					Integer.parseInt(parameters.get(1)), new IAPICallback() {
						@Override
						public void Callback(Object... args) {
						}
					});
			long time = Long.parseLong(parameters.get(3));

			if (Util.Debug())
				time = System.currentTimeMillis() + 5000;

			setAlarm(time, parameters.get(2), Integer.parseInt(parameters.get(0)), Integer.parseInt(parameters.get(1)));

			break;
		case removeFavorite:
			model.removeFavorite(Integer.parseInt(parameters.get(0)),
					Integer.parseInt(parameters.get(1)), new IAPICallback() {
						@Override
						public void Callback(Object... args) {
						}
					});
			break;
		case setStatus:
			model.callSetStatus(Integer.parseInt(parameters.get(0)),
					Integer.parseInt(parameters.get(1)),
					Integer.parseInt(parameters.get(2)), new IAPICallback() {
						@Override
						public void Callback(Object... args) {
						}
					});
			break;
		case log:
			model.callLog(parameters.get(0), parameters.get(1),
					new IAPICallback() {
						@Override
						public void Callback(Object... args) {
						}
					});
			break;
		case pulse:
			// Parameters are the image file name, the interval as an integer and the rhythm
			// string.
			if (shaking)
				PulseMode(parameters.get(0), Integer.parseInt(parameters.get(1)),
					parameters.get(2));
			break;
		case openLink:
			OpenLink(parameters.get(0));
			break;
		case getAdvertisementList:
			model.callGetAdvertisement(new IAPICallback() {
				@Override
				public void Callback(Object... args) {
					JSCallback(callbackId, "[" + g.toJson(args[0]) + ","
							+ g.toJson(args[1]) + "]");
				}
			});
			break;
		default:
			Log.e("javascript", parts[0] + " didn't be handled");
			break;
		}
	}

	public void OpenLink(String url) {
		// ACTION_VIEW hands the URL to whatever app handles it, outside this WebView.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(browserIntent);
	}

	/**
	 * Interval and rhythm are set on the calling thread, while the source and start are posted
	 * with runOnUiThread. The image path is the model's image resource folder plus src.
	 */
	public void PulseMode(final String src, int interval, String rhythm) {
		final FlickerView v = (FlickerView) findViewById(R.id.flickView);
		v.setInterval(interval);
		v.setRhythm(rhythm);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				v.setSource(model.getResourcesPath(EnumResourceType.image) + "/" + src);
				v.start();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// dialog exists only after a share call; activity results are forwarded to it so it can
		// finish its sharing flow.
		if (dialog != null)
			dialog.FacebookResult(this, requestCode, resultCode, data);
	}

	private void StartShake() {
		shaking = true;
		// Each add method first unregisters the current listener, so repeated starts, such as from
		// onWindowFocusChanged, never stack listeners.
		switch (mode) {
		case LinearAccerleration:
			addAcceleratorSensor();
			break;
		case AngularSpeed:
			addAngularSensor();
			break;
		case Accerleration:
			addAccelerationSensor();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys always adjust the music stream, show the system volume UI and are consumed;
		// other keys get default handling.
		boolean result = true;
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			break;
		default:
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	private void setAlarm(long time, String title, int EventID, int ActivityID) {
		// With AlarmManager.RTC the alarm fires at this wall-clock time but does not wake a
		// sleeping device. The receiver gets the title and EventID as extras.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		Intent intent = new Intent(this, AlarmReceiver.class);
		Bundle b = new Bundle();
		b.putString("title", title);
		b.putInt("EventID", EventID);
		intent.putExtras(b);
		// one alarm per favourite activity: the request code keeps the others from being replaced
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, ActivityID,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(),
				pendingIntent);
	}

	private void StopShake() {
		// Clearing the flag also stops later pulse calls from restarting the flicker.
		shaking = false;
		sensorManager.unregisterListener(sensorListener);
		StopFlick();
	}

	private void StopFlick() {
		final FlickerView v = (FlickerView) findViewById(R.id.flickView);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				v.stop();
			}
		});
	}

	/**
	 * Every sensor variant feeds the same player, so the shake outcomes reach the page in the same
	 * way whichever sensor is used.
	 */
	private void addAngularSensor() {
		sensorManager.unregisterListener(sensorListener);
		sensorListener = new AngularSensor(player);
		sensorManager.registerListener(sensorListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
				SensorManager.SENSOR_DELAY_FASTEST);
	}

	private void addAccelerationSensor() {
		sensorManager.unregisterListener(sensorListener);
		sensorListener = new AccerlerationSensor(player);
		sensorManager.registerListener(sensorListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_FASTEST);
	}

	private void addAcceleratorSensor() {
		sensorManager.unregisterListener(sensorListener);
		sensorListener = new LinearAcceleratorSensor(player);
		sensorManager.registerListener(sensorListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION),
				SensorManager.SENSOR_DELAY_FASTEST);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("activiry", "onResume");
		
		saveOnForeValue("1");

		// Update calls show the blocking overlay, stop any shake and, when a second value is
		// present, set the progress. Callback loads the page only while init is still true.
		model.callGetApp(new APICallback() {
			@Override
			public void Update(Object... args) {
				showBlockLoading();
				StopShake();
				if(args.length > 1)
				setprogress(Integer.parseInt(args[1].toString()));
			}

			@Override
			public void Callback(Object... args) {
				Log.i("callback", "callGetApp");
				if (init) {
					loadMain(redirection);
					init = false;
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i("actvity", "onPause");
		
		// shaking is left unchanged, so a shake session resumes through onWindowFocusChanged.
		sensorManager.unregisterListener(sensorListener);
		sensorListener = null;
		
		saveOnForeValue("0");
	}
	
	private void saveOnForeValue(String value)
    {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putString(EventListActivity.onForeground, value);
		// commit writes synchronously, so the flag is stored before onResume or onPause returns.
		editor.commit(); 
    }

	/**
	 * Given to each sensor listener; the two methods are the two shake outcomes. Each one plays
	 * its audio on channel 0 or 1, stops the flicker and calls the page's shake('0') or
	 * shake('1').
	 */
	private final ISoundPlay player = new ISoundPlay() {
		@Override
		public void PlaySound1() {
			PlaySound(0, Audio1);
			StopFlick();
			CallAPIJS("shake('0')");
		}

		@Override
		public void PlaySound2() {
			PlaySound(1, Audio2);
			StopFlick();
			CallAPIJS("shake('1')");
		}

		@Override
		public void Toast(String x) {

		}
	};

	// receives calls coming from the page's JavaScript interface
	private final ILoad loadJS = new ILoad() {
		@Override
		public void loadurl(String url) {
			try {
				loadUrl(url);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	
	/**
	 * Carries one answer for the page; para must be valid JavaScript text because it is spliced
	 * into the script as is.
	 */
	protected class JSCallback implements Runnable {
		private final int callbackId;
		private final String para;

		public JSCallback(int c, String p) {
			callbackId = c;
			para = p;
		}

		@Override
		public void run() {
			// For callback 7 and para ["en"], this evaluates resultForCallback(7,["en"]) in the
			// page.
			myBrowser.loadUrl("javascript:titan.api.resultForCallback(" + callbackId + "," + para + ");");
			Log.d("logInAPP","javascript:titan.api.resultForCallback(" + callbackId + "," + para + ");");
		}
	}

	protected void JSCallback(int callbackId, String para) {
		// Posted with runOnUiThread, so model callbacks may call this from any thread.
		runOnUiThread(new JSCallback(callbackId, para));
	}

	public void loadMain(String query) {
		// Loads only if index.html exists under the model's base path; otherwise it logs and the
		// current page stays.
		if (new File(model.getBasePath() + indexPath).exists()) {
			if (shaking)
				StopShake();
			// The false argument clears only the in-memory cache, leaving files on disk.
			myBrowser.clearCache(false);
			myBrowser.loadUrl("file://" + model.getBasePath() + indexPath
					+ query);
		} else {
			Log.e("activity", model.getBasePath() + indexPath + " not found");
		}
	}

	public void loadMain() {
		loadMain("");
	}

	public void finishLoading() {
		findViewById(R.id.loading).setVisibility(View.GONE);
	}

	/**
	 * Shows the shared loading layer as a dark transparent overlay; showBlockLoading shows the
	 * same layer with a full background image. finishLoading hides both.
	 */
	public void showLoading() {

		RelativeLayout r = (RelativeLayout) findViewById(R.id.loading);
		r.setBackgroundDrawable(null);
		r.setBackgroundColor(getResources().getColor(R.color.blackTransparent));
		r.setVisibility(View.VISIBLE);
	}

	public void showBlockLoading() {

		RelativeLayout r = (RelativeLayout) findViewById(R.id.loading);
		r.setBackgroundDrawable(getResources().getDrawable(R.drawable.loading_bg));
		r.setVisibility(View.VISIBLE);
	}

	public void setprogress(int progress) {
		ProgressBar pb = (ProgressBar) findViewById(R.id.loadingBar);
		pb.setProgress(progress);
	}

	public void initListener() {
		// Tapping the flicker view stops it locally and tells the page through stopPulse().
		FlickerView v = (FlickerView) findViewById(R.id.flickView);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlickerView x = (FlickerView) v;
				x.stop();
				CallAPIJS("stopPulse()");
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back first walks the page's own history and leaves the activity only when there is none.
		if (myBrowser.canGoBack())
			myBrowser.goBack();
		else
			super.onBackPressed();
	}

	private void PlaySound(int index, String path) {
		Util.PlaySound(index, model.getResourcesPath(EnumResourceType.audio) + "/" + path);
	}

	private void CallAPIJS(final String func) {
		// For example, "resume()" becomes javascript:titan.api.resume().
		myBrowser.loadUrl("javascript:titan.api." + func);
		Log.i("javascript", func);
	}

	// GCM
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// Any result other than success returns false. Recoverable errors show a dialog with
		// request code 9000; otherwise the activity finishes.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGcmPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		// The version code is stored next to the id so getRegistrationId can reject the id after
		// an app update. The static RegisterId makes it available to the model.
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
		ModelBase.RegisterId = regId;
	}

	/**
	 * Gets the current registration ID for application on GCM service, if there
	 * is one.
	 * 
	 * @return registration ID, or empty string if there is no stored
	 *         registration ID or the app version has changed since it was
	 *         stored.
	 */
	public String getRegistrationId() {
		SharedPreferences prefs = getGcmPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.length() == 0) {
			Log.i(TAG, "Registration not found.");
			return "";
		}

		// The MIN_VALUE default cannot match a valid version code, so an id stored without a
		// version forces re-registration.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID and the app versionCode in the application's
	 * shared preferences.
	 */
	private void registerInBackground() {
		// gcm.register blocks, so it runs in doInBackground, and onPostExecute appends the outcome
		// to the debug text view on the UI thread. On an IOException nothing is stored, so the
		// next onCreate tries again.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					SENDER_ID = getResources().getString(R.string.GCMKey);
					regid = gcm.register(SENDER_ID);
					msg = "Device registered, registration ID=" + regid;

					// Persist the regID - no need to register again.
					storeRegistrationId(context, regid);

					// This runs after storeRegistrationId, so ModelBase.RegisterId already holds
					// the new id.
					sendRegistrationIdToBackend();
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				mDisplay.append(msg + "\n");
			}
		}.execute(null, null, null);
	}

	@Override
	protected void onDestroy() {
		Log.i("activity", "onDestroy()");
		super.onDestroy();
	}

	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private SharedPreferences getGcmPreferences(Context context) {
		// The preferences file is named after this class, separate from the default preferences
		// that saveOnForeValue uses.
		return getSharedPreferences(EventListActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			// The version code must rise with each release, which is what invalidates a cached
			// registration id.
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private void sendRegistrationIdToBackend() {
		model.callUpdateToken(null);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// When focus returns during a shake session, the listener removed in onPause is registered
		// again and the page is told resume().
		if (hasFocus) {
			if (shaking) {
				StartShake();
				CallAPIJS("resume()");
			}
		}
	}

}
