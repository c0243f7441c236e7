/*
 * Tracks client sessions for the proxy in two tables guarded by one lock: newSession puts a
 * session in the temporary table, and makeSessionPersistent moves it into the main table, subject
 * to a licensed maximum. getSession matches a request to a main-table session through a cookie
 * whose name is a constant plus a configured suffix. It then strips that cookie and any configured
 * cookies from the request's Cookie header. The instance registers itself as Cleanable with the
 * proxy's janitor; clean expires and drops expired sessions from both tables. The main table can
 * be written to and reloaded from a file in the temporary directory, and session IDs come from a
 * SecureRandom-backed base-36 generator.
 */
package com.soldetix.muse.proxy.session;

import com.soldetix.ice.core.loader.ICEClassLoader;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.Client;
import com.soldetix.muse.proxy.core.Message;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.util.Cleanable;
import com.soldetix.muse.proxy.util.ICEHttpCookie;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.ObjectInfo;
import com.soldetix.muse.proxy.util.ProxyCookiesProcessor;
import com.soldetix.muse.proxy.util.serial.MuseProxySerialLimitReachedException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import org.apache.commons.jcs.access.CacheAccess;

/**
 * Manages Client Sessions.
 */
public class SessionManager implements Cleanable,ObjectInfo {
    /** All active Client Sessions. The key is the Client (Web) Session ID and the value the ClientSession instance. */
    private Hashtable<String,ClientSession> sessions = new Hashtable<String,ClientSession>();
    
    /** Client Sessions that are temporary. */
    private Hashtable<String,ClientSession> temporarySessions = new Hashtable<String,ClientSession>();
       
    /**
     * Guards both sessions and temporarySessions. Every read-then-write or iteration over either
     * table here synchronizes on it, and getSessionsLock hands the same object out so outside code
     * can join that locking.
     */
    private Object sessionsLock = new Object();
    
    /** The cache with Navigation Sessions. */
    CacheAccess<String, NavigationSession> nsLRU = null;

    /**
     * Created in the constructor and used by newSession for every new session ID.
     */
    RandomSessionIdGenerator rsid = null;
        
    /**
     * With this constructor nsLRU stays null, so new ClientSessions receive a null navigation
     * cache.
     */
    public SessionManager() {
        MuseProxy.getJanitor().add(this);
        MuseProxy.log(ICELog.NOTICE,this,"Started Client Sessions Manager.");
        rsid = new RandomSessionIdGenerator();
        MuseProxy.log(ICELog.NOTICE,this,"Initializing Session ID Generator...If /dev/random is used on Linux this can block for a while.");
        // The result is discarded. The call only forces the SecureRandom to seed itself now, so
        // any blocking happens at startup rather than on the first newSession.
        rsid.generateId();
        MuseProxy.log(ICELog.NOTICE,this,"Initialized Session ID Generator.");
    }

    /**
     * this() runs first, so janitor registration and generator seeding happen before the cache is
     * stored.
     */
    public SessionManager(CacheAccess<String, NavigationSession> nsLRU) {
        this();
        this.nsLRU = nsLRU;
    }
    
