/*
 * Public fields pairing a pattern string with a root path.
 */
package com.soldetix.muse.proxy.handler.web.context;

public class URLPattern {

	public String pattern = null;
	public String rootPath = null;
	
}
