package com.soldetix.muse.proxy.session;

import com.soldetix.muse.proxy.core.Message;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.web.context.WebContextMetadata;
import com.soldetix.muse.proxy.handler.web.context.WebContextsMetadata;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.stats.IObjectProfileNode;
import com.soldetix.muse.proxy.util.stats.ObjectProfiler;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This class represents a client session, identified by a Client Session ID.
 * <p/>
 * A client session contains:
 * - several navigation sessions
 * - properties grouped by domain
 * - the web contexts metadata
 *
 */
public class ClientSession {
    private boolean alive = true;
    private String sessionID;
    private volatile long lastAccessedTime = System.currentTimeMillis();
    private long creationTime = -1;
    /**
     * This counter is static, so navigation session IDs are drawn from one sequence across all
     * client sessions.
     */
    private static AtomicLong navigationSessionsIndex = new AtomicLong(0);

    private Hashtable<String, Hashtable<String, Object>> properties = new Hashtable<String, Hashtable<String, Object>>();
    private Hashtable<String, NavigationSession> navigationSessions = new Hashtable<String, NavigationSession>();

    private String hostAddress;
    
    private WebContextsMetadata webContextsMetadata;

    /**
     * Constructs a Client Session
     *
     * @param sessionID the session ID
     */
    public ClientSession(String sessionID) {
        // The metadata is created first and holds a reference to this session.
        webContextsMetadata = new WebContextsMetadata(this);
        
        alive = true;
        this.sessionID = sessionID;
        creationTime = System.currentTimeMillis();
        updateLastAccessedTime();
    }

    /**
     * Updates the last accessed time of the client session
     */
    public void updateLastAccessedTime() {
        lastAccessedTime = System.currentTimeMillis();
    }

    /**
     * Returns the session ID
     *
     * @return the session ID
     */
    public String getSessionID() {
        return sessionID;
    }

    /**
     * Returns the max age of this session, as configured in the session manager timeout
     *
     * @return the max age of this session; 0 if the session never expires
     */
    public long getMaxAge() {
        return MuseProxy.getSessionManager().getTimeout();
    }

    /**
     * Returns if the session has expired
     *
     * @return if the session has expired
     */
    public boolean hasExpired() {
        // A max age of 0 disables expiry entirely.
        if (getMaxAge() == 0) {
            return false;
        }

        long currentTime = System.currentTimeMillis();
        // The comparison is strictly greater, so a session idle for exactly the max age has not
        // expired.
        if ((currentTime - lastAccessedTime) > getMaxAge()) {
            return true;
        }
        return false;
    }

    /**
     * Sets a property
     *
     * @param domain   the domain to which this property will be assigned
     * @param name     the name of the property
     * @param property the value of the property; null to delete this property
     */
    public void setProperty(String domain, String name, Object property) {
        // Hashtable rejects null keys, so a null domain or name is ignored rather than stored.
        if ((domain == null) || (name == null)) {
            return;
        }
        Hashtable<String, Object> propertiesByDomain = (Hashtable<String, Object>) properties.get(domain);
        if (propertiesByDomain == null) {
            propertiesByDomain = new Hashtable<String, Object>();
            // Domain tables are created on first use and stay in place even after all of their
            // properties are deleted.
            properties.put(domain, propertiesByDomain);
        }
        // Hashtable also rejects null values, so null is used to mean delete.
        if (property == null) {
            propertiesByDomain.remove(name);
        } else {
            propertiesByDomain.put(name, property);
        }
    }

    /**
     * Returns a property
     *
     * @param domain the domain from which a property will be retrieved
     * @param name   the name of the property
     * @return the property
     */
    public Object getProperty(String domain, String name) {
        Object property = null;
        Hashtable<String, Object> propertiesByDomain = (Hashtable<String, Object>) properties.get(domain);
        if (propertiesByDomain != null) {
            property = propertiesByDomain.get(name);
        }
        return property;
    }

