/*
 * Declares a two-step contract: turn a JSON string into a T, then receive it.
 */
package com.galtetix.iface;

public interface IAPIParser<T> {
	
	public T parseJSON(String json);
	
	public void finish(T object);
	
}
