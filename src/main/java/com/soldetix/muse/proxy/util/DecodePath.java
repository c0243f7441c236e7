/*
 * Adapts Jetty's URI path decoding to the package's single-method Function interface.
 */
package com.soldetix.muse.proxy.util;

import org.eclipse.jetty.util.URIUtil;

/**
 * Decodes a URI path.
 * 
 */
public class DecodePath implements Function<String,String> {

	@Override
	public String apply(String input) {
		return URIUtil.decodePath (input);
	}
	
}
