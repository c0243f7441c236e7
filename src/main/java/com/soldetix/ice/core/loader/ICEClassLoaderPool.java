/*
 * Shares class loaders between sessions, keyed by a user ID, optionally joined with a package name
 * as "user:package". thePool maps each key to an entry holding the loader and the session IDs
 * bound to it, while sessionsIDs maps each session to the keys it uses. addClassLoader or bind
 * registers a session on a key. removeClassLoader unbinds it and, once no session remains or when
 * the caller asks for immediate removal, drops the entry and stops its loader. getMutex hands out
 * one lock object per key so that removals of a shared loader run one at a time.
 */
package com.soldetix.ice.core.loader;

import com.soldetix.ice.util.log.ICELog;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ICEClassLoaderPool {

	/**
	 * Maps a session ID to the pool keys bound to it.
	 */
	protected Hashtable<String, ConcurrentLinkedQueue<String>> sessionsIDs = new Hashtable<String, ConcurrentLinkedQueue<String>>();
	private Hashtable<String, PoolEntry> thePool = new Hashtable<String, PoolEntry>();
	/**
	 * One lock object per key, created by getMutex and dropped when the key's last session
	 * unbinds.
	 */
	private Hashtable<String, Object> mutexes = new Hashtable<String, Object>();
	private ICELog log = null;

	public ICEClassLoaderPool(ICELog log) {
		this.log = log;
	}

	/**
	 * A null user becomes the empty string, so the key is "" rather than null and the session
	 * mapping is still recorded.
	 */
	public void addClassLoader(String userID, String sessionID, ICEClassLoader classLoader) {
		if (userID == null) {
			userID = "";
		}
		addClassLoader(userID, null, sessionID, classLoader);
	}

	/**
	 * When the key already has a loader, the loader passed in is not stored; the session is bound
	 * to the existing loader instead.
	 */
	public void addClassLoader(String userID, String packageName, String sessionID, ICEClassLoader cl) {

		String key = getID(userID, packageName);

		log(ICELog.DEBUG, "Adding classloader into the pool. Pool key: " + key);

		synchronized (thePool) {
		PoolEntry pe = thePool.get(key);

		if (pe == null) {
			// classloader with key does not exist already
			log(ICELog.DEBUG, "Classloader not in pool. Adding it for session: " + sessionID);
			pe = new PoolEntry(userID, packageName, sessionID, cl);
			thePool.put(key, pe);
		} else {
			// classloader already exists for this key
			log(ICELog.DEBUG, "Classloader already in pool. Binding to session: " + sessionID);
			if (pe.bind(sessionID)) {
				log(ICELog.DEBUG, "Bound to session: " + sessionID);
			}
		}
		}

		// updating the map for all the sessions
		addSession(sessionID, key);
	}

	/**
	 * Synchronized on the pool so two callers never get different locks for one key; a null key
	 * shares the lock of the empty key.
	 */
	public synchronized Object getMutex(String key) {
		// initialize key if null
		if (key == null) {
			key = "";
		}
		// put mutex if required
		if (!mutexes.containsKey(key)) {
			mutexes.put(key, new Object());
		}
		// return the mutex
		return mutexes.get(key);
	}

	/**
	 * Only logs when no loader exists for the key; the session map is updated only after the
	 * lookup succeeds.
	 */
	public void bind(String userID, String packageName, String sessionID) {

		String key = getID(userID, packageName);

		log(ICELog.DEBUG, "Binding classloader referenced by: " + key + " to session: " + sessionID);

		PoolEntry pe = thePool.get(key);

		if (pe == null) {
			// classloader with key does not exist already
			log(ICELog.WARNING, "Classloader referenced by: " + key
					+ " not in pool. Cannot bind.");
			return;
		} else {
			if (pe.bind(sessionID)) {
				log(ICELog.DEBUG, "Classloader referenced by " + key + " bound to session: "
						+ sessionID);
			} else {
				log(ICELog.DEBUG, "Classloader referenced by " + key
						+ " already bound to session: " + sessionID);
			}
		}

		// updating the map for all the sessions
		addSession(sessionID, key);
	}

	public ICEClassLoader getClassLoader(String userID) {
		return getClassLoader(userID, null);
	}

	/**
	 * A null user returns null without building a key.
	 */
	public ICEClassLoader getClassLoader(String userID, String packageName) {
		if (userID == null) {
			return null;
		}

		String key = getID(userID, packageName);
		log(ICELog.DEBUG, "Getting classloader referenced by: " + key);
		PoolEntry entry = thePool.get(key);

		if (entry == null) {
			log(ICELog.DEBUG, "No such classloader in pool. Returning null");
			return null;
		} else {
			log(ICELog.DEBUG, "Classloader referenced by: " + key + " found. Returning it.");
			return entry.classLoader;
		}
	}

	public void removeClassLoader(String userID, String packageName, String sessionID) {
		removeClassLoader(userID, packageName, sessionID, true);
	}

	/**
	 * endOfSession true drops only this session's reference; false removes and stops the loader at
	 * once, whatever other sessions hold it.
	 */
	public void removeClassLoader(String userID, String packageName, String sessionID,
			boolean endOfSession) {
		String key = getID(userID, packageName);
		// getID returns null only for a null user, so such a call does nothing.
		if (key == null) {
			return;
		}

		// to avoid concurrent removal of a common classloader
		synchronized (getMutex(getID(userID, packageName))) {
			// remove key
			removeClassLoader(key, sessionID, endOfSession);

			// removing the map for the session
			removeSession(sessionID, userID);
		}
	}

	/*
	 * This method invokes removeClassLoader on all the userID associated with
	 * the session
	 */
	public void clearSession(String sessionID) {

		log(ICELog.DEBUG, "Clear all classloaders associated with session: " + sessionID);

		ConcurrentLinkedQueue<String> users = sessionsIDs.get(sessionID);

		if (users == null || users.size() == 0) {
			log(ICELog.DEBUG, "No classloaders associated with session: " + sessionID);
			return;
		}
		String currentUser = null;

		// push strings into a stack for removal
		Stack<String> sessionUsers = new Stack<String>();
		// The queue is drained first, so the removals below, which also remove from this queue,
		// find it already empty.
		while ((currentUser = users.poll()) != null) {
			sessionUsers.push(currentUser);
		}

		while (!sessionUsers.isEmpty()) {
			currentUser = sessionUsers.pop();
			log(ICELog.DEBUG, "Remove classloader for: " + currentUser);
			// Queue entries are pool keys passed back as user IDs with no package; getID returns
			// them unchanged, for example "u1:p1" stays "u1:p1".
			removeClassLoader(currentUser, null, sessionID);
		}
	}

	/**
	 * Null sessions or keys are not recorded.
	 */
	private void addSession(String sessionID, String key) {
		if (sessionID == null || key == null) {
			return;
		}

		ConcurrentLinkedQueue<String> users = null;
		// The queue is created under the table lock, so concurrent callers for one session share a
		// single queue.
		synchronized (sessionsIDs) {
			users = sessionsIDs.get(sessionID);
			if (users == null) {
				users = new ConcurrentLinkedQueue<String>();
				sessionsIDs.put(sessionID, users);
			}
		}

		if (!users.contains(key)) {
			users.add(key);
		}
	}

	/**
	 * Holding the entry's lock makes two removals for the same key run one after the other.
	 */
	private void removeClassLoader(String key, String sessionID, boolean endOfSession) {
		log(ICELog.DEBUG, "Removing classloader referenced by: " + key);

		PoolEntry pe = thePool.get(key);

		if (pe == null) {
			log(ICELog.DEBUG, "Classloader already removed.");
			return;
		}

		// synchronize the access to the pool entry
		synchronized (pe) {
			if (!endOfSession) {
				// remove it from the pool
				thePool.remove(key);
				try {
					log(ICELog.DEBUG, "Unbinding classloader referenced by: " + key
							+ " from session: " + sessionID);
					pe.unbind(sessionID);

					log(ICELog.DEBUG, "Trying to stop classloader.");
					pe.classLoader.stop();
				} catch (Exception e) {
					log(ICELog.DEBUG, "Error stopping classloader: " + e.getMessage());
				}
			} else {
				// Example: a loader bound to sessions s1 and s2 stays with one reference after s1
				// ends, and is removed and stopped when s2 ends.
				log(ICELog.DEBUG, "Unbinding classloader referenced by: " + key
						+ " from session: " + sessionID);
				// just unbind from the sessionID
				pe.unbind(sessionID);

				// if no more references now -> remove it from the pool
				if (pe.references() == 0) {
					log(ICELog.DEBUG, "Classloader no longer in use. Removing it from the pool.");
					thePool.remove(key);

					// remove its mutex
					synchronized (this) {
						// Taken under the pool's lock, the same one getMutex uses, so this removal
						// never interleaves with a getMutex call for the key.
						mutexes.remove(key);
					}

					try {
						log(ICELog.DEBUG, "Trying to stop classloader.");
						pe.classLoader.stop();
					} catch (Exception e) {
						log(ICELog.DEBUG, "Error stopping classloader: " + e.getMessage());
					}
				} else {
					log(ICELog.DEBUG, "ClassLoader referenced by: " + key
							+ " not removed. Referred by: " + pe.references());
					log(ICELog.DEBUG, pe.toString());
				}
			}
		}
	}

	private void removeSession(String sessionID, String userID) {
		if (userID == null || sessionID == null) {
			return;
		}

		ConcurrentLinkedQueue<String> sessions = sessionsIDs.get(sessionID);
		if (sessions != null) {
			sessions.remove(userID);
		}
	}

	/*
	 * Return value for given userID and packageName. Return null if userID null.
	 * The case userID is null but package is not null should be careful handled
	 */
	private String getID(String userID, String packageName) {
		// Example: ("u1", "p1") gives "u1:p1", and ("u1", null) gives "u1".
		if (userID == null) {
			return null;
		}

		StringBuffer sb = new StringBuffer();

		sb.append(userID);
		if (packageName != null) {
			sb.append(":").append(packageName);
		}

		return sb.toString();
	}

	private void log(int level, String message) {
		if (log != null) {
			log.log(level, this, message);
		}
	}

	@Override
	public String toString() {
		return "[ICEClassLoaderPool]";
	}

	/**
	 * A loader plus the distinct session IDs holding it; its reference count is the number of
	 * those sessions.
	 */
	class PoolEntry {
		private String userID;
		private String packageName;
		private Vector<String> sessionIDs = new Vector<String>();
		ICEClassLoader classLoader;

		public PoolEntry(String userID, String packageName, String sessionID,
				ICEClassLoader classLoader) {
			this.userID = userID;
			this.packageName = packageName;
			sessionIDs.add(sessionID);
			this.classLoader = classLoader;
		}

		/**
		 * Returns false when the session is already bound, so each session counts only once.
		 */
		public boolean bind(String sessionID) {
			if (sessionIDs.contains(sessionID)) {
				return false;
			}

			sessionIDs.add(sessionID);

			return true;
		}

		public void unbind(String sessionID) {
			sessionIDs.remove(sessionID);
		}

		public int references() {
			return sessionIDs.size();
		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append(" UserID: ").append(userID).append("\r\n");
			sb.append("Package: ");
			if (packageName != null) {
				sb.append(packageName);
			} else {
				sb.append("N/A");
			}
			sb.append("\r\n");
			sb.append(" SessionID: ");
			synchronized (sessionIDs) {
				for (int i = 0; i < sessionIDs.size(); i++) {
					sb.append(sessionIDs.elementAt(i)).append(", ");
				}
			}
			sb.append("\r\n");
			sb.append("References: ").append(references()).append("\r\n");

			return sb.toString();
		}
	}
}