    /**
     * Adds a navigation session to this client session
     *
     * @param navigationSessionID the navigation session ID
     * @return the new  navigation session
     */
    public NavigationSession addNavigationSession(String navigationSessionID) {
        return addNavigationSession(null, navigationSessionID);
    }

    /**
     * Adds a navigation session to this client session
     *
     * @param message the current message; may be null
     * @param navigationSessionID the navigation session ID
     * @return the new  navigation session
     */
    public NavigationSession addNavigationSession(Message message, String navigationSessionID) {
        NavigationSession navigationSession = new NavigationSession(this, navigationSessionID);
        return addNavigationSession(message, navigationSession);
    }

    /**
     * Adds a navigation session to this client session
     *
     * @param message the current message; may be null
     * @param navigationSession the navigation session
     * @return the new  navigation session
     */
    public NavigationSession addNavigationSession(Message message, NavigationSession navigationSession) {
        // An existing entry with the same ID is replaced, but the total counter is still
        // increased.
        navigationSessions.put(navigationSession.getSessionID(false), navigationSession);
        MuseProxy.getStatistics().getServerIPsStatistics().increaseTotalNavigationSessionsNr(1);

        // The ID is empty when there is no message or handler, for example when called through the
        // single-argument overload.
        String connectionId = ((message != null) && (message.getHandler() != null)) ? message.getHandler().getId() : "";

        long numberOfActiveNavSessions = MuseProxy.getStatistics().getServerIPsStatistics().getActiveNavigationSessionsNr();
        MuseProxy.getStatistics().log(200, this, "281", connectionId, navigationSession.getSessionID(false), "" + navigationSessions.size(), "" + numberOfActiveNavSessions);
        return navigationSession;
    }

    /**
     * Returns the navigation session with the specified id that belongs to this client session
     *
     * @param navigationSessionID the navigation session ID
     */
    public NavigationSession getNavigationSession(String navigationSessionID) {
        return getNavigationSession(navigationSessionID, true);
    }

    /**
     * Returns the navigation session with the specified id that belongs to this client session
     *
     * @param navigationSessionID the navigation session ID
     * @param updateLastAccessedTime whether to update the last accessed time of the navigation session
     */
    public NavigationSession getNavigationSession(String navigationSessionID, boolean updateLastAccessedTime) {
        NavigationSession navigationSession = (NavigationSession) navigationSessions.get(navigationSessionID);
        if (navigationSession == null) {
            return null;
        }

        if (updateLastAccessedTime) {
            navigationSession.updateLastAccessedTime();
        }

        return navigationSession;
    }

    /**
     * Expires this session: after this call, this client session will not be used anymore.
     */
    public void expireSession() {
        alive = false;
        //dispose the navigation sessions
        clean();
    }

    /**
     * Returns true if session is used else false.
     *
     * @return true if session is used else false
     */
    public boolean isAlive() {
        return alive;
    }

    /**
     * Returns the last accessed time for this session
     *
     * @return last accessed time
     */
    public long getLastAccessedTime() {
        return lastAccessedTime;
    }

    /**
     * Returns the navigation sessions for this session
     *
     * @return the navigation sessions for this session
     */
    public Hashtable<String, NavigationSession> getNavigationSessions() {
        return navigationSessions;
    }

    /**
     * Returns the creation time
     *
     * @return the creation time
     */
    public long getCreationTime() {
        return creationTime;
    }

    /**
     * Returns the host address
     *
     * @return the host address
     */
    public String getHostAddress() {
        return hostAddress;
    }

    /**
     * Sets the host address
     *
     * @param hostAddress the host address
     */
    public void setHostAddress(String hostAddress) {
        this.hostAddress = hostAddress;
    }

    public int size() {
        IObjectProfileNode profiler = ObjectProfiler.profile(this);
        return profiler.size();
    }

