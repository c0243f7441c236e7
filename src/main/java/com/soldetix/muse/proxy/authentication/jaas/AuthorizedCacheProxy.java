package com.soldetix.muse.proxy.authentication.jaas;

import com.soldetix.ice.util.ICEPasswordUtil;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Request;

import java.util.Hashtable;

/**
 * This class keeps in cache all the authorized requests until their validity expires. If a request was deemed as authorized then there is no reason to re-check using the
 * managing modules (custom plugins) if this request should be authorized.
 * 
 */
public class AuthorizedCacheProxy {
    /** The hashtable holding all the authorized keys */
    private Hashtable<String,AuthorizationEntry> cache = null;

    /**
     * Constructs the cache for all the authorized requests
     */
    public AuthorizedCacheProxy() {
        // Hashtable rejects null keys, which is why remove, addEntry and getEntry guard against
        // null; getValidity and isAuthorized require a non-null key.
        cache = new Hashtable<String,AuthorizationEntry>(100);
    }

    /**
     * Removes the entry specified by the key from cache
     * 
     * @param key
     *            a string representing the authorized key
     * @return the removed authorization entry
     */
    public AuthorizationEntry remove(String key) {
        if (key == null) {
            return null;
        }
        else {
            return cache.remove(key);
        }
    }


    /**
     * Returns the validity in milliseconds for a particular cache key.
     */
    public long getValidity(String key) {
        AuthorizationEntry hashEntry = cache.get(key);
        if (hashEntry == null) {
            return -1;
        }
        // Remaining time is timeout - (now - stored time); e.g. a timeout of 600000 with an entry
        // stored 200000 ms ago gives 400000. The value goes negative after expiry, and the entry
        // is not removed here.
        return getAuthenticationTimeout() - System.currentTimeMillis() + hashEntry.getTime();
    }

    /**
     * This method computes the value of the authenticationTimeout property This authenticationTimeout is the temporal interval during which a request can have "infinite access" without user being asked to login again
     */
    public long getAuthenticationTimeout() {
        // The option is read on each call, so changing it also changes the lifetime of entries
        // already cached.
        return MuseProxy.getOptions().getLong("PROXY_AUTHENTICATION_TIMEOUT");       
    }


    /**
     * Returns true if the key exists in cache and it is authorized
     */
    public boolean isAuthorized(String key) {

        AuthorizationEntry hashEntry = cache.get(key);
        if (hashEntry == null) {
            return false;
        }

        long lastValidated = hashEntry.getTime();
        long now = System.currentTimeMillis();
        // An entry exactly timeout ms old is still valid. Expired entries are removed only when
        // checked here, so getNumberOfEntries still counts the others.
        if (now - lastValidated > getAuthenticationTimeout()) {
            remove(key);
            return false;
        }

        return true;
    }

    /**
     * Adds a new key to the hashtable in case it doesn't already exist
     */
    public void addEntry(String key, AuthorizationEntry entry) {
        if (key == null || entry == null) {
            return;
        }

        // An existing entry is kept rather than replaced, so adding the same key again does not
        // reset its time.
        if (cache.containsKey(key)) {
            return;
        }

        cache.put(key, entry);
    }

    /**
     * Returns the authorization entry stored for the specified key.
     */
    public AuthorizationEntry getEntry(String key) {
        if (key == null) {
            return null;
        }
        return cache.get(key);
    }


    /**
     * Computes the unique access key for a particular request. At this moment this key is formed from USER_NAME + USER_ADDRESS + a digest of the USER_PASSWORD and is used to know if a particular request was already authorized and doesn't need to be re-tested.
     */
    public String computeCacheKey(RequestHandlerAuthenticatorProxy requestHandlerAuthenticator, Request request) {
        // A missing user name appends "null" and a missing address leaves an empty part, e.g.
        // "null--" followed by the digest of an empty password.
        String user = (String)request.getAttribute("ThisProxyAuthorizationUserName");
        String pass = (String)request.getAttribute("ThisProxyAuthorizationUserPassword");
        String clientAddress = "";
        if (request.getClient() != null && request.getClient().getSocket() != null && request.getClient().getInetAddress() != null) {
            clientAddress = request.getClient().getInetAddress().getHostAddress();
        }

        StringBuilder result = new StringBuilder();
        result.append(user);
        result.append("-");
        result.append(clientAddress);
        result.append("-");
        // the key is logged, so the password enters it only as a digest
        try {
            result.append(ICEPasswordUtil.encodeToString(pass == null ? "" : pass, "SHA-256", false));
        }
        catch (Exception e) {
            // Any digest failure propagates unchecked instead of yielding a key without its
            // password part.
            throw new IllegalStateException(e);
        }
        return result.toString();
    }

    /**
     * Returns how many entries are in cache, including those that may have expired
     */
    public int getNumberOfEntries(){
        return cache.size();
    }

}
