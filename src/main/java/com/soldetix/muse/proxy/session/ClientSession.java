package com.soldetix.muse.proxy.session;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.core.Message;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.web.context.WebContextConfiguration;
import com.soldetix.muse.proxy.handler.web.context.WebContextMetadata;
import com.soldetix.muse.proxy.handler.web.context.WebContextsMetadata;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.stats.IObjectProfileNode;
import com.soldetix.muse.proxy.util.stats.ObjectProfileNode;
import com.soldetix.muse.proxy.util.stats.ObjectProfiler;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.jcs.access.CacheAccess;

/**
 * The general object that keeps information about one client session. An instance of it contains:
 * <pre>
 *  - the session ID
 *  - the expiration policy (timeout)
 *  - the map of properties
 *  - the navigation sessions for that particular session
 *  - all other useful information
 *  </pre>
 */
public class ClientSession implements Serializable {

	/**
	 * The serial version UID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The client session ID.
	 */
	private String sessionID;

	/**
	 * The time when the session was last accesed, in milliseconds.
	 */
	private volatile long lastAccessedTime = System.currentTimeMillis();

	/**
	 * The creation time of that session. 
	 */
	private long creationTime = -1;

	/**
	 * A global index used to generate navigation session IDs.
	 */
	private static AtomicLong navigationSessionsIndex = new AtomicLong( 0 );

	/**
	 * The map of properties associated to this particular session.
	 */
	private Hashtable<String, Hashtable<String, Object>> properties = new Hashtable<String, Hashtable<String, Object>>();

	/**
	 * The navigation sessions for each particular ID for this <code>ClientSession</code> instance.
	 */
	private Hashtable<String, NavigationSession> navigationSessions = null;

	/**
	 * The host address from where was initialized this particular session.
	 */
	private String hostAddress;

	/**
	 * The map of web contexts metadata for this particular session.
	 */
	private WebContextsMetadata webContextsMetadata = new WebContextsMetadata( this );

	/**
	 * The alive flag status.
	 */
	private boolean alive = true;

	/**
	 * The cache holding the navigation sessions, when a navigation session cache is used.
	 */
	private transient CacheAccess<String, NavigationSession> nsLRU = null;

	/**
	 * The number of navigation sessions kept in the cache for this session.
	 */
	private AtomicInteger nsNr = new AtomicInteger( 0 );

	/**
	 * Creates a new <code>ClientSession</code> object.
	 * 
	 * @param sessionID
	 *        the session ID for this particular <code>ClientSession</code>
	 * @param nsLRU
	 *        the navigation sessions cache, or <code>null</code> to keep them in this session
	 */
	public ClientSession( String sessionID,
	                      CacheAccess<String, NavigationSession> nsLRU ) {
		this.alive = true;
		this.sessionID = sessionID;
		this.nsLRU = nsLRU;
		if( nsLRU == null ) {
			this.navigationSessions = new Hashtable<String, NavigationSession>();
		}
		creationTime = System.currentTimeMillis();
		updateLastAccessedTime();
	}

	private void readObject( ObjectInputStream in ) throws IOException,
	                                               ClassNotFoundException {
		in.defaultReadObject(); // read current serialized state

		// navigationSessions is populated only when no shared cache is used; otherwise the
		// transient cache reference is restored from the server after deserialization.
		if( MuseProxy.getNavigationSessionCache() == null ) {
			if( navigationSessions != null ) {
				Set<Map.Entry<String, NavigationSession>> ns = navigationSessions.entrySet();
				for( Map.Entry<String, NavigationSession> entry : ns ) {
					// Restores the back reference of each navigation session to this deserialized
					// instance.
					entry.getValue().setParent( this );
				}
			} else {
				navigationSessions = new Hashtable<String, NavigationSession>();
			}
		} else {
			this.nsLRU = MuseProxy.getNavigationSessionCache();
			// Guards against state serialized without the counter field, which would otherwise
			// leave nsNr null.
			if( nsNr == null ) {
				nsNr = new AtomicInteger( 0 );
			}
		}
	}

