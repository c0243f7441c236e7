package com.soldetix.muse.proxy.handler.web.mapping;

import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.WebContexts;

/**
 * Same URL pattern matching as its parent, but with the Host check turned off, so the proxy's own
 * subdomains are accepted too.
 */
public class RequestMappingURLPatternAllHosts extends RequestMappingURLPattern {
	public RequestMappingURLPatternAllHosts(WebContexts webContexts) {
		super(webContexts);
	}

	/**
	 * Returns true to allow all requests from all hosts.<br>
	 * <br>
	 * @return Returns true;
	 */
	@Override
	protected boolean validateHost(Request request) {
		return true;
	}
}
