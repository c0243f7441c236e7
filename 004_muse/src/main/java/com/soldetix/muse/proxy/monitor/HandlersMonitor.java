package com.soldetix.muse.proxy.monitor;

import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Server;
import com.soldetix.muse.proxy.util.Cleanable;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.ObjectInfo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Tracks the live client connections, keeps per-server-IP connection and request counters in step
 * with that list, and closes connections left idle past the keep-alive interval.
 */
public class HandlersMonitor implements Monitor, ObjectInfo, Cleanable {

	private static long idCount = 0L;

	Vector<Handler> handlers = new Vector<Handler>(100);

	public HandlersMonitor() {
		//register this cleanable
		MuseProxy.getJanitor().add(this);
		MuseProxy.log(4, this, "Started Handlers Cleaner.");
	}

	@Override
	@SuppressWarnings("deprecation")
	public void register(Handler h) {
		// The flag lets logging run outside the lock while still firing only for a handler that
		// was really added.
		boolean code = false;

		synchronized (handlers) {

			// A handler already in the list is ignored, so registering twice neither duplicates it
			// nor counts its connection twice.
			if (!handlers.contains(h)) {
				handlers.addElement(h);

				code = true;

				String serverIP = h.getServerIP();

				//report the statistics to register a new connection for the IP parsed from the request
				MuseProxy.getStatistics().getServerIPsStatistics().increaseTotalConnectionsNr(serverIP, 1L);
				MuseProxy.getStatistics().getServerIPsStatistics().increaseActiveConnectionsNr(serverIP, 1L);
			}
		}

		if (code) {
			//_active_connections monitoring
			MuseProxy.log(4, this, "[connection.id=" + h.getId() + "] Connection established.");
			MuseProxy.getStatistics().log(100, this, "110", h.getId(), h.getServerIP(), h.getSourceIP(), "" + h.getSourcePort(), "" + handlers.size());
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	public void unregister(Handler h) {
		boolean code = false;

		synchronized (handlers) {

			// Counters drop only when the handler was actually removed, so a repeated unregister
			// leaves the active count untouched.
			if (handlers.removeElement(h)) {
				code = true;

				String serverIP = h.getServerIP();

				//the connection is no longer active for this IP
				MuseProxy.getStatistics().getServerIPsStatistics().decreaseActiveConnectionsNr(serverIP, 1L);
			}
		}

		if (code) {
			//_active_connections monitoring
			int requestsServed = h.getRequestsServed();
			if (requestsServed == 1) {
				MuseProxy.log(4, this, "[connection.id=" + h.getId() + "] Removed the connection with Client(browser) from the list of managed connections. Served 1 request on this connection.");
			} else {
				MuseProxy.log(4, this, "[connection.id=" + h.getId() + "] Removed the connection with Client(browser) from the list of managed connections. Served " + requestsServed
						+ " requests on this connection.");
			}
			MuseProxy.getStatistics().log(100, this, "190", h.getId(), "" + requestsServed, "" + handlers.size());
		}
	}

	@SuppressWarnings("deprecation")
	public void update(Handler h) {
		//reports the request state of this connection to the statistics, once per state

		String serverIP = h.getServerIP();

		// Each flag makes its counter move once per request state, so repeated updates for the
		// same state do not inflate the totals.
		if (!h.isRequestReported()) {
			//register a new request for the IP parsed from the request
			MuseProxy.getStatistics().getServerIPsStatistics().increaseActiveRequestsNr(serverIP, 1L);
			MuseProxy.getStatistics().getServerIPsStatistics().increaseTotalRequestsNr(serverIP, 1L);
			h.setRequestReported(true);
		}

		if (!h.isRequestServedReported()) {
			//the request was served, so it is no longer active
			MuseProxy.getStatistics().getServerIPsStatistics().decreaseActiveRequestsNr(serverIP, 1L);
			h.setRequestServedReported(true);
		}

	}

	/**
	 * The returned enumeration reads the live vector after the lock is released, so callers may
	 * see handlers added or removed meanwhile.
	 */
	public Enumeration<Handler> enumerate() {
		synchronized (handlers) {

			return handlers.elements();
		}
	}

	@Override
	public void clean() {

		int clientKeepAliveInterval = getClientKeepAliveInterval();

		long currentTime = System.currentTimeMillis();

		List<Handler> handlersToBeCleaned = new ArrayList<Handler>();

		// Candidates are only collected under the lock; unregister and clean run afterwards so
		// that handler cleanup does not happen while the list is held.
		synchronized (handlers) {

			//create a list with the handlers to be cleaned
			Iterator<Handler> iterator = handlers.iterator();

			while (iterator.hasNext()) {

				Handler handler = iterator.next();

				// A handler is idle only while it waits for the next request; with a 30000 ms
				// interval, one idle since 31000 ms ago is cleaned and one idle for exactly 30000
				// ms is kept.
				if (handler.isWaitingNextClientRequest() && ((currentTime - handler.getLastIdleTime()) > clientKeepAliveInterval)) {

					handlersToBeCleaned.add(handler);
				}
			}
		}
		//unregister & clean the idle connections (marked for clean)
		for (int i = 0; i < handlersToBeCleaned.size(); i++) {

			Handler h = handlersToBeCleaned.get(i);

			//unregister this handler
			unregister(h);
		}
		// Every selected handler is unregistered before any is cleaned, so the remaining count
		// logged below already excludes all of them.
		for (int j = 0; j < handlersToBeCleaned.size(); j++) {

			Handler h = handlersToBeCleaned.get(j);

			//clean up this handler
			h.clean();
		}

		int cleanedObjects = handlersToBeCleaned.size();
		if (cleanedObjects > 0) {

			StringBuilder message = new StringBuilder();

			message.append("Cleaned ");
			if (cleanedObjects == 1) {
				message.append("1 idle connection with Client(browser).");
			} else {
				message.append(cleanedObjects);
				message.append(" idle connections with Clients(browsers).");
			}

			message.append(" Remained ");
			// Read after the removals, so it may also reflect connections registered or removed by
			// other threads in the meantime.
			long remainedObjects = getConnectionsNr();
			if (remainedObjects == 1) {
				message.append("1 connection with Client(browser).");
			} else {
				message.append(remainedObjects);
				message.append(" connections with Clients(browsers).");
			}

			MuseProxy.log(4, this, message.toString());
			MuseProxy.getStatistics().log(100, this, "191", "" + cleanedObjects, "" + remainedObjects);
		}

	}

	public int getClientKeepAliveInterval() {
		return MuseProxy.getOptions().getInteger("KEEP_ALIVE_INTERVAL");
	}

	@Override
	public void appendObjectInfo(StringBuilder details) {

		synchronized (handlers) {

			//handlers
			details.append("handlers:\n");
			int handlerSize = handlers.size();
			for (int i = 0; i < handlerSize; i++) {

				Handler currentHandler = handlers.get(i);

				details.append("\t[id=" + currentHandler.getId() + "] " + currentHandler + "\n");

			}

		}

	}

	public long getConnectionsNr() {
		return handlers.size();
	}

	/**
	 * Static synchronization keeps the counter increment atomic, so two handlers of the same
	 * server never hash the same text.
	 */
	public static synchronized String generateUniqueID(Handler h) {

		Server server = h.getServer();

		//the server description plus a running counter, hashed to a short MD5 sum
		String uniqueID = (server != null ? server.toString() : "") + (idCount++);

		return MuseProxyServerUtils.shortMD5sum(uniqueID);

	}

	public void destroyConnection(String handlerId) {

		synchronized (handlers) {

			// The loop keeps going after a match, so every handler with this id is destroyed.
			for (Enumeration<Handler> e = enumerate(); e.hasMoreElements();) {
				Handler handler = e.nextElement();
				// Here the handler is cleaned before it is unregistered, the opposite of the order
				// used in clean().
				if (handler.getId().equals(handlerId)) {

					//cleanup the resources of current handler
					handler.clean();
					//unregister this hanlder (to leave an adequate trace in log file)
					unregister(handler);

					//return the connection with client(browser) to the pool
					MuseProxy.getPool().destroy(handler);
				}
			}
		}

	}

}
