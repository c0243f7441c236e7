/*
 * Tracks client sessions in two tables keyed by session ID: newSession puts a fresh session into
 * the temporary table, and makeSessionPersistent later moves it into the persistent table, subject
 * to the serial's session limit. getSession finds a persistent session from the request's session
 * cookie, strips that cookie from the Cookie header and attaches the session to the request. The
 * constructor registers the manager with the janitor, whose calls to clean expire and drop stale
 * sessions from both tables. sessionsLock guards every add and remove on the two tables and is
 * exposed so other code can coordinate with them.
 */
package com.soldetix.muse.proxy.session;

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

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Session manager
 */
public class SessionManager implements Cleanable, ObjectInfo
{
    /**
     * Source of unpredictable bytes mixed into the session IDs.
     */
    private static final SecureRandom SESSION_ID_RANDOM = new SecureRandom();

    /**
     * Persistent sessions keyed by ID; only these are found by getSession, counted against the
     * session limit, and expired or cleaned by clean.
     */
    private Hashtable<String, ClientSession> sessions;
    /**
     * Sessions made by newSession and not yet promoted; they stay here until makeSessionPersistent
     * moves them, removeTemporarySession drops them, or they expire and cleanTemporarySessions
     * discards them.
     */
    private Hashtable<String, ClientSession> temporarySessions;

    /**
     * Lock used for synchronized operations when adding or removing ClientSessions
     * from the sessions maps.
     */
    private Object sessionsLock = new Object();

    public SessionManager()
    {
        sessions = new Hashtable<String, ClientSession>();
        temporarySessions = new Hashtable<String, ClientSession>();

        // Registering with the janitor is what makes clean run, so MuseProxy must already be set
        // up before a manager is built.
        MuseProxy.getJanitor().add(this);
        MuseProxy.log(4, this, "Started Client Sessions Manager.");
    }

    /**
     * Gets the session of the specified request.
     * @param   request     the http request
     * @return  the session if any for the specified request or null if no session found
     */
    public ClientSession getSession(Request request)
    {
        // Tries "Cookie" first and then the lowercase spelling; with neither header the request is
        // left unchanged and null is returned.
        String cookies = request.getHeaderField("Cookie");
        if (cookies == null)
        {
            cookies = request.getHeaderField("cookie");
        }
        if (cookies == null)
        {
            return null;
        }

        ClientSession session = null;

        // parse the cookie header
        List<ICEHttpCookie> allCookies = ProxyCookiesProcessor.parseCookieHeader(cookies, null);

        // now search for the session cookie
        boolean cookieFound = false;
        ICEHttpCookie currentCookie = null;
        int cookiesSize = allCookies.size();
        // After a name match whose value is not a persistent session ID the scan goes on, so with
        // several session cookies the first one that maps to a persistent session wins; temporary
        // sessions are never matched here.
        for (int i = 0; i < cookiesSize; i++)
        {
            currentCookie = allCookies.get(i);
            if (currentCookie.getName().equals(getSessionCookieName()))
            {
                cookieFound = true;
                synchronized (sessionsLock)
                {
                    session = sessions.get(currentCookie.getValue());
                    if (session != null)
                    {
                        break;
                    }
                }
            }
        }

        // The header is rewritten whenever a session cookie is present, even if no session matched
        // its value.
        if (cookieFound)
        {
            // strip the session cookie from the Cookie header
            // if there is no other cookie besides it => remove the Cookie header

            int from = cookies.indexOf(getSessionCookieName() + "=");
            if (from != -1)
            {
                while (from != -1)
                {
                    // Each pass cuts from the cookie name up to and including the following "; ".
                    // With name MSID and header "a=1; MSID=x; b=2", from is 5, "; " is at 11, so
                    // to is 13 and the header becomes "a=1; b=2". If the session cookie is last,
                    // the cut runs to the end and the earlier "; " remains.
                    int to = cookies.indexOf("; ", from);
                    if (to == -1)
                    {
                        to = cookies.length();
                    }
                    else
                    {
                        to += 2;
                    }

                    cookies = cookies.substring(0, from) + cookies.substring(to);
                    from = cookies.indexOf(getSessionCookieName() + "=");
                }
                // A header that is empty or only spaces after stripping is removed rather than
                // sent on.
                if (cookies.trim().length() > 0)
                {
                    request.setHeaderField("Cookie", cookies);
                }
                else
                {
                    request.removeHeaderField("Cookie");
                }
            }
        }

        if (session != null)
        {
            MuseProxy.log(8, this, "The request for the \"" + request.getURL() + "\" URL corresponds to Client Session: " + session.getSessionID());
            // Attaching the session lets later handling of this request reach it without another
            // cookie lookup.
            request.setSession(session);
        }
        return session;
    }