    public boolean match(Map<String, String> filterParameters) {
        // A null filter map matches every session.
        if (filterParameters == null) {
            return true;
        }

        String clientSessionID = (String) filterParameters.get("clientSessionID");
        String clientIP = (String) filterParameters.get("clientIP");
        String creationTimeFrom = (String) filterParameters.get("creationTimeFrom");
        String creationTimeUntil = (String) filterParameters.get("creationTimeUntil");
        String lastAccessedTimeFrom = (String) filterParameters.get("lastAccessedTimeFrom");
        String lastAccessedTimeUntil = (String) filterParameters.get("lastAccessedTimeUntil");

        String currentCreationTimeISO8601 = MuseProxyServerUtils.formatDateToISO8601(new Date(getCreationTime()));
        String currentLastAccessedTimeISO8601 = MuseProxyServerUtils.formatDateToISO8601(new Date(getLastAccessedTime()));

        // The filter is a substring test, not an equality test. An ID of "abc" matches the filter
        // "b".
        if ((clientSessionID != null) && (clientSessionID.length() > 0)) {
            if ((sessionID == null) || (sessionID.indexOf(clientSessionID) == -1)) {
                return false;
            }
        }

        if ((clientIP != null) && (clientIP.length() > 0)) {
            if ((hostAddress == null) || (hostAddress.indexOf(clientIP) == -1)) {
                return false;
            }
        }

        // The times are compared as text, case-insensitively, so the filter values must use the
        // same format as formatDateToISO8601 for text order to follow time order. Equal values
        // pass, so both bounds are inclusive.
        if ((creationTimeFrom != null) && (creationTimeFrom.length() > 0)) {
            if ((currentCreationTimeISO8601 != null) && (currentCreationTimeISO8601.compareToIgnoreCase(creationTimeFrom) < 0)) {
                return false;
            }
        }

        if ((creationTimeUntil != null) && (creationTimeUntil.length() > 0)) {
            if ((currentCreationTimeISO8601 != null) && (currentCreationTimeISO8601.compareToIgnoreCase(creationTimeUntil) > 0)) {
                return false;
            }
        }

        if ((lastAccessedTimeFrom != null) && (lastAccessedTimeFrom.length() > 0)) {
            if ((currentLastAccessedTimeISO8601 != null) && (currentLastAccessedTimeISO8601.compareToIgnoreCase(lastAccessedTimeFrom) < 0)) {
                return false;
            }
        }

        if ((lastAccessedTimeUntil != null) && (lastAccessedTimeUntil.length() > 0)) {
            if ((currentLastAccessedTimeISO8601 != null) && (currentLastAccessedTimeISO8601.compareToIgnoreCase(lastAccessedTimeUntil) > 0)) {
                return false;
            }
        }

        boolean match = false;
        //check each navigation session contained by this client session
        synchronized (navigationSessions) {
            // A client session with no navigation sessions passes this step. Otherwise at least
            // one navigation session must match the same filter.
            if (navigationSessions.size() == 0) {
                //no navigation session attached
                match = true;
            } else {
                NavigationSession navigationSession;
                for (Enumeration<NavigationSession> navigationSessionsEnum = navigationSessions.elements(); navigationSessionsEnum.hasMoreElements(); ) {
                    navigationSession = (NavigationSession) navigationSessionsEnum.nextElement();
                    match = navigationSession.match(filterParameters); //must match one
                    if (match) {
                        break;
                    }
                }
            }
        }

        if (!match) {
            return false;
        }

        match = false;

    	// get the web context id that needs to be searched for
        String webContextIdentifier = (String) filterParameters.get("webContextIdentifier");

        // if a specific web context is specified the search is performed only in that context
		if ((webContextIdentifier != null) && (webContextIdentifier.length() != 0)) {
	    	if (webContextsMetadata != null) {
	    		Hashtable<String, WebContextMetadata> webContextsMetadataMap = (Hashtable<String, WebContextMetadata>) webContextsMetadata.getWebContextsMetadataMap();

	    		synchronized(webContextsMetadataMap) {
	    			if (webContextsMetadataMap.size() > 0) {
		    		    WebContextMetadata webContextMetadata;
		    			for (Enumeration<WebContextMetadata> metadataEntriesEnum = webContextsMetadataMap.elements(); metadataEntriesEnum.hasMoreElements(); ) {
		    				webContextMetadata = (WebContextMetadata) metadataEntriesEnum.nextElement();
		    				match = webContextMetadata.match(filterParameters);			//must match one
		    				if (match) {
		    					break;
		    				}
		    			}
	    			}
	    		}
	    	}
		} else {
	    	match = true;
	    }

        if (!match) {
            return false;
        }

        return true;
    }

