/*
 * Declares a single varargs callback that receives any number of result objects.
 */
package com.galtetix.iface;

public interface IAPICallback {
	public void Callback(Object ...result);
}