    /**
     * Creates a new session.
     * @param   message     the message triggering the session creation
     * @return  the new temporary session
     */
    public ClientSession newSession(Message message)
    {
        ClientSession session = null;

        // give 1 ms time before moving on
        synchronized (sessionsLock)
        {
            // Sleeping while holding the lock makes concurrent callers take turns with at least a
            // millisecond each, which spaces out the timestamps used for the IDs below.
            try { Thread.sleep(1); } catch (InterruptedException e) {}
        }

        // build the session ID from the current time
        long currentTime = System.currentTimeMillis();

        MessageDigest md = null;
        try
        {
            // The ID is the MD5 digest of 16 fresh random bytes followed by the decimal digits of
            // the current time in milliseconds.
            md = MessageDigest.getInstance("MD5");
            byte[] randomBytes = new byte[16];
            SESSION_ID_RANDOM.nextBytes(randomBytes);
            md.update(randomBytes);
            byte[] sessionID = md.digest(new Long(currentTime).toString().getBytes());
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < sessionID.length; i++)
            {
                // Masking with 0xFF turns the signed byte into 0..255 so negative bytes are not
                // sign-extended; byte -1 becomes 255 and is written as "ff".
                hexString.append(Integer.toHexString(0xFF & sessionID[i]));
            }
            session = new ClientSession(hexString.toString());
        }
        catch (NoSuchAlgorithmException e)
        {
            // If MD5 is unavailable the ID is just the decimal millisecond timestamp.
            session = new ClientSession(new Long(currentTime).toString());
        }

        synchronized (sessionsLock)
        {
            // The new session is only temporary, so getSession will not find it until
            // makeSessionPersistent promotes it.
            temporarySessions.put(session.getSessionID(), session);
        }

        // Flags the triggering message so later processing can tell a session was just created for
        // it.
        message.setAttribute("NewClientSessionCreated", "true");

