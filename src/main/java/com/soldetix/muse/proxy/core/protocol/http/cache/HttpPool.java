/*
 * Pools plain HTTP connections: each new connection is an Http built from the target host, port
 * and source address, and it is initialized before the pool may cache it.
 */
package com.soldetix.muse.proxy.core.protocol.http.cache;

import com.soldetix.muse.proxy.core.Http;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;

/**
 * Contains a couple of Http objects
 */
public class HttpPool extends ConnectionsPool {

	protected Http createConnection(Object owner, ConnectionsPool httpPool, InetAddress source,
			String host, int port, boolean usesProxy, Map<String, Object> additionalParameters) throws IOException {
		Http http = new Http(owner, httpPool, source, host, port, usesProxy);

		http.init();
		
		return http;
	}
}
