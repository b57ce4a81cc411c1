/*
 * Declares a listener for progress reports with a message, then a final list of T.
 */
package com.galtetix.iface;

import java.util.ArrayList;

public interface IDownloading<T> {

	public void setProgress(int progress, String message);
	
	public void finish(ArrayList<T> list);
	
}