    public void removeNavigationSession(String id) {
        // Removing an ID that is absent has no effect.
        if (navigationSessions.containsKey(id))
            navigationSessions.remove(id);
    }

    public WebContextsMetadata getWebContextsMetadata() {
        return webContextsMetadata;
    }

    public long getNavigationSessionTimeout() {
        return MuseProxy.getOptions().getLong("NAVIGATION_MANAGER_NAVIGATION_SESSION_TIMEOUT");
    }

    /**
     * disposes inactive NavigationSessions and cleans the web contexts metadata
     */
    public void clean() {
        // Navigation sessions are cleaned before the web context metadata.
        cleanNavigationSessions();
        webContextsMetadata.clean();
    }

    public void cleanNavigationSessions() {
        long now = System.currentTimeMillis();
        long navigationSessionTimeout = getNavigationSessionTimeout();
        List<String> navigationSessionsToRemove = new ArrayList<String>();
        // Only the IDs are collected while holding the lock. Removal happens afterwards, so the
        // Hashtable is not changed while its keySet is being iterated.
        synchronized (navigationSessions) {
            for(String navigationSessionId : navigationSessions.keySet()) {
                NavigationSession navigationSession = navigationSessions.get(navigationSessionId);
                
                // Once the client session is no longer alive, every navigation session is removed
                // regardless of age. expireSession relies on this by clearing alive before calling
                // clean.
                if (!isAlive()) {
                    navigationSessionsToRemove.add(navigationSessionId);
                } else {
                    long lastAccessedTime = navigationSession.getLastAccessedTime();
                    // The comparison is strictly greater, so a session idle for exactly the
                    // timeout is kept.
                    if (((now - lastAccessedTime) > navigationSessionTimeout)) {
                        navigationSessionsToRemove.add(navigationSessionId);
                    } 
                }
            }
        }
        
        for(String navigationSessionId : navigationSessionsToRemove) {
            MuseProxy.log(4, this, "Dumping expired Navigation Session with ID: \"" + navigationSessionId + "\".");
            MuseProxy.getStatistics().log(200, this, "284", navigationSessionId);
            removeNavigationSession(navigationSessionId);
        }
    }

    private static long getIncrementedNavigationSessionsIndex() {
        return navigationSessionsIndex.incrementAndGet();
    }

    public String generateNavigationSessionID() {
        String uniqueNavigationSessionID;
        // Clearing the sign bit keeps the remainder non-negative even after the counter overflows
        // to Long.MIN_VALUE. 78364164096 is 36^7, so the value always fits in 7 base-36 digits,
        // and IDs repeat every 36^7 increments.
        long navSession = (getIncrementedNavigationSessionsIndex() & 0x7FFFFFFFFFFFFFFFl) % 78364164096L;
        String rad36 = Long.toString(navSession, 36); //rad36 is at most 7 chars long
        // The width is padded with spaces on the left, and the spaces are then turned into zeros.
        // For example, counter 36 gives "10", which becomes "0000010".
        uniqueNavigationSessionID = String.format("%1$7s", rad36).replace(' ', '0');
        return uniqueNavigationSessionID;
    }

