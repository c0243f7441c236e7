package com.soldetix.muse.proxy.core.protocol.http.cache;

import com.soldetix.muse.proxy.core.Http;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Contains a couple of Http objects. Also provides the interface for creating
 * new connections to back-end server
 */
public abstract class ConnectionsPool  {
	/**
	 * Time in milliseconds to live HTTP connection after last access on it
	 * (24 hours).
	 */
	public final static long CONNECTION_MAX_TIME = 1 * 3600 *
			(long) 1000 * 24;

	/**
	 * Maps "host:port:source" to the connections for that target. cacheRemove drops a key once its
	 * vector becomes empty.
	 */
	private Hashtable<String, Vector<Http>> cache;

	private String cacheKey(String host, int port, InetAddress source) {
		// Host is lower-cased so that host names differing only in case share one entry. Source
		// must be non-null.
		return (host.toLowerCase() + ":" + port + ":" + source.getHostAddress());
	}

	/**
	 * Callers must hold httpLock.
	 */
	private Vector<Http> cacheLookup(String host, int port, InetAddress source) {
		String currentCacheKey = cacheKey(host, port, source);

		Vector<Http> v = (Vector<Http>) cache.get(currentCacheKey);

		return v;
	}

	public void cacheRemove(Http connection) {
		synchronized (httpLock) {
			if (cache.isEmpty()) {
				return;
			}
		}

		String currentCacheKey = cacheKey(connection.getHost(),
				connection.getPort(), connection.getSource());

		synchronized (httpLock) {
			Vector<Http> v = (Vector<Http>) cache.get(currentCacheKey);

			if (v != null) {
				v.removeElement(connection);
				if (v.isEmpty()) {
					cache.remove(currentCacheKey);
				}
			}
		}
	}

	private void cacheInsert(Http connection) {
		String currentCacheKey = cacheKey(connection.getHost(),
				connection.getPort(), connection.getSource());

		synchronized (httpLock) {
			Vector<Http> v = (Vector<Http>) cache.get(currentCacheKey);

			if (v == null) {
				v = new Vector<Http>();
			}

			// Prevents the same connection from being listed twice under one key.
			if (v.indexOf(connection) == -1) {
				v.addElement(connection);
			}

			cache.put(currentCacheKey, v);
		}
	}

	/**
	 * Object used to synchronize the access to http objects
	 */
	private Object httpLock;

	/**
	 * Create a new pool.
	 */
	public ConnectionsPool() {
		httpLock = new Object();
		cache = new Hashtable<String, Vector<Http>>();
	}

	/**
	 * Is to open some connection with protocol.
	 * 
	 * @param owner -
	 *            for what object is this connection created
	 * @param host -
	 *            host where to open connection
	 * @param port -
	 *            port where to open connection
	 * @param source -
	 *            source InetAddress used for connection
	 * @param canReuseConnection -
	 *            whether an idle persistent connection from the pool may be
	 *            reused
	 * @return an Http protocol that can be used for connecting
	 * @exception IOException
	 *                cannot open connection
	 */
	public Http openHttp(Object owner, String host, int port,
			InetAddress source, boolean canReuseConnection, boolean usesProxy)
			throws IOException {
		return openHttp(owner, host, port, source, canReuseConnection,
				usesProxy, null);
	}
	
	/**
	 * Reuse takes the first idle persistent connection (owner null) for the key. Setting the owner
	 * under httpLock claims it, so no other caller can take the same one. A new connection enters
	 * the pool only when TARGET_KEEP_ALIVE is true.
	 */
	public Http openHttp(Object owner, String host, int port,
			InetAddress source, boolean canReuseConnection, boolean usesProxy, Map<String, Object> additionalParameters)
			throws IOException {

		Http http = null;

		if (canReuseConnection) {
			synchronized (httpLock) {
				Vector<Http> v = cacheLookup(host, port, source);

				if (v != null) {

					Iterator<Http> iterator = v.iterator();

					// A concurrent modification ends the search. If nothing was found by then, a
					// new connection is opened.
					try {
						while ((http == null) && iterator.hasNext()) {
							Http currentHttp = iterator.next();

							if (currentHttp.isPersistent()
									&& (currentHttp.getOwner() == null)) {
								http = currentHttp;

							}
						}
					} catch (ConcurrentModificationException cmex) {
					}

					if (http != null) {
						http.setOwner(owner);
						http.setLastAccessedTime(System.currentTimeMillis());
					}
				}
			}

			if (http != null) {
				if (MuseProxy.getLog() != null
						&& ((MuseProxy.getLog().getLoggingLevel() & 8) 
								== 8)) {
					MuseProxy.log(8, owner, "Reuse \""
							+ http + "\".");
				}
			}
		}

		if (http == null) {
			if (MuseProxy.getLog() != null
					&& ((MuseProxy.getLog().getLoggingLevel() & 8) == 8)) {
				MuseProxy.log(8, owner, "Opening \"" + host + ":"
						+ port + "\".");
			}

			try {
				http = createConnection(owner, this, source, host, port, usesProxy, additionalParameters);
			} catch (ConnectException ex) {
				MuseProxy.log(1, owner,
						MuseProxyServerUtils.getStackTrace(ex));

				throw ex;
			}
			
			if (MuseProxy.getLog() != null
					&& ((MuseProxy.getLog().getLoggingLevel() & 8) == 8)) {
				MuseProxy.log(8, owner, "Opened " + http
						+ ".");
			}

			// getTargetKeepAlive yields false if the option cannot be read.
			if (this.getTargetKeepAlive()) {
				cacheInsert(http);
			}
		}

		return http;
	}

