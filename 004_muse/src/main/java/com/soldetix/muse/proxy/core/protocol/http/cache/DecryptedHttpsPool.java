/*
 * Builds the TLS connections for this pool. It uses the additional parameters map to choose
 * between a proxied tunnel and a direct connection, and passes the client protocol settings to
 * either one.
 */
package com.soldetix.muse.proxy.core.protocol.http.cache;

import com.soldetix.muse.proxy.core.DecryptedHttps;
import com.soldetix.muse.proxy.core.DecryptedHttpsTunnel;
import com.soldetix.muse.proxy.core.Http;
import com.soldetix.muse.proxy.core.Request;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;

public class DecryptedHttpsPool extends ConnectionsPool {
	protected Http createConnection(Object owner, ConnectionsPool connectionsPool, InetAddress source,
			String host, int port, boolean usesProxy, Map<String, Object> additionalParameters)
			throws IOException {
		
		String[] sslClientEnabledProtocols = null;
		String sslClientProtocol = null;
		
		if(additionalParameters != null) {
			//Additional parameters, in this case
			//the parameters are used for passing SSL specific client protocols
			sslClientEnabledProtocols = (String[])additionalParameters.get("SSL_CLIENT_ENABLED_PROTOCOLS_SPLIT");
			sslClientProtocol = (String)additionalParameters.get("SSL_CLIENT_PROTOCOL"); 
		}
		
		// The tunnel variant needs both REQUEST and PROXY_DETAILS; if either is missing, or the
		// map is null, a direct DecryptedHttps is built even when usesProxy is true.
		if(usesProxy && additionalParameters != null) {
			Request request = (Request)additionalParameters.get("REQUEST");			
			Map<String, Object> proxyDetails = (Map)additionalParameters.get("PROXY_DETAILS");
			
			if(request != null && proxyDetails != null) {
				Http http = new DecryptedHttpsTunnel(owner, 
						connectionsPool, 
						request, 
						proxyDetails, 
						sslClientEnabledProtocols, 
						sslClientProtocol);
				
				http.init();
				
				return http;
			}
		}

		// The cast requires connectionsPool to be a DecryptedHttpsPool; any other pool type throws
		// ClassCastException.
		Http http = new DecryptedHttps(owner, (DecryptedHttpsPool) connectionsPool, source,
				host, port, usesProxy, sslClientEnabledProtocols, sslClientProtocol);

		http.init();
		return http;
	}
}