	/**
	 * Updates the last accessed time property, to the current system time.
	 */
	public void updateLastAccessedTime() {
		lastAccessedTime = System.currentTimeMillis();
	}

	/**
	 * Gets the client session ID property of the session.
	 * 
	 * @return the client session ID property of the session
	 */
	public String getSessionID() {
		return this.sessionID;
	}

	/**
	 * Gets the timeout property of the session.
	 * 
	 * @return the timeout property of the session, in milliseconds
	 */
	public long getMaxAge() {
		return MuseProxy.getSessionManager().getTimeout();
	}

	/**
	 * Checks if the session has expired.
	 * 
	 * @return true if the session has expired; false otherwise
	 */
	public boolean hasExpired() {
		// A timeout of zero disables expiration.
		if( getMaxAge() == 0 ) {
			return false;
		}

		long currentTime = System.currentTimeMillis();
		if( currentTime - lastAccessedTime > getMaxAge() ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Set the property value for the given domain and name for the {@code ClientSession}.
	 * 
	 * @param domain
	 *        the domain used to store data
	 * @param name
	 *        the name of the property
	 * @param property
	 *        the property value object
	 */
	public void setProperty( String domain,
	                         String name,
	                         Object property ) {
		// Null domain or name is silently ignored; a null property value removes the entry instead
		// of storing it.
		if( domain == null || name == null ) {
			return;
		}
		Hashtable<String, Object> propertiesByDomain = this.properties.get( domain );
		if( propertiesByDomain == null ) {
			propertiesByDomain = new Hashtable<String, Object>();
			this.properties.put( domain, propertiesByDomain );
		}
		if( property == null ) {
			propertiesByDomain.remove( name );
		} else {
			propertiesByDomain.put( name, property );
		}
	}

	/**
	 * Get the property value for the given domain and name.
	 * 
	 * @param domain
	 *        the domain used to store data
	 * @param name
	 *        the name of the property
	 * @return the property value object
	 */
	public Object getProperty( String domain,
	                           String name ) {
		Hashtable<String, Object> propertiesByDomain = this.properties.get( domain );
		if( propertiesByDomain != null ) {
			return propertiesByDomain.get( name );
		}
		return null;
	}

	/**
	 * Adds a navigation session identified by the given ID into this session.
	 * 
	 * @param navigationSessionID
	 *        the navigation session ID of the particular navigation session
	 * @return the newly added navigation session
	 */
	public NavigationSession addNavigationSession( String navigationSessionID ) {
		return addNavigationSession( null, navigationSessionID );
	}

	/**
	 * Adds a navigation session identified by the given ID into this session.
	 * 
	 * @param navigationSessionID
	 *        the navigation session ID of the particular navigation session
	 * @return the newly added navigation session
	 */
	public NavigationSession addNavigationSession( Message message,
	                                               String navigationSessionID ) {

		NavigationSession navigationSession = new NavigationSession( this, navigationSessionID );
		return addNavigationSession( message, navigationSession );
	}

	public NavigationSession addNavigationSession( Message message,
	                                               NavigationSession navigationSession ) {

		if( nsLRU == null ) {
			navigationSessions.put( navigationSession.getSessionID( false ), navigationSession );
		} else {
			// In the shared cache, keys are prefixed with the client session ID and ":n:" so
			// navigation sessions of different client sessions cannot collide and can be listed by
			// pattern.
			nsLRU.put( sessionID + ":n:" + navigationSession.getSessionID( false ), navigationSession );
			// The shared cache cannot count entries per client session, so nsNr tracks them; it is
			// not decremented if the cache evicts an entry on its own, so it can exceed the real
			// number.
			nsNr.incrementAndGet();
		}

		MuseProxy.getStatistics().getServerIPsStatistics().increaseTotalNavigationSessionsNr( 1 );

		String connectionId = message != null && message.getHandler() != null ? message.getHandler().getId() : "";
		long numberOfActiveNavSessions = MuseProxy.getStatistics().getServerIPsStatistics().getActiveNavigationSessionsNr();
		if( nsLRU == null ) {
			MuseProxy.getStatistics().log( 200, this,
			                               "281",
			                               connectionId, navigationSession.getSessionID( false ), navigationSessions.size() + "",
			                               numberOfActiveNavSessions + "" );
		} else {
			MuseProxy.getStatistics().log( 200, this,
			                               "281",
			                               connectionId, navigationSession.getSessionID( false ), nsNr.intValue() + "",
			                               numberOfActiveNavSessions + "" );
		}

		return navigationSession;
	}

	/**
	 * Gets the navigation session with the specified ID. If a navigation session with such ID was not found
	 * for this session, <code>null</code> is returned.
	 * 
	 * @param navigationSessionID
	 *        the navigation session ID to search for
	 * @return the navigation session with the specified ID; null if not found
	 */
	public NavigationSession getNavigationSession( String navigationSessionID ) {
		return getNavigationSession( navigationSessionID, true );
	}

	public boolean containsNavigationSession( String navigationSessionID ) {
		if( nsLRU == null ) {
			return navigationSessions.containsKey( navigationSessionID );
		}
		try {
			// Any failure while reading the cache key set is treated as not found.
			return nsLRU.getCacheControl().getKeySet().contains( sessionID + ":n:" + navigationSessionID );
		} catch( Throwable t ) {
			return false;
		}
	}

	/**
	 * Gets the navigation session with the specified ID. If a navigation session with such ID was not found
	 * for this session, <code>null</code> is returned.
	 * 
	 * @param navigationSessionID
	 *        the navigation session ID to search for
	 * @param updateLastAccessedTime
	 *        specifies if the session last accessed time should be updated
	 * @return the navigation session with the specified ID; null if not found
	 */
	public NavigationSession getNavigationSession( String navigationSessionID,
	                                               boolean updateLastAccessedTime ) {
		NavigationSession navigationSession = null;

		if( nsLRU == null ) {
			navigationSession = navigationSessions.get( navigationSessionID );
		} else {
			navigationSession = nsLRU.get( sessionID + ":n:" + navigationSessionID );
		}

		if( navigationSession == null ) {
			return null;
		}

		// Entries taken from the cache may have lost their parent, so it is set on access.
		if( navigationSession.getParent() == null ) {
			navigationSession.setParent( this );
		}

		if( updateLastAccessedTime ) {
			navigationSession.updateLastAccessedTime();
		}

		return navigationSession;
	}

	/**
	 * Marks this particular session as at the end of its lifetime.
	 * It will be inforced right away.
	 */
	public void expireSession() {
		this.alive = false;
		clean(); // it is enforced
	}

	/**
	 * Checks if the session is still alive.
	 * 
	 * @return true is the session is still alive; false otherwise
	 */
	public boolean isAlive() {
		return alive;
	}

	/**
	 * Gets the last accessed time.
	 * 
	 * @return the last accessed time, in milliseconds
	 */
	public long getLastAccessedTime() {
		return lastAccessedTime;
	}

	/**
	 * Returns all navigation sessions of this session as a <code>Map</code>.
	 * 
	 * @return the navigation sessions mapped by their keys
	 */
	public Map<String, NavigationSession> getNavigationSessions() {
		if( nsLRU == null ) {
			return navigationSessions;
		}
		// The pattern selects every cache key of this client session, matching the prefix used in
		// addNavigationSession.
		return nsLRU.getMatching( sessionID + ":n:.*" );
	}

	/**
	 * Gets the size of the current navigation sessions.
	 * 
	 * @return The size of the current navigation sessions.
	 */
	public int getNSSize() {
		if( nsLRU == null ) {
			return navigationSessions.size();
		}
		return nsNr.intValue();
	}

	/**
	 * Gets the time that this particular session was created.
	 * 
	 * @return the time that this particular session was created, in milliseconds
	 */
	public long getCreationTime() {
		return this.creationTime;
	}

	/**
	 * Gets the host address where this session was initiated.
	 * 
	 * @return the host address where this session was initiated
	 */
	public String getHostAddress() {
		return hostAddress;
	}

	/**
	 * Sets the host address where this session was initiated.
	 * 
	 * @param hostAddress
	 *        the host address where this session was initiated
	 */
	public void setHostAddress( String hostAddress ) {
		this.hostAddress = hostAddress;
	}

	/**
	 * Gets the size of the session.
	 * 
	 * @return the size of the session
	 */
	public int size() {
		IdentityHashMap ignoredReferences = new IdentityHashMap();

		// The shared cache is excluded from profiling so other sessions' data is not counted in
		// this session's size.
		if( nsLRU != null ) {
			// remove caches and points to different objects
			ignoredReferences.put( nsLRU, new ObjectProfileNode( null, nsLRU, null ) );
		}

		final IObjectProfileNode profiler = ObjectProfiler.profile( this, ignoredReferences );
		try {

			IObjectProfileNode.INodeFilter filter = new IObjectProfileNode.INodeFilter() {

				public boolean accept( IObjectProfileNode enode ) {
					return true;
				}
			};

			// get the size of the web config objects and subtract from the total size
			final int[] sum = new int[1];
			sum[0] = 0;
			IObjectProfileNode.INodeVisitor visitor = new IObjectProfileNode.INodeVisitor() {

				public void previsit( IObjectProfileNode enode ) {
				}

				public void postvisit( IObjectProfileNode enode ) {
					if( enode.object() instanceof WebContextConfiguration ) {
						sum[0] += enode.size();
					}
				}
			};
			profiler.traverse( filter, visitor );

			// Web context configuration objects are reached from this session but are subtracted
			// from its size; if traversal fails, the undiscounted total is returned.
			return profiler.size() - sum[0];

		} catch( Throwable t ) {
		}
		return profiler.size();
	}

	/**
	 * Decides if the current {@code ClientSession} matches the filter parameters.
	 * 
	 * @param filterParameters
	 *        the filter parameters, if <code>null</code> then all {@code ClientSession}s are accepted
	 * @return true if the {@code ClientSession} matches the filter parameters; false otherwise
	 */
	public boolean match( Map<String, String> filterParameters ) {
		if( filterParameters == null ) {
			return true;
		}

		boolean match = false;

		String clientSessionID = filterParameters.get( "clientSessionID" );
		String clientIP = filterParameters.get( "clientIP" );
		String creationTimeFrom = filterParameters.get( "creationTimeFrom" );
		String creationTimeUntil = filterParameters.get( "creationTimeUntil" );
		String lastAccessedTimeFrom = filterParameters.get( "lastAccessedTimeFrom" );
		String lastAccessedTimeUntil = filterParameters.get( "lastAccessedTimeUntil" );

		String currentCreationTimeISO8601 = MuseProxyServerUtils.formatDateToISO8601( new Date( getCreationTime() ) );
		String currentLastAccessedTimeISO8601 = MuseProxyServerUtils.formatDateToISO8601( new Date( getLastAccessedTime() ) );

		if( clientSessionID != null && clientSessionID.length() > 0 ) {
			if( this.sessionID == null || this.sessionID.indexOf( clientSessionID ) == -1 ) {
				return false;
			}
		}

		if( clientIP != null && clientIP.length() > 0 ) {
			if( this.hostAddress == null || this.hostAddress.indexOf( clientIP ) == -1 ) {
				return false;
			}
		}

		// Times are compared as ISO 8601 strings, which order like the times they represent only
		// when both use the same format and zone.
		if( creationTimeFrom != null && creationTimeFrom.length() > 0 && currentCreationTimeISO8601 != null ) {
			if( currentCreationTimeISO8601.compareToIgnoreCase( creationTimeFrom ) < 0 ) {
				return false;
			}
		}

		if( creationTimeUntil != null && creationTimeUntil.length() > 0 && currentCreationTimeISO8601 != null ) {
			if( currentCreationTimeISO8601.compareToIgnoreCase( creationTimeUntil ) > 0 ) {
				// stop... we are out of interval.
				return false;
			}
		}

		if( lastAccessedTimeFrom != null && lastAccessedTimeFrom.length() > 0 && currentLastAccessedTimeISO8601 != null ) {
			if( currentLastAccessedTimeISO8601.compareToIgnoreCase( lastAccessedTimeFrom ) < 0 ) {
				return false;
			}
		}

		if( lastAccessedTimeUntil != null && lastAccessedTimeUntil.length() > 0 && currentLastAccessedTimeISO8601 != null ) {
			if( currentLastAccessedTimeISO8601.compareToIgnoreCase( lastAccessedTimeUntil ) > 0 ) {
				// stop... we are out of interval.
				return false;
			}
		}

		// With a session ID filter, at least one navigation session must also match; a session
		// with no navigation sessions is accepted.
		if( clientSessionID != null && clientSessionID.length() > 0 ) {
			// study each navigation session separately
			if( nsLRU == null ) {
				synchronized( navigationSessions ) {
					if( navigationSessions.size() != 0 ) {
						// for all navigation session enumerate them
						Enumeration<NavigationSession> navigationSessionsEnum = navigationSessions.elements();
						while( navigationSessionsEnum.hasMoreElements() ) {
							NavigationSession navigationSession = navigationSessionsEnum.nextElement();
							match = navigationSession.match( filterParameters );
							if( match ) {
								break;
							}
						}
					} else {
						match = true;
					}
				}
			} else {
				Map<String, NavigationSession> nsMap = getNavigationSessions();
				Set<Map.Entry<String, NavigationSession>> nsEntries = nsMap.entrySet();
				if( nsEntries.size() == 0 ) {
					match = true;
				} else {
					// for all navigation session enumerate them
					for( Map.Entry<String, NavigationSession> entry : nsEntries ) {
						match = entry.getValue().match( filterParameters );
						if( match ) {
							break;
						}
					}
				}
			}
		} else {
			match = true;
		}

		if( match == false ) {
			return false;
		}

		// The web context check restarts from false: with a non-empty identifier, a session
		// without matching metadata is rejected.
		match = false;

		String webContextIdentifier = filterParameters.get( "webContextIdentifier" );
		if( webContextIdentifier != null && webContextIdentifier.length() != 0 ) {
			// for all webContextsMetadata
			if( webContextsMetadata != null ) {
				Hashtable<String, WebContextMetadata> webContextsMetadataMap = (Hashtable<String, WebContextMetadata>) webContextsMetadata.getWebContextsMetadataMap();
				synchronized( webContextsMetadataMap ) {
					if( webContextsMetadataMap.size() > 0 ) {
						Enumeration<WebContextMetadata> metadataEntriesEnum = webContextsMetadataMap.elements();
						while( metadataEntriesEnum.hasMoreElements() ) {
							WebContextMetadata webContextMetadata = metadataEntriesEnum.nextElement();
							match = webContextMetadata.match( filterParameters );
							if( match ) {
								break;
							}
						}
					}
				}
			}
		} else {
			match = true;
		}

		return match;
	}

	/**
	 * In cache mode the counter is decremented even when no entry with this ID existed.
	 */
	public void removeNavigationSession( String id ) {
		if( nsLRU == null ) {
			if( navigationSessions.containsKey( id ) ) {
				navigationSessions.remove( id );
			}
		} else {
			nsLRU.remove( sessionID + ":n:" + id );
			nsNr.decrementAndGet();
		}
	}

	/**
	 * Gets the <code>WebContextsMetadata</code> related to this particular <code>ClientSession</code>
	 * 
	 * @return the web contexts metadata related to this particular <code>ClientSession</code>
	 */
	public WebContextsMetadata getWebContextsMetadata() {
		return this.webContextsMetadata;
	}

	/**
	 * Gets the navigation session timeout property of this session.
	 * 
	 * @return the navigation session timeout property of this session.
	 */
	public long getNavigationSessionTimeout() {
		return MuseProxy.getOptions().getLong( "NAVIGATION_MANAGER_NAVIGATION_SESSION_TIMEOUT" );
	}

	/**
	 * Cleans the session. It cleans the navigation sessions that are not used anymore
	 * and the web contexts metadata.
	 */
	public void clean() {
		cleanNavigationSessions();
		webContextsMetadata.clean();
	}

	public void cleanNavigationSessions() {
		if( nsLRU != null ) {
			// Cache entries are dropped only when the session is no longer alive; idle-timeout
			// cleanup in cache mode is left to the cache itself.
			if( !isAlive() ) {
				// a key ending with ':' removes every cached entry under this session
				nsLRU.remove( sessionID + ":" );
				nsNr.set( 0 );
			}
			return;
		}
		long now = System.currentTimeMillis();
		long navigationSessionTimeout = getNavigationSessionTimeout();

		// Synchronizing on the table keeps the key iteration consistent with other threads that
		// lock it, such as match.
		synchronized( navigationSessions ) {

			// All navigation sessions are discarded when the session has expired; otherwise only
			// those idle longer than the navigation session timeout.
			if( !isAlive() ) {
				// the session has an expired status, therefore get all
				// navigation sessions and dump them
				for( Enumeration<String> ids = navigationSessions.keys(); ids.hasMoreElements(); ) {
					final String id = ids.nextElement();
					MuseProxy.log( ICELog.NOTICE, this, "Dumping expired Navigation Session with ID: \"" + id + "\"." );
					MuseProxy.getStatistics().log( 200, this,
					                               "284", id );
				}
				navigationSessions.clear();
			} else {

				// get all navigation sessions and remove those expired navigation sessions
				Set<String> keys = navigationSessions.keySet();
				Iterator iterator = keys.iterator();
				while( iterator.hasNext() ) {
					final String navigationSessionId = (String) iterator.next();
					final NavigationSession navigationSession = navigationSessions.get( navigationSessionId );
					// The alive flag is checked again per entry, since another thread may expire
					// the session during the loop.
					if( !isAlive() ) {
						MuseProxy.log( ICELog.NOTICE, this, "Dumping expired Navigation Session with ID: \"" + navigationSessionId + "\"." );
						MuseProxy.getStatistics().log( 200, this,
						                               "284", navigationSessionId );
						iterator.remove();
					} else {
						long lastAccessedTime = navigationSession.getLastAccessedTime();
						if( now - lastAccessedTime > navigationSessionTimeout ) {
							MuseProxy.log( ICELog.NOTICE, this, "Dumping expired Navigation Session with ID: \"" + navigationSessionId + "\"." );
							MuseProxy.getStatistics().log( 200, this,
							                               "284", navigationSessionId );
							iterator.remove();
						}
					}
				}
			}
		}
	}

	/**
	 * Gets the next session ID in order to to uniquely assign it to a new
	 * navigation session.
	 * 
	 * @return the next session ID
	 */
	private static long getIncrementedNavigationSessionsIndex() {
		return navigationSessionsIndex.incrementAndGet();
	}

	/**
	 * Generates a 7 characters, base 36 navigation session ID.
	 * 
	 * @return the new generated navigation session id
	 */
	public String generateNavigationSessionID() {

		// 36^7 = 78364164096, so the modulo keeps the index within seven base-36 digits; masking
		// with Long.MAX_VALUE clears the sign bit so a wrapped negative counter still yields a
		// non-negative remainder. Example: index 78364164097 gives 1, padded to "0000001".
		long navSession = ( getIncrementedNavigationSessionsIndex() & Long.MAX_VALUE ) % 78364164096l;
		String rad36 = Long.toString( navSession, 36 );

		return String.format( "%1$7s", rad36 ).replace( ' ', '0' );
	}

	/**
	 * Generates the navigation session ID, according to the given parameters.
	 * 
	 * @param app
	 * 		The application code.
	 * @param authGrp
	 * 		The authentication group code.
	 * @param src
	 * 		The source code.
	 * @return
	 * 		The generated navigation session id.
	 */
	public String generateNavigationSessionID(
	                                           int app,
	                                           int authGrp,
	                                           int src ) {
		String uniqueNavigationSessionID = "";

		// the navigation ID is built in base 36 (26=a-z; 10=0-9) as:
		// app (2 chars) + authentication group (1 char, if any) + src (2 chars) + index (4 chars)

		long navSession = ( getIncrementedNavigationSessionsIndex() & Long.MAX_VALUE ) % 1679616l;
		String rad36 = Long.toString( navSession, 36 );
		// Pads on the left with '0' to a fixed width; a value wider than the width is not
		// truncated, so an app or src of 36^2 or more, or an authGrp of 36 or more, produces a
		// longer ID that the length checks below reject.
		String padded = String.format( "%1$4s", rad36 ).replace( ' ', '0' );
		// Parts are prepended in reverse order so the final layout is app, group, src, index.
		// Example: app 1, authGrp 2, src 3, index 10 gives "01" + "2" + "03" + "000a" =
		// "01203000a".
		uniqueNavigationSessionID = padded + uniqueNavigationSessionID;

		rad36 = Long.toString( src, 36 );
		padded = String.format( "%1$2s", rad36 ).replace( ' ', '0' );
		uniqueNavigationSessionID = padded + uniqueNavigationSessionID;

		// -1 means no authentication group; the ID is then 8 characters instead of 9.
		if( authGrp != -1 ) {
			rad36 = Long.toString( authGrp, 36 );
			padded = String.format( "%1$1s", rad36 ).replace( ' ', '0' );
			uniqueNavigationSessionID = padded + uniqueNavigationSessionID;
		}

		rad36 = Long.toString( app, 36 );
		padded = String.format( "%1$2s", rad36 ).replace( ' ', '0' );
		uniqueNavigationSessionID = padded + uniqueNavigationSessionID;

		return uniqueNavigationSessionID;
	}

	/**
	 * Generates the navigation session ID, according to the given parameters.
	 * @param app
	 * 		The application code.
	 * @param grp
	 * 		The authentication group code.
	 * @param src
	 * 		The source code.
	 * @return
	 * 		The generated navigation session id.
	 */

	public String generateNavigationSessionID(
	                                           String app,
	                                           String grp,
	                                           String src ) {

		// Same four-character index as the integer overload, but app, grp and src are concatenated
		// as given, so the result length depends on the callers' strings.
		long navSession = ( getIncrementedNavigationSessionsIndex() & Long.MAX_VALUE ) % 1679616l;
		String rad36 = Long.toString( navSession, 36 );
		String padded = String.format( "%1$4s", rad36 ).replace( ' ', '0' );
		return app + grp + src + padded;
	}

	public void saveData4Usage( int app,
	                            int authGrp,
	                            String appID,
	                            String uid ) {
		// The app code is encoded exactly as in generateNavigationSessionID(int, int, int), so the
		// first two characters of such an ID find the appID stored here.
		String rad36 = Long.toString( app, 36 );
		String padded = String.format( "%1$2s", rad36 ).replace( ' ', '0' );
		String code = padded;
		setProperty( "", "APID.c" + code, appID ); // store appID for code/appCode
		if( uid != null ) {
			// The group character is appended only when present, matching the 3-character prefix
			// of a 9-character ID and the 2-character prefix of an 8-character ID read by
			// getUserID.
			if( authGrp != -1 ) {
				rad36 = Long.toString( authGrp, 36 );
				padded = String.format( "%1$1s", rad36 ).replace( ' ', '0' );
				code = code + padded;
			}
			setProperty( "", "UID.c." + code, uid ); // store uid for code/appCode/authCode
			setProperty( "", "UID.w." + appID, uid ); // store uid for appID
		}
	}

	public String getApplicationID( String navigationSessionID ) {
		String code = null;
		if( navigationSessionID == null ) {
			return null;
		}
		// Only IDs built by the integer overload (8 or 9 characters) carry the two-character app
		// code prefix.
		if( navigationSessionID.length() != 9 && navigationSessionID.length() != 8 ) {
			return null;
		}

		code = navigationSessionID.substring( 0, 2 );
		return (String) getProperty( "", "APID.c" + code );
	}

	public String getUserID( String navigationSessionID ) {
		String code = null;
		if( navigationSessionID == null ) {
			return null;
		}
		// A 9-character ID carries app plus group, so three characters form the key; an
		// 8-character ID has no group and uses two.
		if( navigationSessionID.length() == 9 ) {
			code = navigationSessionID.substring( 0, 3 );
		} else if( navigationSessionID.length() == 8 ) {
			code = navigationSessionID.substring( 0, 2 );
		}
		if( code != null ) {
			return (String) getProperty( "", "UID.c." + code );
		}
		return null;
	}

	public void setUserIDInCtx( String wcID,
	                            String uid ) {
		if( wcID != null ) {
			setProperty( "", "UID.w." + wcID, uid ); // store uid for appID
		}
	}

	public String getUserIDFromCtx( String wcID ) {
		if( wcID == null ) {
			return null;
		}
		return (String) getProperty( "", "UID.w." + wcID );
	}

	public static void persistNavigationSessionsIndex() {
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream( new FileOutputStream( MuseProxy.getOptions().getString( "TEMPORARY_DIRECTORY" ) + "/_rwpSessionIndex" ) );
			// The counter is advanced before saving so the value that may already have been handed
			// out is not written as the next one to use.
			navigationSessionsIndex.incrementAndGet(); // skip the current value so it is not reused
			out.writeObject( navigationSessionsIndex );
		} catch( IOException e ) {
			// ignored
		} finally {
			if( out != null ) {
				try {
					out.close();
				} catch( IOException e ) {
				}
			}
		}
	}

	public static void loadNavigationSessionsIndex() {
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream( new FileInputStream( MuseProxy.getOptions().getString( "TEMPORARY_DIRECTORY" ) + "/_rwpSessionIndex" ) );
			// The loaded counter replaces the static one; if the file is missing or unreadable,
			// the in-memory counter is left unchanged.
			navigationSessionsIndex = (AtomicLong) in.readObject();
			// The loaded counter is advanced once more so the first new ID differs from any saved
			// value.
			navigationSessionsIndex.incrementAndGet(); // skip the stored value so it is not reused
		} catch( IOException e ) {
			// ignored
		} catch( ClassNotFoundException e ) {
			// ignored
		} finally {
			if( in != null ) {
				try {
					in.close();
				} catch( IOException e ) {
				}
			}
		}
	}

