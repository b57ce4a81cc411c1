/*
 * Static helpers used across the app: form POSTs and file downloads over HttpURLConnection, zip
 * extraction, statistics on long samples, MD5 hex digests, sound playback and status-bar
 * notifications. The network and zip methods all go through open, readAll and copy. As a result,
 * every request gets the same timeouts, and every transfer is checked against the announced length
 * where there is one. Failures are logged and reported through the return value rather than
 * thrown. PlaySound keeps one MediaPlayer per slot in a static array, guarded by the class lock
 * that its completion listener also takes.
 */
package com.galtetix.TiUtil;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.galtetix.BusinessEntity.BEAPIObject;
import com.galtetix.SPower.BuildConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Util {
	/** The player of each shake sound, index 0 and 1. */
	private static final MediaPlayer[] players = new MediaPlayer[2];

	/**
	 * POSTs para as a form body to url; success only when the server answers 200.
	 */
	public static BEAPIObject APIResult(String url, String para) {
		// The result stays as created unless the answer is 200 and complete, so Content and
		// success are only ever set together; a non-200 code, a short body or any IOException
		// leaves both unset.
		BEAPIObject result = new BEAPIObject();
		try {
			HttpURLConnection conn = open(url);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			// para is sent exactly as given, so the caller must already have URL-encoded its names
			// and values.
			out.write(para.getBytes("UTF-8"));
			out.close();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK && readAll(conn, body)) {
				result.Content = body.toString("UTF-8");
				result.success = true;
			}
			conn.disconnect();
		} catch (IOException e) {
			Log.e("APIResult", url + " " + e);
		}
		return result;
	}

	/**
	 * Saves what url serves into path; true only when all of it was written.
	 */
	public static boolean Download(String url, String path) {
		File file = new File(path);
		try {
			HttpURLConnection conn = open(url);
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				FileOutputStream out = new FileOutputStream(file);
				boolean complete = readAll(conn, out);
				out.close();
				if (complete)
					return true;
			}
		} catch (IOException e) {
			Log.e("Download", url + " " + e);
		}
		// Reached on every failure, including a non-200 answer, so a partial download, or an
		// earlier file already at path, is deleted.
		file.delete();
		return false;
	}

	/**
	 * Extracts every entry of the zip file under destDir, folders included.
	 */
	public static boolean Unzip(String zip, String destDir) {
		try {
			ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File file = new File(destDir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					// Creates the parent folders too, for entries whose folder entry is missing or
					// comes later in the archive.
					file.getParentFile().mkdirs();
					FileOutputStream out = new FileOutputStream(file);
					// copy stops at the end of the current entry, because ZipInputStream returns
					// -1 there until getNextEntry moves on.
					copy(in, out);
					out.close();
				}
			}
			in.close();
			return true;
		} catch (IOException e) {
			Log.e("Unzip", zip + " " + e);
			return false;
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Allows 10 s to connect and 20 s between reads; after that an IOException ends the call
		// and the caller logs it.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		return conn;
	}

	/** Copies the answer's body into out; true when all that the server announced arrived. */
	private static boolean readAll(HttpURLConnection conn, OutputStream out) throws IOException {
		// This is -1 when the server sends no length, as with chunked answers, and then any amount
		// counts as complete; if 500 bytes are announced and 480 arrive, the result is false.
		long expected = conn.getContentLengthLong();
		long read = copy(conn.getInputStream(), out);
		return expected < 0 || read == expected;
	}

	private static long copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		long total = 0;
		int n;
		// read returns -1 at the end of the stream; total counts the bytes actually written.
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
			total += n;
		}
		return total;
	}

	public static void createDirs(File base, String path) {
		new File(base, path).mkdirs();
	}

	public static long getAVG(List<Long> numbers) {
		long sum = 0;
		for (long n : numbers)
			sum += n;
		// Integer division rounds toward zero: 10, 11, 12 and 13 sum to 46 and give 11. An empty
		// list throws ArithmeticException.
		return sum / numbers.size();
	}

	/** Standard deviation of numbers around avg. */
	public static double getSD(List<Long> numbers, long avg) {
		double sum = 0;
		for (long n : numbers)
			sum += (double) (n - avg) * (n - avg);
		// Divides by the count, not by the count minus one: sqrt(6 / 4) is about 1.22. An empty
		// list gives NaN.
		return Math.sqrt(sum / numbers.size());
	}

	/** The one of x, y and z with the largest absolute value, its sign kept. */
	public static double MaxAbs(double x, double y, double z) {
		double max = x;
		// Strict comparisons keep the earlier argument on ties: (3, -5, 5) gives -5.
		if (Math.abs(y) > Math.abs(max))
			max = y;
		if (Math.abs(z) > Math.abs(max))
			max = z;
		return max;
	}

	/** MD5 of the string's UTF-8 bytes as 32 lowercase hex digits. */
	public static String MD5encode(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			// Wrapped as unchecked so callers need no try block; MD5 and UTF-8 are both required
			// on every Java platform.
			throw new RuntimeException(e);
		}
	}

	public static boolean Debug() {
		return BuildConfig.DEBUG;
	}

	/**
	 * Plays the audio file; a new sound at an index replaces the one still playing there.
	 */
	public static synchronized void PlaySound(final int index, String path) {
		// An index other than 0 or 1 throws before the try. Releasing the old player stops its
		// sound and frees it before the slot is reused.
		if (players[index] != null)
			players[index].release();
		final MediaPlayer player = new MediaPlayer();
		players[index] = player;
		try {
			player.setDataSource(path);
			player.prepare();
			// The listener is set before start. It clears the slot only if the slot still holds
			// this player, so a finished sound never drops a newer one.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					synchronized (Util.class) {
						if (players[index] == mp)
							players[index] = null;
					}
					mp.release();
				}
			});
			player.start();
		} catch (Exception e) {
			Log.e("PlaySound", path + " " + e);
		}
	}

	public static void sendNotification(int icon, Context context, String title, String message, Class<?> activity) {
		// Uses 0 as both the request code and the notification id, so each such call replaces the
		// previous id-0 notification.
		notify(icon, context, title, message, new Intent(context, activity), 0);
	}

	public static void sendNotification(int icon, Context context, String title, String message, Class<?> activity, int EventID) {
		Intent intent = new Intent(context, activity);
		intent.putExtra("EventID", EventID);
		// EventID serves as both the request code and the notification id: there is one
		// notification per event, and a later one for the same event replaces it.
		notify(icon, context, title, message, intent, EventID);
	}

	private static void notify(int icon, Context context, String title, String message, Intent intent, int id) {
		// Required because context may be a service or a receiver, and starting an activity from
		// those needs a new task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_UPDATE_CURRENT refreshes the extras of a pending intent already held under the same
		// request code, so tapping shows the latest event.
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(icon)
				.setContentTitle(title)
				.setContentText(message)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setAutoCancel(true)
				.setContentIntent(contentIntent);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(id, builder.build());
	}
}