    /**
     * Serializes only the main table; temporary sessions are not saved. The lock is held for the
     * whole write so the table cannot change mid-stream. Write errors propagate, while an error on
     * close is swallowed.
     */
    public void persistSessions() throws IOException {
        ObjectOutputStream out = null;
        
        synchronized(sessionsLock) {
            try {
                out = new ObjectOutputStream(new FileOutputStream(MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY")+"/_rwpSessions"));
                out.writeObject(sessions);
            } finally {
                if (out != null) {
                    try{out.close();}catch(IOException ex) {};
                }
            }//end finally
        }        
    }//end persistSessions
    
    /**
     * Uses MPObjectInputStream so classes known only to the filter class loader can still be
     * resolved. The cast is unchecked, so a file holding another type fails with
     * ClassCastException. Temporary sessions are left as they were.
     */
    public void loadSessions() throws IOException,ClassNotFoundException {
        ObjectInputStream in = null;
        
        synchronized(sessionsLock) {
            try {
                in = new MPObjectInputStream(new FileInputStream(MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY")+"/_rwpSessions"));
                // Replaces the field itself, so a table previously returned by getSessions is no
                // longer the live one.
                sessions = (Hashtable<String,ClientSession>)in.readObject();
                if (sessions == null) {
                    sessions = new Hashtable<String,ClientSession>();
                }
            } finally {
                if (in != null) {
                    try{in.close();}catch(IOException ex) {};
                }
            }
        }
    }//end loadSessions
    
    /**
    * Returns a ClientSession instance if the request corresponds with an existent Client Session.
    */
    public ClientSession getSession(Request request) {
        // Tries both header spellings. When neither is present the method returns at once, so no
        // session is attached and REMOVE_COOKIES_SPLIT removal is skipped too.
        String cookies = request.getHeaderField("Cookie");
        if (cookies == null) {
            cookies = request.getHeaderField("cookie");
        }
        
        if(cookies == null) return null;
        
        ClientSession session = null;
                
        // The loop checks each cookie carrying the session cookie name and stops at the first
        // whose value is a key in the main table. Temporary sessions are never matched here.
        List<ICEHttpCookie> allCookies = ProxyCookiesProcessor.parseCookieHeader(cookies,null);
        
        boolean cookieFound = false;
        ICEHttpCookie currentCookie = null; 
        
        int cookiesSize = allCookies.size();
        
        for( int i=0; i<cookiesSize; i++ ) {
            currentCookie = allCookies.get(i);
            
            if (currentCookie.getName().equals(getSessionCookieName())) {
                cookieFound = true;
                
                synchronized (sessionsLock) {
                    session = sessions.get( currentCookie.getValue() );
                    
                    if( session != null ) break;
                }//end synchronized sessions
            }
        }
        
        // Stripping works on the raw header text, removing every name=value run plus its "; "
        // separator. With a session cookie named S, "a=1; S=xyz; b=2" gives from=5, to=10+2=12,
        // leaving "a=1; b=2"; for "a=1; S=xyz" no separator follows, so to is the length and "a=1;
        // " remains.
        if( cookieFound ) {
            int from = cookies.indexOf( getSessionCookieName()+"=" );
            
            if( from != -1 ) { //we found the client session cookie
                int to;
                
                while( from != -1 ) {
                    to = cookies.indexOf("; ",from);
                    
                    if( to == -1 ) {
                        to = cookies.length();
                    } else {
                        to += 2;
                    }
                    
                    cookies = cookies.substring(0,from)+cookies.substring(to);
                    
                    from = cookies.indexOf(getSessionCookieName()+"=");
                }//end while
                
                // If only whitespace is left, the header is removed rather than set empty.
                if( cookies.trim().length() > 0 ) {
                    request.setHeaderField("Cookie",cookies);
                } else {
                    request.removeHeaderField("Cookie");
                }
            }
        }
        
        String[] remCookie = null;
        
        // The option is expected to hold a String array. Each name is trimmed, and the updated
        // header string is passed through, so each removal sees the result of the previous one.
        if( (remCookie = (String[])MuseProxy.getOptions().get("REMOVE_COOKIES_SPLIT")) != null ) {
            for( int i=0; i<remCookie.length; i++ ) {
                cookies = tryRemoveCookie(request, cookies, remCookie[i].trim());
            }
        }
        
        // The session is attached to the request only when a main-table match was found; otherwise
        // null is returned with the header already rewritten.
        if (session != null) {
            MuseProxy.log(ICELog.DEBUG,this,"The request for the \""+request.getURL()+"\" URL corresponds to Client Session: "+session.getSessionID());
            request.setSession(session);
        }

        return session;
    }//end getSession
    
    /**
     * Same removal loop as in getSession, but for an arbitrary cookie name. The request header is
     * only touched when the name occurs, and the possibly shortened string is returned for the
     * next call. cookies must be non-null.
     */
    private String tryRemoveCookie(Request request, String cookies, String toRemove) {
        int from = cookies.indexOf(toRemove+"=");
        
        if( from != -1 ) { //we found the cookie to remove
            int to;
            
            while( from != -1 ) {
                to = cookies.indexOf("; ",from);
                
                if( to == -1 ) {
                    to = cookies.length();
                } else {
                    to += 2;
                }
                
                cookies = cookies.substring(0,from)+cookies.substring(to);
                
                from = cookies.indexOf(toRemove+"=");
            }//end while
            
            if( cookies.trim().length() > 0 ) {
                request.setHeaderField("Cookie",cookies);
            } else {
                request.removeHeaderField("Cookie");
            }
        }
        
        return cookies;
    }//end tryRemoveCookie
        
    /**
    * Creates a new Client Session.
    */
    public ClientSession newSession(Message message) {
        ClientSession session = null;
                        
        // The new session goes only into the temporary table, so getSession will not find it until
        // makeSessionPersistent moves it.
        session = new ClientSession( rsid.generateId(), nsLRU );
                
        synchronized(sessionsLock) {
            temporarySessions.put( session.getSessionID(), session );
        }
        
        // Flags the message so later processing can tell a session was just created.
        message.setAttribute("NewClientSessionCreated","true");
        
        return session;
    }//end newSession
    
    /**
     * Returns the name of the Client Session cookie.
     */
    public static String getSessionCookieName() {
        // Rebuilt on every call from a property and the raw COOKIE_SUFFIX option, so both
        // getSession and any cookie writer see the current configuration.
        return Constants.getProperty("CLIENT_SESSION_COOKIE_NAME")+MuseProxy.getOptions().getRawString("COOKIE_SUFFIX");
    }
    
    /**
     * Read from options on each call; appendObjectInfo reports it as given, without units.
     */
    public long getTimeout() {
        return MuseProxy.getOptions().getLong("WEB_CLIENT_SESSION_TIMEOUT");
    }//end getTimeout
    
    /**
    * Cleans up all expired Client Sessions.
    */
    public void clean() {
        // Expired sessions are collected and removed while holding the lock. expireSession,
        // logging and each surviving session's own clean() run after the lock is released, so that
        // work does not block other session lookups. Temporary sessions are handled last.
        List<Object> removedClientSessionIDs = new ArrayList<Object>();
        List<ClientSession> removedClientSessionsValues = new ArrayList<ClientSession>();
        
        List<ClientSession> remainedClientSessions = new ArrayList<ClientSession>();
        
        Object currentKey = null;
        ClientSession currentClientSession = null;
        
        synchronized(sessionsLock) {
            // IDs are only recorded during enumeration and removed in a second loop after it
            // finishes.
            Enumeration<String> keys = sessions.keys();
            
            while (keys.hasMoreElements()) {
                currentKey = keys.nextElement();
                currentClientSession = null;
                
                if( currentKey != null ) {
                    currentClientSession = sessions.get(currentKey);
                }
                
                if( (currentClientSession != null) && currentClientSession.hasExpired() ) {
                    removedClientSessionIDs.add(currentKey);
                    removedClientSessionsValues.add(currentClientSession);
                }//end if
                else {
                    remainedClientSessions.add(currentClientSession);
                }
            }//end while
            
            keys = null;
            
            int removedSessionIDsSize = removedClientSessionIDs.size();
        
            for( int i=0; i<removedSessionIDsSize; i++ ) {
                currentKey = removedClientSessionIDs.get(i);
                sessions.remove( currentKey );
            }//end for
        }//end synchronized sessions
        
        int removedClientSessionsValuesSize = removedClientSessionsValues.size();
        
        for( int i=0; i<removedClientSessionsValuesSize; i++ ) {
            currentClientSession = removedClientSessionsValues.get(i);
            
            currentClientSession.expireSession();
            
            MuseProxy.log(ICELog.NOTICE,this,"Dumping expired Client Session: \""+currentClientSession.getSessionID()+"\".");
            
            // Uses the same statistics code as destroyClientSession, so expiry and explicit
            // destruction are counted alike.
            MuseProxy.getStatistics().log(200,this,"282",currentClientSession.getSessionID());
        }
        
        for (ClientSession clientSession : remainedClientSessions) {
            clientSession.clean();
        }
        
        int cleanedObjects = removedClientSessionsValues.size();
        
        if( cleanedObjects > 0 ) {
            StringBuilder message = new StringBuilder( "Cleaned " );
            
            // Picks singular or plural wording; with 3 removed and 1 left the message reads
            // "Cleaned 3 expired Client Sessions. Remained 1 Client Session."
            if( cleanedObjects == 1 ) {
                message.append( "1 expired Client Session." );
            } else {
                message.append( cleanedObjects ).append( " expired Client Sessions." );
            }
            
            message.append( " Remained " );
            
            // Read after the lock is released, so the count includes any changes made since the
            // removals.
            long remainedObjects = sessions.size();
            
            if( remainedObjects == 1L ) {
                message.append("1 Client Session.");
            } else {
                message.append( remainedObjects ).append( " Client Sessions."  );
            }
            
            MuseProxy.log(ICELog.NOTICE,this,message.toString());
            
            MuseProxy.getStatistics().log(200,this,"283",""+cleanedObjects,""+remainedObjects);
        }//end if
        
        currentKey = null;
        currentClientSession = null;
        removedClientSessionIDs = null;
        removedClientSessionsValues = null;
        
        cleanTemporarySessions();
    }//end clean
    
    /**
     * Drops expired temporary sessions without calling expireSession, logging or statistics.
     * Unlike clean, it does not run clean() on the survivors.
     */
    private void cleanTemporarySessions() {
        List<Object> removedClientSessionIDs = new ArrayList<Object>();
        List<ClientSession> removedClientSessionsValues = new ArrayList<ClientSession>();
        
        Object currentKey = null;
        ClientSession currentClientSession = null;
        
        synchronized(sessionsLock) {
            Enumeration<String> keys = temporarySessions.keys();
            
            while (keys.hasMoreElements()) {
                currentKey = keys.nextElement();
                currentClientSession = null;
                
                if( currentKey != null ) {
                    currentClientSession = temporarySessions.get(currentKey);
                }
                
                if ( (currentClientSession != null) && currentClientSession.hasExpired() ) {
                    removedClientSessionIDs.add(currentKey);
                    removedClientSessionsValues.add(currentClientSession);
                }//end if
            }//end while
            
            keys = null;
            
            int removedSessionIDsSize = removedClientSessionIDs.size();
        
            for( int i=0; i<removedSessionIDsSize; i++ ) {
                currentKey = removedClientSessionIDs.get(i);
                temporarySessions.remove( currentKey );
            }//end for
        }//end synchronized temporarySessions
        
        currentKey = null;
        currentClientSession = null;
        removedClientSessionIDs = null;
        removedClientSessionsValues = null;
    }//end cleanTemporarySessions
    
    /**
     * Returns the live table, not a copy. Hashtable's own methods lock the table rather than
     * sessionsLock, so callers iterating it should synchronize on getSessionsLock.
     */
    public Hashtable<String,ClientSession> getSessions() {
        return sessions;
    }
    
    /**
     * Session IDs are copied into a Vector under the lock, then written to details outside it.
     */
    public void appendObjectInfo(StringBuilder details) {
        
        Enumeration<String> clientSessionsIds;
        Vector<String> clientSessionsIdsVector = null;
        
        synchronized(sessionsLock) {
            if(sessions!=null) {
            clientSessionsIdsVector = new Vector<String>();
                clientSessionsIds = sessions.keys();
            
                while(clientSessionsIds.hasMoreElements()){
                    clientSessionsIdsVector.add(clientSessionsIds.nextElement());
            }
            }
        }
    
            if(clientSessionsIdsVector!=null){
            details.append("client sessions:\n");
            for(String key: clientSessionsIdsVector){
                details.append("\t"+key+"\n");
        }
        }
        // Appended even when no session list was written.
        details.append("timeout: "+getTimeout()+"\n");
    }//end appendObjectInfo
    
    /**
     * Only the main table is searched, so a temporary session ID does nothing. An exception from
     * expireSession is logged, and the session is still removed and counted.
     */
    public void destroyClientSession(String clientSessionId) {
        ClientSession clientSession = sessions.get(clientSessionId);
        
        if( clientSession != null ) {
            try {
                clientSession.expireSession();
            } catch( Exception ex ) {
                MuseProxy.log(ICELog.ERROR,this,"Errors encountered while destroying the \""+clientSessionId+"\" Client Session: "+MuseProxyServerUtils.getStackTrace(ex));
            }
            
            synchronized(sessionsLock) {
                sessions.remove( clientSessionId );
            }//end synchronized sessions
            
            MuseProxy.log(ICELog.NOTICE,this,"Destroyed the Client Session with ID: \""+clientSessionId+"\".");
            MuseProxy.getStatistics().log(200,this,"282",clientSessionId);
        }//end if
    }//end destroyClientSession
    
    /**
     * Copies the main table under the lock, then searches outside it so getNavigationSession calls
     * do not hold the lock. The first non-null result is returned, and Hashtable iteration order
     * decides which one.
     */
    public NavigationSession getNavigationSessionFromAnyClientSession( String navigationSessionID ) {
        Hashtable<String,ClientSession> collectedSessions = new Hashtable<String,ClientSession>();
        
        synchronized(sessionsLock) {
            for( String clientSessionId : sessions.keySet() ) {
                collectedSessions.put(clientSessionId, sessions.get(clientSessionId));
            }//end for
        }//end synchronized sessions
        
        for( String clientSessionId : collectedSessions.keySet() ) {
            ClientSession currentClientSession = collectedSessions.get(clientSessionId);
            NavigationSession navigationSession = currentClientSession.getNavigationSession(navigationSessionID,false);
            
            if( navigationSession != null ) {
                return navigationSession;
            }//end if
        }//end for
        
        return null;
    }//end getNavigationSessionFromAnyClientSession
    
    /**
     * Null or empty IDs are reported as not temporary without touching the lock.
     */
    public boolean isSessionTemporary(String sessionID) {
        if( (sessionID == null) || (sessionID.length() == 0) ) {
            return false;
        }//end if
        
        ClientSession clientSession = null;
        
        synchronized(sessionsLock) {
            clientSession = temporarySessions.get(sessionID);
            
            return (clientSession != null);
        }//end synchronized temporarySessions
    }//end isSessionTemporary
    
    /**
     * Null or empty IDs are reported as not persistent; otherwise true only when the ID is a
     * main-table key.
     */
    public boolean isSessionPersistent(String sessionID) {
        if( (sessionID == null) || (sessionID.length() == 0) ) {
            return false;
        }//end if
        
        ClientSession clientSession = null;
        
        synchronized(sessionsLock) {
            clientSession = sessions.get(sessionID);
            
            return (clientSession != null);
        }//end synchronized sessions
    }//end isSessionPersistent
    
    /**
     * Moves a session from the temporary to the main table. The limit is checked first, and -1
     * means no limit: with a maximum of 100 and 100 stored sessions it throws with code 4, even
     * when the ID is not temporary. An ID missing from the temporary table returns silently with
     * no statistics.
     */
    public void makeSessionPersistent(String sessionID,Message message) throws MuseProxySerialLimitReachedException {
        if( (sessionID == null) || (sessionID.length() == 0) ) {
            return;
        }//end if
        
        // Read before the lock is taken, via getSessions.
        int currentClientSessionsNumber = getSessions().size();
        int maxClientSessionsNumber = MuseProxy.getMuseProxySerial().getMaxClientSessions();
        
        if( (maxClientSessionsNumber != -1) && (currentClientSessionsNumber >= maxClientSessionsNumber) ) {
            throw new MuseProxySerialLimitReachedException(4,(maxClientSessionsNumber+""));
        }//end if
        
        synchronized(sessionsLock) {
            ClientSession clientSession = temporarySessions.remove(sessionID);
            
            if( clientSession == null ) {
                return;
            }//end if
            else {
                sessions.put(sessionID,clientSession);
            }//end else
        }//end synchronized sessions
        
        // Increments the total count and logs code 280 only after a successful move.
        MuseProxy.getStatistics().getServerIPsStatistics().increaseTotalClientSessionsNr(1L);
        
        // Empty strings are logged when the message, handler or client details are unavailable.
        String connectionId = "";
        String clientIpAddress = "";
                
        if( (message!=null) && (message.getHandler()!=null) ) {
            connectionId = message.getHandler().getId();
            
            Client client = message.getHandler().getClient();
            
            // The IP is read only when the client has both a socket and an address.
            if( (client!=null) && (client.getSocket()!=null) && (client.getInetAddress()!=null) ) {
                clientIpAddress = client.getInetAddress().getHostAddress();
            }//end if
        }//end if
        
        MuseProxy.getStatistics().log(200,this,"280",connectionId,sessionID,clientIpAddress,sessions.size()+"");
    }//end makeSessionPersistent
    
    /**
     * Discards a temporary session without calling expireSession on it.
     */
    public void removeTemporarySession(String sessionID) {
        if( (sessionID == null) || (sessionID.length() == 0) ) {
            return;
        }//end if
                
        synchronized(sessionsLock) {
            temporarySessions.remove(sessionID);
        }//end synchronized temporarySessions
    }//end removeTemporarySession
    
    public Object getSessionsLock() {
        return sessionsLock;
    }
    
    /**
     * Resolves classes normally and falls back to the filter manager's class loader, so sessions
     * holding filter-loaded classes can be read back by loadSessions.
     */
    class MPObjectInputStream extends ObjectInputStream{
        ICEClassLoader classLoader = null;
        
        public MPObjectInputStream(InputStream in) throws IOException{
            super(in);
            
            // Assigned after super(in) has read the stream header; resolveClass only runs during
            // readObject, by which time the loader is set.
            classLoader = MuseProxy.getFilterManager().getClassLoader();
        }//end constructor
        
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException,ClassNotFoundException {
            try{
                return super.resolveClass(desc);
            }catch(ClassNotFoundException ex){
                // Passes false so the class is loaded without running its static initializers.
                return Class.forName(desc.getName(),false,classLoader);
            }
        }//end resolveClass
    }
    
    static class RandomSessionIdGenerator {
        private static final String RANDOM_NUM_GENERATOR_ALGORITHM_NAME = "SHA1PRNG";
        
        private Random random;

        public RandomSessionIdGenerator() {
            try {
                // Asks for SHA1PRNG by name and falls back to the platform's default SecureRandom
                // if that algorithm is unavailable.
                random=SecureRandom.getInstance(RANDOM_NUM_GENERATOR_ALGORITHM_NAME);
            } catch (NoSuchAlgorithmException e) {
                random = new SecureRandom();
            }//end catch
        }//end constructor

        /**
         * Encodes a random long in base 36, replacing the minus sign of a negative value with "0".
         * For example, -35 gives "-z", returned as "0z", while 35 gives "z". Only zero itself
         * starts with "0" otherwise, so distinct longs always give distinct IDs of 1 to 14
         * characters from 0-9 and a-z.
         */
        public String generateId() {
            // Covers the full signed long range, so about half the values are negative and take
            // the replacement branch.
            long nr = random.nextLong();
            
            if( nr < 0 ) {
                StringBuilder ret = new StringBuilder(Long.toString(nr,36));
                
                // replace the leading minus sign
                ret.replace(0,1,"0");
                
                return ret.toString();
            } else {
                return Long.toString(nr,36);
            }
        }//end generateId();
    }//end inner class RandomSessionIdGenerator
}
