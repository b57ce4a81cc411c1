/*
 * Parses JSON with Gson into a BEBase subtype named by clazz and passes the result to an optional
 * IAPICallback. The other hooks are empty or only log, so subclasses can override them.
 */
package com.galtetix.object;

import android.util.Log;

import com.google.gson.Gson;
import com.galtetix.BusinessEntity.BEBase;
import com.galtetix.iface.IAPICallback;

public class APIHandler<T extends BEBase> {
	
	protected IAPICallback callback;
	protected Class<T> clazz;
	
	public APIHandler(Class<T> c){
		clazz = c;
	}
	
	public APIHandler(Class<T> c,IAPICallback callback){
		clazz = c;
		this.callback = callback;
	}
	
	/**
	 * Returns null when parsing fails, because the exception is caught and only printed.
	 */
	public T parseJSON(String data){
		T result = null;
		
		
		try{
			Gson gson = new Gson();
			result=  gson.fromJson(data, clazz);
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Without a callback the result is dropped; the result passed on may be null.
	 */
	public void finish(T result,boolean offline){
		if(callback!=null){
			callback.Callback(result);
		}
	}
	
	public void Reload(){
		
	}
	
	public void onNetworkIssue(){
		
	}
	
	public void onError(int errorcode){
		Log.e("APIHandler error","errorCode="+errorcode);
	}
	
	public void onNoOfflineData(){
		
	}
}
