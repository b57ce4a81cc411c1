/*
 * Declares two sound-effect hooks and one method that shows a text message.
 */
package com.galtetix.iface;

public interface ISoundPlay {
	public void PlaySound1();	//音效1
	public void PlaySound2();	//音效2
	public void Toast(String str); //Toast
}
