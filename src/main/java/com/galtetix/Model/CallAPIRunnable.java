/*
 * Performs one API request on a worker thread and reports to an APIHandler through the Activity's
 * UI thread, so the context must be an Activity. Live NoError bodies are stored in the data
 * source; on network failure or a NoUpdated answer the stored body is parsed instead and delivered
 * with offline set.
 */
package com.galtetix.Model;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.galtetix.BusinessEntity.BEAPIObject;
import com.galtetix.BusinessEntity.BEBase;
import com.galtetix.Enum.EnumErrorCode;
import com.galtetix.TiUtil.Util;
import com.galtetix.iface.IDataSource;
import com.galtetix.object.APIHandler;

public class CallAPIRunnable<R extends BEBase> implements Runnable {
	protected BEAPIObject data;
	protected String tagName = "LoginApp";
	protected APIHandler<R> parser;
	protected boolean offline = false;
	protected String url;
	protected IDataSource<String> dataSource;
	protected Context context;
	R result;
	public CallAPIRunnable(String _url, Context _context,
			IDataSource<String> _datasource, APIHandler<R> _parser) {
		this.url = _url;
		parser = _parser;
		context = _context;
		dataSource = _datasource;
	}

	public CallAPIRunnable(String _url, Context _context, APIHandler<R> _parser) {
		this.url = _url;
		parser = _parser;
		context = _context;
	}

	public void setIDataSource() {
	}

	@Override
	public void run() {

		Log.i(tagName, "Call Url: " + url);
		String[] urlStrings = url.split("\\?");
		data = Util.APIResult(urlStrings[0], urlStrings[1]);
		result = parser.parseJSON(data.Content);
		String[] key = url.split("/");
		// E.g. a URL ending in /GetApp?Version=12 gives saveKey GetApp?, so every requested
		// version shares one cache entry.
		String saveKey = key[key.length - 1].replaceAll("Version=(\\d*)", "");
		if (!data.success || result.Error == EnumErrorCode.NoUpdated.toValue()) {
			if (!data.success) {

				// 如果联网失败，则通知用户网络情况
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						parser.onNetworkIssue();
					}
				});
				Log.e(tagName, "parseJSON Falid");
			}
			String val = dataSource.getValue(saveKey);
			offline = true;
			Log.e(tagName, "offline data:" + data.Content);
			// Cached data is used if the server answered NoUpdated or a non-empty cache exists;
			// with neither, only onNoOfflineData runs.
			if (data.success || (val != null && !val.equals(""))) {
				// NoUpdated with nothing cached leaves no data to show, so Reload lets the handler
				// ask again instead of parsing an empty value.
				if (data.success && result.Error == EnumErrorCode.NoUpdated.toValue()
						&& (val == null || val.equals(""))) {
					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							parser.Reload();
						}
					});
					return;
				} else {
					result = parser.parseJSON(val);

				}

			} else {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						parser.onNoOfflineData();
					}
				});
				return;
			}

		} else if (result.Error == EnumErrorCode.NoError.toValue()) {
			dataSource.saveValue(saveKey, data.Content);
			offline = false;
		}
		if (result != null)
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (result.Error == EnumErrorCode.NoError.toValue())
						parser.finish(result, offline);
					else {
						parser.onError(result.Error);
					}
				}
			});

	}

}