        return session;
    }

    public static String getSessionCookieName()
    {
        return Constants.getProperty("CLIENT_SESSION_COOKIE_NAME");
    }

    public long getTimeout()
    {
        return MuseProxy.getOptions().getLong("WEB_CLIENT_SESSION_TIMEOUT");
    }

    @Override
    public void clean()
    {
        // Expired sessions are collected and removed under the lock, while expireSession and clean
        // on each session run after the lock is released, so that per-session work does not block
        // other table updates.
        List<Object> removedClientSessionIDs = new ArrayList<Object>();
        List<ClientSession> removedClientSessionsValues = new ArrayList<ClientSession>();
        List<ClientSession> remainedClientSessions = new ArrayList<ClientSession>();
        Object currentKey = null;
        ClientSession currentClientSession = null;
        synchronized (sessionsLock)
        {
            Enumeration<String> keys = sessions.keys();
            while (keys.hasMoreElements())
            {
                currentKey = keys.nextElement();
                currentClientSession = null;
                if (currentKey != null)
                {
                    currentClientSession = sessions.get(currentKey);
                }
                if (currentClientSession != null && currentClientSession.hasExpired())
                {
                    removedClientSessionIDs.add(currentKey);
                    removedClientSessionsValues.add(currentClientSession);
                }
                else
                {
                    remainedClientSessions.add(currentClientSession);
                }
            }

            keys = null;

            int removedSessionIDsSize = removedClientSessionIDs.size();
            // Removal happens in a second loop so the table is not changed while its key
            // enumeration is still being walked.
            for (int i = 0; i < removedSessionIDsSize; i++)
            {
                currentKey = removedClientSessionIDs.get(i);
                sessions.remove(currentKey);
            }
        }

        // dump the session
        int removedClientSessionsValuesSize = removedClientSessionsValues.size();
        for (int i = 0; i < removedClientSessionsValuesSize; i++)
        {
            currentClientSession = removedClientSessionsValues.get(i);
            // Each removed session is expired, logged and recorded under statistics code "282",
            // the same code destroyClientSession uses.
            currentClientSession.expireSession();
            MuseProxy.log(4, this, "Dumping expired Client Session: \"" + currentClientSession.getSessionID() + "\".");
            // statistics
            MuseProxy.getStatistics().log(200, this, "282", currentClientSession.getSessionID());
        }

        // now iterate through the remainedClientSessions and clean them
        for (ClientSession clientSession : remainedClientSessions)
        {
            // Sessions still alive get their own clean call to tidy up their internal state.
            clientSession.clean();
        }

        // cleaned objects
        int cleanedObjects = removedClientSessionsValues.size();
        // A summary is logged only when something was removed; with 3 removed and 10 left it reads
        // "Cleaned 3 expired Client Sessions. Remained 10 Client Sessions."
        if (cleanedObjects > 0)
        {
            StringBuilder message = new StringBuilder("Cleaned ");
            if (cleanedObjects == 1)
            {
                message.append("1 expired Client Session.");
            }
            else
            {
                message.append(cleanedObjects);
                message.append(" expired Client Sessions.");
            }

            // remained objects
            message.append(" Remained ");
            long remainedObjects = sessions.size();
            if (remainedObjects == 1)
            {
                message.append("1 Client Session.");
            }
            else
            {
                message.append(remainedObjects);
                message.append(" Client Sessions.");
            }

            MuseProxy.log(4, this, message.toString());
            // statistics
            MuseProxy.getStatistics().log(200, this, "283", "" + cleanedObjects, "" + remainedObjects);
        }

        currentKey = null;
        currentClientSession = null;
        removedClientSessionIDs = null;
        removedClientSessionsValues = null;

        // Temporary sessions are pruned after each pass over the persistent ones; expired
        // temporary sessions are simply dropped, with no expireSession call or log line.
        cleanTemporarySessions();
    }

    /**
     * Cleans the expired temporary sessions.
     */
    private void cleanTemporarySessions()
    {

        List<Object> removedClientSessionIDs = new ArrayList<Object>();
        List<ClientSession> removedClientSessionsValues = new ArrayList<ClientSession>();
        Object currentKey = null;
        ClientSession currentClientSession = null;
        synchronized (sessionsLock)
        {
            Enumeration<String> keys = temporarySessions.keys();
            while (keys.hasMoreElements())
            {
                currentKey = keys.nextElement();
                currentClientSession = null;
                if (currentKey != null)
                {
                    currentClientSession = temporarySessions.get(currentKey);
                }
                if (currentClientSession != null && currentClientSession.hasExpired())
                {
                    removedClientSessionIDs.add(currentKey);
                    removedClientSessionsValues.add(currentClientSession);
                }
            }

            keys = null;

            int removedSessionIDsSize = removedClientSessionIDs.size();
            for (int i = 0; i < removedSessionIDsSize; i++)
            {
                currentKey = removedClientSessionIDs.get(i);
                temporarySessions.remove(currentKey);
            }
        }

        currentKey = null;
        currentClientSession = null;
        removedClientSessionIDs = null;
        removedClientSessionsValues = null;
    }

    public Hashtable<String, ClientSession> getSessions()
    {
        // Returns the live table itself, not a copy, so changes through it affect this manager
        // directly; makeSessionPersistent reads the session count through it.
        return sessions;
    }

    @Override
    public void appendObjectInfo(StringBuilder details)
    {
        Vector<String> clientSessionsIdsVector = null;
        // Session IDs are copied under the lock and written to the builder afterwards, keeping the
        // lock held only for the copy.
        synchronized (sessionsLock)
        {
            if (sessions != null)
            {
                clientSessionsIdsVector = new Vector<String>();
                Enumeration<String> keys = sessions.keys();
                while (keys.hasMoreElements())
                {
                    clientSessionsIdsVector.add(keys.nextElement());
                }
            }
        }

        if (clientSessionsIdsVector != null)
        {
            details.append("client sessions:\n");
            for (String key : clientSessionsIdsVector)
            {
                details.append("\t" + key + "\n");
            }
        }

        // The timeout comes from the WEB_CLIENT_SESSION_TIMEOUT option and is read anew on each
        // call.
        details.append("timeout: " + getTimeout() + "\n");
    }

    public void destroyClientSession(String clientSessionId)
    {
        // An unknown ID does nothing; for a known one, a failure in expireSession is logged and
        // the session is still removed from the table.
        ClientSession clientSession = sessions.get(clientSessionId);
        if (clientSession != null)
        {
            try
            {
                clientSession.expireSession();
            }
            catch (Exception ex)
            {
                MuseProxy.log(1, this, "Errors encountered while destroying the \"" + clientSessionId + "\" Client Session: " + MuseProxyServerUtils.getStackTrace(ex));
            }
            synchronized (sessionsLock)
            {
                sessions.remove(clientSessionId);
            }
            MuseProxy.log(4, this, "Destroyed the Client Session with ID: \"" + clientSessionId + "\".");
            // statistics 
            MuseProxy.getStatistics().log(200, this, "282", clientSessionId);
        }
    }

    public NavigationSession getNavigationSessionFromAnyClientSession(String navigationSessionID)
    {
        // A snapshot of the table is taken under the lock so that the per-session lookups below
        // run without holding it.
        Hashtable<String, ClientSession> collectedSessions = new Hashtable<String, ClientSession>();
        synchronized (sessionsLock)
        {
            for (String clientSessionId : sessions.keySet())
            {
                collectedSessions.put(clientSessionId, sessions.get(clientSessionId));
            }
        }

        // Returns the first session's match in Hashtable iteration order, which is not defined, or
        // null if no client session holds that navigation session.
        for (String clientSessionId : collectedSessions.keySet())
        {
            ClientSession currentClientSession = collectedSessions.get(clientSessionId);
            NavigationSession navigationSession = currentClientSession.getNavigationSession(navigationSessionID, false);
            if (navigationSession != null)
            {
                return navigationSession;
            }
        }
        return null;
    }

    /**
     * Returns true if there is a temporary session associated with the specified session ID.
     * @param   sessionID  the ID of the session to check
     * @return  true if there is a temporary session associated with the specified session ID or false otherwise
     */
    public boolean isSessionTemporary(String sessionID)
    {
        // A null or empty ID is reported as not temporary without touching the table.
        if ((sessionID == null) || (sessionID.length() == 0))
        {
            return false;
        }
        boolean z;
        ClientSession clientSession = null;
        synchronized (sessionsLock)
        {
            clientSession = temporarySessions.get(sessionID);
            z = clientSession != null;
        }
        return z;
    }

    /**
     * Returns true if there is a persistent session associated with the specified session ID.
     * @param   sessionID   the ID of the session to check
     * @return  true if there is a persistent session associated with the specified session ID or false otherwise
     */
    public boolean isSessionPersistent(String sessionID)
    {
        // A null or empty ID is reported as not persistent without touching the table.
        if ((sessionID == null) || (sessionID.length() == 0))
        {
            return false;
        }

        boolean z;
        ClientSession clientSession = null;
        synchronized (sessionsLock)
        {
            clientSession = sessions.get(sessionID);
            z = clientSession != null;
        }
        return z;
    }

    /**
     * The method moves the Client Session from the temporarySessions Hashtable to the sessions Hashtable.
     * @param sessionID     the ID of the session to make persistent
     * @param message       the message triggering the session creation
     * @throws MuseProxySerialLimitReachedException
     */
    public void makeSessionPersistent(String sessionID, Message message) throws MuseProxySerialLimitReachedException
    {
        //check the parameter
        if (sessionID == null || sessionID.length() == 0)
            return;

        //check the max number of sessions
        int currentClientSessionsNumber = getSessions().size();
        int maxClientSessionsNumber = MuseProxy.getMuseProxySerial().getMaxClientSessions();
        // A maximum of -1 means unlimited; with a maximum of 50 and 50 persistent sessions the
        // exception is thrown before anything moves, and the session stays temporary.
        if (maxClientSessionsNumber != -1 && currentClientSessionsNumber >= maxClientSessionsNumber)
        {
            throw new MuseProxySerialLimitReachedException(4, "" + maxClientSessionsNumber);
        }

        //move the session
        ClientSession clientSession = null;
        synchronized (sessionsLock)
        {
            // Removing and putting under one lock hold keeps an ID from ever being in both tables;
            // if the ID is not temporary the method returns quietly and no statistics are
            // recorded.
            clientSession = temporarySessions.remove(sessionID);
            if (clientSession == null)  //the session is already persistent or has been removed
                return;

            sessions.put(sessionID, clientSession);
        }

        // statistics
        MuseProxy.getStatistics().getServerIPsStatistics().increaseTotalClientSessionsNr(1);

        // statistics, client ip address is not mandatory, must be defensive
        String connectionId = "";
        String clientIpAddress = "";
        // Connection ID and client IP stay empty strings whenever the handler, client, socket or
        // address is missing.
        if (message != null && message.getHandler() != null)
        {
            connectionId = message.getHandler().getId();
            Client client = message.getHandler().getClient();
            if (client != null && client.getSocket() != null && client.getSocket().getInetAddress() != null)
            {
                clientIpAddress = client.getSocket().getInetAddress().getHostAddress();
            }
        }
        // Statistics code "280" records the connection, the client address and the new number of
        // persistent sessions.
        MuseProxy.getStatistics().log(200, this, "280", connectionId, clientIpAddress, "" + sessions.size());
    }

    /**
     * The method removes the Client Session from the temporarySessions Hashtable.
     */
    public void removeTemporarySession(String sessionID)
    {
        // Null or empty IDs are ignored; an ID that is not in the temporary table is also a no-op.
        if ((sessionID == null) || (sessionID.length() == 0))
        {
            return;
        }
        synchronized (sessionsLock)
        {
            temporarySessions.remove(sessionID);
        }
    }

    public Object getSessionsLock()
    {
        // Exposes the lock so outside code can hold it while it works with the tables this class
        // updates.
        return sessionsLock;
    }
}
