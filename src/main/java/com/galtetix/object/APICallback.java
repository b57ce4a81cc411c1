/*
 * A no-op base whose Callback and Update accept any results; subclasses override only what they
 * need.
 */
package com.galtetix.object;

public class APICallback {

	public void Callback(Object... result) {
	}
	
	public void Update(Object... result) {
	}

}
