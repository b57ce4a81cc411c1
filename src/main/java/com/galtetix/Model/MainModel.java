/*
 * Handles startup updates for EventListActivity. callGetApp sends the version stored under AppKEY;
 * a different version from a live answer is downloaded to the cache dir, DownloadHandler passes it
 * to AsyncUnzip into localBase, and UnzipHandler then loads the main view and saves the version.
 * DownloadResource fetches only resources whose ModifiedOn differs from the value saved for them,
 * moves them into the type's folder and records the new ModifiedOn.
 */
package com.galtetix.Model;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.galtetix.BusinessEntity.BEAPPInfo;
import com.galtetix.BusinessEntity.sub.BEResource;
import com.galtetix.Enum.EnumErrorCode;
import com.galtetix.Enum.EnumResourceType;
import com.galtetix.SPower.R;
import com.galtetix.TiUtil.Util;
import com.galtetix.iface.IAPICallback;
import com.galtetix.iface.IDownloading;
import com.galtetix.main.EventListActivity;
import com.galtetix.object.APICallback;
import com.galtetix.object.APIHandler;
import com.galtetix.object.AsyncDownload;
import com.galtetix.object.AsyncUnzip;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MainModel extends ModelBase<EventListActivity>{
	public static String AppKEY = "app_updated"; 
	/**
	 * Version from the last live app answer; it is saved under AppKEY only after unzipping
	 * finishes, so an interrupted update is fetched again next time.
	 */
	private String ApplastUpdate;
	protected class UnzipHandler implements IDownloading<String> {

		@Override
		public void setProgress(int progress, String Message) {
		}

		@Override
		public void finish(ArrayList<String> paras) {
			activity.loadMain();
			activity.setprogress(30);
			Log.i("AsyncDownload", "finish:" + paras.get(0));
			SaveValue(AppKEY,ApplastUpdate);
		}
	}

	protected class DownloadHandler implements IDownloading<String> {

		@Override
		public void setProgress(int progress, String Message) {
		}

		@Override
		public void finish(ArrayList<String> paras) {
			// Each downloaded archive maps to localBase as its unzip target; if none downloaded,
			// only a toast is shown.
			if (paras.size() != 0) {
				HashMap<String, String> apps = new HashMap<String, String>();
				for (String app : paras) {
					apps.put(app, localBase.getAbsolutePath());
					Log.i("AsyncDownload", "finish:" + app);
				}
				new AsyncUnzip(new UnzipHandler()).execute(apps);
			} else {
				Toast.makeText(activity, R.string.update_app_failed,
						Toast.LENGTH_LONG).show();
			}

		}

	}

	public MainModel(EventListActivity activity) {
		super(activity);
	}

	@Override
	void init() {
		Log.i("logInAPP", "init MainModel");
	}

	public void callGetApp(final APICallback icallback) {
		String Version = GetValue(AppKEY);
		// An empty stored version is sent as 0, the same value Reload uses.
		if(Version.equals("")){
			Version="0";
		}
		callGetApp(Version,icallback);
	}
	
	protected void callGetApp(final String version,
			final APICallback icallback) {
		activity.setprogress(0);
		CallAPI(R.string.API_GetAPP, "Version=" + version,
				new APIHandler<BEAPPInfo>(BEAPPInfo.class) {
				@Override
				public void onError(int code) {
					super.onError(code);
					// NoUpdated means there is nothing to install, so startup continues through
					// Callback.
					if(code == EnumErrorCode.NoUpdated.toValue()){
						icallback.Callback();
					}
				}
				@Override
				public void finish(BEAPPInfo obj, boolean offline) {
					// E.g. sending 3 and getting 4 from the server starts a download; equal
					// versions or cached (offline) data go straight to Callback.
					if (!version.equals(obj.Version) && !offline) {
						icallback.Update(obj, 10);
						ApplastUpdate = obj.Version;
						HashMap<String, String> url = new HashMap<String, String>();
						// The timestamp keeps each download's file name distinct in the cache dir.
						url.put(obj.Url, "main" + System.currentTimeMillis()
								+ ".zip");
						new AsyncDownload(new DownloadHandler(), activity
								.getCacheDir().getPath()).execute(url);
					} else {
						icallback.Callback();
					}
					activity.setprogress(20);
				}
				@Override
				public void onNetworkIssue() {
					Toast.makeText(activity, R.string.noconnection,
							Toast.LENGTH_LONG).show();
					icallback.Callback();
				}
				@Override
				public void Reload() {
					//没有本地缓存，重新获取完整数据
					super.Reload();
					callGetApp("0", icallback);
				}
			});
	}

	@Override
	public void DownloadResource(final EnumResourceType type,
			List<? extends BEResource> list, final boolean showUI, final IAPICallback callback) {
		HashMap<String, String> urls = new HashMap<String, String>();
		final HashMap<String, BEResource> res = new HashMap<String, BEResource>();
		Iterator<? extends BEResource> res_list = list.iterator();
		File file = new File(getResourcesPath(type));

		if (!file.exists()) {
			Util.createDirs(activity.getDir(APPFOLDER, Context.MODE_PRIVATE),
					"/resources/" + type.toString());

		}
		while (res_list.hasNext()) {
			BEResource obj = res_list.next();
			// The key is the type's plural plus the ID, e.g. image 7 gives images-7; a saved value
			// equal to ModifiedOn skips that resource.
			String key = type + "-" + obj.ID;
			String val = GetValue(key);
			if (!val.equals(obj.ModifiedOn)) {
				// res maps each FileName back to its resource so finish can record ModifiedOn for
				// a moved file; resources with equal FileNames overwrite each other.
				urls.put(obj.Url, obj.FileName);
				res.put(obj.FileName, obj);
			}
		}
		// Nothing changed: no download starts and Callback runs without paths.
		if(urls.size() == 0){
			activity.runOnUiThread(new Runnable(){
				public void run(){
					callback.Callback();
				}
			});
		}else{
		if(showUI){
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					activity.showLoading();
					activity.setprogress(0);
				}
			});
			
		}
		// count is nonzero in this branch; e.g. progress 2 with count 4 shows 2*100/4 = 50.
		final int count = urls.size();
		new AsyncDownload(new IDownloading<String>() {

			@Override
			public void setProgress(int progress, String Message) {
				Log.i("Downloading", Message);
				if(showUI)
				activity.setprogress(progress * 100 / count);

			}

			@Override
			public void finish(final ArrayList<String> paras) {
				String path = getResourcesPath(type) + "/";
				
				for(String p: paras){
	        		File f = new File(p);
	        		// A file whose move fails keeps its old saved ModifiedOn, so it is fetched
	        		// again next time.
	        		if(f.renameTo(new File(path + f.getName()))){
	        			BEResource obj = res.get(f.getName());
	        			SaveValue(type + "-" + obj.ID, obj.ModifiedOn);
	        		}
	        	}
				activity.runOnUiThread(new Runnable(){
					public void run(){
						// Callback gets the cache paths as they were downloaded, not the moved
						// locations.
						callback.Callback(paras);
					}
				});
			}
			

		}, activity.getCacheDir().getPath()).execute(urls);
	}
	}
	

}