    public String generateNavigationSessionID(int app, int authGrp, int src) {
        String uniqueNavigationSessionID;
        // 1679616 is 36^4, so the counter part is at most 4 base-36 digits and repeats every 36^4
        // increments. Only these 4 characters vary between calls with the same app, group and
        // source.
        long navSession = (getIncrementedNavigationSessionsIndex() & 0x7FFFFFFFFFFFFFFFl) % 1679616l;
        String rad36 = Long.toString(navSession, 36); //rad36 is at most 4 chars long
        String padded = String.format("%1$4s", rad36).replace(' ', '0');
        uniqueNavigationSessionID = padded;
        // The widths below are minimums, not caps. The source field is 2 chars only for 0..1295
        // (36^2 - 1), and larger values lengthen the ID.
        rad36 = Long.toString(src, 36);
        padded = String.format("%1$2s", rad36).replace(' ', '0');
        uniqueNavigationSessionID = padded + uniqueNavigationSessionID;
        // An authGrp of -1 leaves out the one-char group field. In-range values give
        // app(2)+grp(1)+src(2)+counter(4), for example 1,2,3 with counter 10 giving "012030000a",
        // or 8 chars without a group.
        if (authGrp != -1) {
            rad36 = Long.toString(authGrp, 36);
            padded = String.format("%1$1s", rad36).replace(' ', '0');
            uniqueNavigationSessionID = padded + uniqueNavigationSessionID;
        }
        rad36 = Long.toString(app, 36);
        padded = String.format("%1$2s", rad36).replace(' ', '0');
        uniqueNavigationSessionID = padded + uniqueNavigationSessionID;
        return uniqueNavigationSessionID;
    }
    
    public String generateNavigationSessionID(String app, String grp, String src) {
        String uniqueNavigationSessionID;
        long navSession = (getIncrementedNavigationSessionsIndex() & 0x7FFFFFFFFFFFFFFFl) % 1679616l;
        String rad36 = Long.toString(navSession, 36); //rad36 is at most 4 chars long
        String padded = String.format("%1$4s", rad36).replace(' ', '0');
        // The parts are joined as given, with no padding or separator. Their lengths decide where
        // the 4-char counter starts, and a null part appears as "null".
        uniqueNavigationSessionID = app + grp + src + padded;
        return uniqueNavigationSessionID;
    }

    public static void persistNavigationSessionsIndex() {
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY") + "/_rwpSessionIndex"));
            // in order to persist an incremented version of the navigation session index
            navigationSessionsIndex.incrementAndGet();
            out.writeObject(navigationSessionsIndex);
        } catch (IOException e) {
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static void loadNavigationSessionsIndex() {
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY") + "/_rwpSessionIndex"));
            // This replaces the shared static counter. The file must hold a serialized AtomicLong,
            // and a missing or unreadable file leaves the counter as it was.
            navigationSessionsIndex = (AtomicLong) in.readObject();
            // in order to avoid reuse of navigation session indexes we increment by 1
            // in case that there were navigation sessions created after the last save
            navigationSessionsIndex.incrementAndGet();
        } catch (IOException e) {
        } catch (ClassNotFoundException e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
    
    public static void main(String[] args) {
        // The start is Long.MAX_VALUE - 3, so the loop crosses the overflow into negative values.
        // This shows the masked modulo still yields 7-char IDs.
        navigationSessionsIndex = new AtomicLong(Long.parseLong("0111111111111111111111111111111111111111111111111111111111111111", 2) - 3);
        System.out.println("navigationSessionsIndex: " + navigationSessionsIndex);
        for (int i = 0; i < 73; i++) {
        long navSession = (getIncrementedNavigationSessionsIndex() & 0x7FFFFFFFFFFFFFFFl) % 78364164096L;
        String rad36 = Long.toString(navSession, 36); //rad36 is at most 7 chars long
        System.out.println(String.format("%1$7s", rad36).replace(' ', '0'));
        }

    }
}