	public Http openHttp(Object owner, String host, int port,
			InetAddress source, boolean canReuseConnection) throws IOException {
		return openHttp(owner, host, port, source, canReuseConnection, false);
	}

	/**
	 * Returns a copy made under the lock, so the caller can enumerate it after the lock is
	 * released.
	 */
	Enumeration enumerate() {
		Vector list = new Vector();

		synchronized (httpLock) {
			Enumeration e = cache.keys();

			while (e.hasMoreElements()) {
				Vector v = (Vector) cache.get(e.nextElement());

				for (int i = 0; i < v.size(); i++) {
					list.addElement(v.elementAt(i));
				}
			}
		}

		return list.elements();
	}

	/**
	 * Resets connections owned for longer than CONNECTION_MAX_TIME and closes
	 * the idle, non-persistent ones.
	 * 
	 * @return the number of Http objects which were removed from the connection
	 *         pool
	 */
	public int clean() {
		// TARGET_KEEP_ALIVE_INTERVAL - time (in milliseconds) for a connection
		// to be persistent if TARGET_KEEP_ALIVE is true
		int targetKeepAliveInterval = getTargetKeepAliveInterval();

		List<Http> httpObjectsToClose = new ArrayList<Http>();

		long now = System.currentTimeMillis();

		synchronized (httpLock) {
			Enumeration e = cache.keys();

			while (e.hasMoreElements()) {
				Vector v = (Vector) cache.get(e.nextElement());

				for (int i = 0; i < v.size(); i++) {
					Http http = (Http) v.elementAt(i);

					if (
					// if httpObject has been owned for longer than
					// CONNECTION_MAX_TIME
					((http.getOwner() != null) && (now - http
							.getLastAccessedTime() > ConnectionsPool.CONNECTION_MAX_TIME))) {
						// CONNECTION_MAX_TIME is 86,400,000 ms.
						http.reset();
						// CONNECTION_MAX_TIME = 24h
					}

					// Order matters here: a connection made non-persistent at this step is closed
					// in the same pass if unowned. For example, with an interval of 60000 and a
					// last access 90 s ago, it is closed now.
					if ((http.isPersistent())
							&& (now - http.getLastAccessedTime() > targetKeepAliveInterval)) {
						http.setPersistent(false);
					}

					if (
					// if httpObject isn't persistent and is not used by
					// any
					// owner
					((!http.isPersistent()) && (http.getOwner() == null))) {
						http.setOwner(this);
						httpObjectsToClose.add(http);
					}
				}
			}
		}

		Iterator<Http> iterator = httpObjectsToClose.iterator();

		Http http;

		int cleanedItems = 0;

		while (iterator.hasNext()) {
			http = iterator.next();

			if (MuseProxy.getLog() != null
					&& ((MuseProxy.getLog().getLoggingLevel() & 8) == 8)) {
				MuseProxy.log(8, this, "Closing idle Http object: " + http + ".");
			}

			// A close that throws is skipped and not counted.
			try {
				http.close();
				cleanedItems++;
			} catch (IOException ex) {

			}
		}

		return cleanedItems;
	}

	public int getTargetKeepAliveInterval() {
		return MuseProxy.getOptions().getInteger("TARGET_KEEP_ALIVE_INTERVAL");
	}

	public boolean getTargetKeepAlive() {

		boolean result = false;
		try {
			result = MuseProxy.getOptions().getBoolean("TARGET_KEEP_ALIVE");
		} catch (Exception ex) {

		}
		return result;
	}

	/**
	 * Returns the number of connections in the pool
	 */

	public int getRemainingConectionsNumber() {
		int result = 0;
		synchronized (httpLock) {
			Enumeration e = cache.keys();

			while (e.hasMoreElements()) {
				Vector v = (Vector) cache.get(e.nextElement());

				result += v.size();
			}
		}

		return result;
	}

	/**
	 * Implementations must return a connection that has already been initialized.
	 */
	protected abstract Http createConnection(Object owner, ConnectionsPool connectionsPool,
			InetAddress source, String host, int port, boolean usesProxy, Map<String, Object> additionalParameters)
			throws IOException;
}
