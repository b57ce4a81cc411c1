/*
 * Unzips every entry of the given maps on a background thread, with the key as the archive and the
 * value as the target. Each success publishes a running count, and finish gets the targets that
 * succeeded.
 */
package com.galtetix.object;

import android.os.AsyncTask;
import android.util.Log;

import com.galtetix.TiUtil.Util;
import com.galtetix.iface.IDownloading;

import java.util.ArrayList;
import java.util.HashMap;

public class AsyncUnzip extends AsyncTask<HashMap<String, String>, Integer, Boolean> {

	private IDownloading<String> download;
	private ArrayList<String> list = new ArrayList<String>();
	String message;
	public AsyncUnzip(IDownloading<String> listener){
		download = listener;
	}
	
	@Override
	protected Boolean doInBackground(HashMap<String, String>... url) {
		url[0].size();
		int progress = 0;
		for(HashMap<String, String> map : url){
			for(String key: map.keySet()){
				// Failed entries are only logged, so finish may receive fewer targets than there
				// were entries, or none.
				if(Util.Unzip(key, map.get(key))){
					message = "";
					publishProgress(progress++);
					list.add(map.get(key));
				}
				else{
					Log.e("Unzip", key+" unzip failed");
				}
			}
		}
		return true;
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
		try {
			// The message passed on is an empty string once any entry has succeeded.
			download.setProgress(progress[0], message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		download.finish(list);
	}
}
