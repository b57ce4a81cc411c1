/*
 * Declares a key-based store that reads and saves values of type T.
 */
package com.galtetix.iface;

public interface IDataSource<T> {

	public T getValue(String key);
	
	public void saveValue(String key,T value);
	
}
