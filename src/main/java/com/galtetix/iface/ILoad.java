/*
 * Declares one method that receives a URL string to load.
 */
package com.galtetix.iface;

public interface ILoad {
	public void loadurl(String url);
}
