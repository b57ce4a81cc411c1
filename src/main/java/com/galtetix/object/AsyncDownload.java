/*
 * Downloads every entry of the given maps on a background thread, using the key as the source and
 * the value as a file name under tmpBase. Each successful path is added to list and its index is
 * published, so the listener gets setProgress with that path on the UI thread. finish receives the
 * list of successful paths after all entries have been tried.
 */
package com.galtetix.object;

import android.os.AsyncTask;
import android.util.Log;

import com.galtetix.TiUtil.Util;
import com.galtetix.iface.IDownloading;

import java.util.ArrayList;
import java.util.HashMap;

public class AsyncDownload extends AsyncTask<HashMap<String, String>, Integer, Boolean> {

	private IDownloading<String> download;
	private ArrayList<String> list = new ArrayList<String>();
	String tmpBase;
	public AsyncDownload(IDownloading<String> listener,String tmp){
		download = listener;
		tmpBase = tmp;
		Log.i("AsyncDownload",tmp);
	}

	@Override
	protected Boolean doInBackground(HashMap<String, String>... url) {
		// At least one map must be passed, because url[0] is read here.
		url[0].size();
		int progress = 0;
		for(HashMap<String, String> map : url){
			for(String key: map.keySet()){
				// For example, tmpBase "/cache" and value "a.png" give "/cache/a.png".
				String path = tmpBase+"/"+map.get(key);
				Log.d("AsyncDownload", "Download "+key+" to "+path);
				if(Util.Download(key, path)){
					list.add(path);
					// Progress counts successes only and starts at 0, so the first success reports
					// 0; it is also the index of that download's path in list.
					publishProgress(progress++);
				}
				else{
					Log.e("AsyncDownload", "Download "+key+" Fail");
				}
			}
		}
		// Always true; failed entries appear only in the log and as paths missing from the list.
		return true;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		try {
			// progress[0] indexes list, which already holds the matching path because the path is
			// added before the index is published.
			download.setProgress(progress[0], list.get(progress[0]));	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	protected void onPostExecute(Boolean result) {
		download.finish(list);
	}


}