	public static void main( String args[] ) {
		Hashtable<String, String> tbl = new Hashtable<String, String>();
		tbl.put( "k0", "v0" );
		tbl.put( "k1", "v1" );
		tbl.put( "k2", "v2" );
		tbl.put( "k3", "v3" );

		Set<String> keys = tbl.keySet();
		Iterator iterator = keys.iterator();
		while( iterator.hasNext() ) {
			final String string = (String) iterator.next();
			iterator.remove();
		}
		System.out.println( "empty=" + tbl.isEmpty() );
		System.out.println( "k0=" + tbl.get( "k0" ) );

		new Runnable() {

			public void run() {
				tbl.put( "k4", "v4" );
				tbl.put( "k5", "v5" );
			}
		};

		System.out.println( "------" );

		String aa = null;
		String bb = null;

		String cc = aa + bb;
		System.out.println( cc );

		String str = "123";
		IObjectProfileNode profiler = ObjectProfiler.profile( str );
		System.out.println( "size str:"
		                    + profiler.size() );
		byte[] b = new byte[1];
		profiler = ObjectProfiler.profile( b );
		System.out.println( "size b:"
		                    + profiler.size() );
		Hashtable<String, Object> ht = new Hashtable<String, Object>( 100 );
		ht.put( "a", "b" );

		profiler = ObjectProfiler.profile( ht );
		System.out.println( "size ht:"
		                    + profiler.size() );

		// Starts three below Long.MAX_VALUE so the loop runs through the overflow to negative
		// values and shows the masked output staying non-negative.
		navigationSessionsIndex = new AtomicLong( Long.parseLong( "0111111111111111111111111111111111111111111111111111111111111111", 2 ) - 3 );
		System.out.println( "navigationSessionsIndex: " + navigationSessionsIndex );
		long navSession;
		String rad36;
		for( int i = 0; i < 73; i++ ) {
			navSession = ( getIncrementedNavigationSessionsIndex() & Long.MAX_VALUE ) % 78364164096l;
			rad36 = Long.toString( navSession, 36 );
			System.out.println( String.format( "%1$7s", rad36 ).replace( ' ', '0' ) );
		}
	}
}
