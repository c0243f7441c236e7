/*
 * Base for request mappings that resolve to a WebContext: it holds the WebContexts registry and
 * the identifier that subclasses look up there, and checks the request's Host header against the
 * proxy's configured server names.
 */
package com.soldetix.muse.proxy.handler.web.mapping;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.mapping.RequestMapping;
import com.soldetix.muse.proxy.handler.web.WebContexts;
import com.soldetix.muse.proxy.handler.web.context.WebContext;

import java.util.List;

public abstract class RequestMappingWeb extends RequestMapping<WebContext> {
	protected WebContexts	webContexts				= null;
	protected String		webContextIdentifier	= null;

	public RequestMappingWeb(WebContexts webContexts) {
		this.webContexts = webContexts;
	}

	public void setWebContextIdentifier(String webContextIdentifier) {
		this.webContextIdentifier = webContextIdentifier;
	}

	protected boolean validateHost(Request request) {
		String host = request.getHeaderField("Host");

		// requests without a Host header are accepted
		if (host == null || host.length() <= 0) {
			return true;
		}

		// Drops the port so that a header such as "proxy:8080" is compared as "proxy".
		int col = host.indexOf(":");
		if (col != -1) {
			host = host.substring(0, col);
		}

		@SuppressWarnings("unchecked")
		List<String> proxyFQDNs = (List<String>)MuseProxy.getOptions().get("SERVER_NAMES_SPLIT");
		// An exact match passes at once. Any other host passes unless it ends in "." followed by a
		// configured name.
		if (proxyFQDNs.contains(host)) {
			return true;
		}
		// subdomains of the proxy names are rejected
		for (String proxyFQDN : proxyFQDNs) {
			if (host.endsWith("." + proxyFQDN)) {
				return false;
			}
		}

		return true;
	}

}
