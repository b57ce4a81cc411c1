package com.galtetix.object;

import com.galtetix.iface.ILoad;

import java.net.URLDecoder;

/**
 * Passes URL-decoded strings on to the loader.
 */
public class JavascriptHandler {
	private ILoad loader;
	
	public JavascriptHandler(ILoad loader) {
		this.loader = loader;
	}
	
	public void load(String url){
		// "+" decodes to a space, and a malformed "%" escape throws IllegalArgumentException.
		loader.loadurl(URLDecoder.decode(url));
	}
}
