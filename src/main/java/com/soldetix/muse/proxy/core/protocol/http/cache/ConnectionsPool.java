/*
 * Pools open Http connections in a table keyed by target host, port, local source address and an
 * optional extra string, with every table access guarded by one lock. openHttp first looks for a
 * reusable connection under the key: it must be persistent, unowned and used recently enough. If
 * none qualifies, it asks the subclass's createConnection for a new one, and it pools that
 * connection only when TARGET_KEEP_ALIVE is on. clean() marks idle connections non-persistent,
 * reserves the unowned non-persistent ones and closes them outside the lock. Subclasses change
 * reuse and key building through canReuseConnection and isTunnel.
 */
package com.soldetix.muse.proxy.core.protocol.http.cache;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.core.DecryptedHttpsTunnel;
import com.soldetix.muse.proxy.core.Http;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class ConnectionsPool {
	/**
	 * 24 * 3600 * 1000 ms is 86,400,000 ms, one day; clean() resets owned connections whose last
	 * access is older than this.
	 */
	public final static long CONNECTION_MAX_TIME = 24 * 3600 * 1000;
	
    /**
     * Maps a cache key to the connections opened for it; openHttp may hand out only those whose
     * owner is null.
     */
    private Hashtable<String, Vector<Http>> cache = new Hashtable<String, Vector<Http>>();
    /**
     * Guards the table, its vectors and the owner handoff during reuse, so that two threads cannot
     * reserve the same connection.
     */
    private Object httpLock = new Object();

    /**
     * Defaults to true; the constructor replaces it only when the TARGET_PROXY_CONNECTION option
     * is non-blank.
     */
    private boolean targetProxyConnection = true;
    
    public boolean isTargetProxyConnection() {
		return targetProxyConnection;
	}



	public ConnectionsPool() {
        //TARGET_PROXY_CONNECTION option concerning
        String tmp = MuseProxy.getOptions().getString("TARGET_PROXY_CONNECTION");
        if(tmp!=null && tmp.trim().length()>0){
            // Boolean.valueOf yields true only for the text "true" in any case, so values such as
            // "yes" or " true" set the flag to false.
            targetProxyConnection = Boolean.valueOf(tmp).booleanValue();
        }
    }

    private String cacheKey(String host, int port, InetAddress source, String extra) {
	if (extra.isEmpty()){
		return host.toLowerCase() + ":" + port + ":" + source.getHostAddress();
	}
	return host.toLowerCase() + ":" + port + ":" + source.getHostAddress() + ":"+extra;
    }
    
    
    /**
     * Returns null when nothing is pooled for the key; openHttp calls it while holding httpLock.
     */
    private Vector<Http> cacheLookup(String host, int port, InetAddress source,String extra) {
        String currentCacheKey = cacheKey(host, port, source, extra);
        return cache.get(currentCacheKey);
    }

    /**
     * Rebuilds the key from the connection's own host, port and source, plus getHostPort for
     * tunnels, as cacheInsert does, and removes the key once its vector is empty.
     */
    public void cacheRemove(Http connection) {
        synchronized (httpLock){
            // Quick exit when nothing is pooled; the key itself is then computed outside the lock.
            if (cache.isEmpty()) {
                return;
            }
        }
        String extra = "";
		if (connection instanceof DecryptedHttpsTunnel){
			extra = connection.getHostPort();
		}
        String currentCacheKey = cacheKey(connection.getHost(), connection.getPort(),
                        connection.getSource(),extra);
        synchronized(httpLock)  {
            Vector<Http> v = cache.get(currentCacheKey);
            if (v != null) {
                v.removeElement(connection);
                if (v.isEmpty()) {
                	cache.remove(currentCacheKey);
                }
            }
        }
    }

    private void cacheInsert(Http connection) {
    	String extra = "";
		if (connection instanceof DecryptedHttpsTunnel){
			extra = connection.getHostPort();
		}
    	
		String currentCacheKey = cacheKey(connection.getHost(), connection.getPort(), connection.getSource(),extra);
        synchronized(httpLock)  {
            Vector<Http> v = cache.get(currentCacheKey);
            if (v == null) {
                v = new Vector<Http>();
            }
            // indexOf keeps one connection from being listed twice under the same key.
            if (v.indexOf(connection) == -1) {
                v.addElement(connection);
            }
            cache.put(currentCacheKey, v);
        }
    }

    public Http openHttp(Object owner, String host, int port, InetAddress source,
             boolean allowReusingConnection, boolean isProxy) throws IOException{
        return this.openHttp(owner, host, port, source, allowReusingConnection, isProxy, null);
    }

    /**
     * The base pool allows reuse in every case; subclasses can make this depend on whether a proxy
     * is used.
     */
    public boolean canReuseConnection(boolean useProxy){
        return true;
    }

    /**
     * The base pool builds no tunnel key part; a subclass that returns true makes openHttp derive
     * the extra key from the proxy details.
     */
    public boolean isTunnel(boolean useProxy){
        return false;
    }

    public Http openHttp(Object owner, String host, int port, InetAddress source,
             boolean allowReusingConnection, boolean isProxy, Map<String, Object> additionalParameters) throws IOException {

        Http http = null;
        
        if(allowReusingConnection && canReuseConnection(isProxy)) {
        	// Read once, so that every candidate is compared against the same interval and the
        	// same current time.
        	int targetKeepAliveInterval = getTargetKeepAliveInterval();
        	long now = System.currentTimeMillis();
        	String extra = "";
        	Request request = null;
        	
       		if (isTunnel(isProxy)){
       			//we restrict the connection object search to TUNNEL type
       			if (additionalParameters!=null){
	       			Map<String, Object> proxyDetails = (Map<String, Object>) additionalParameters.get("PROXY_DETAILS");
	       			if (proxyDetails != null){
	       				String proxyString = (String) proxyDetails.get("PROXY_HOST");
	       				try{
		       				proxyString = InetAddress.getByName(proxyString).getHostAddress();
	       				}catch(UnknownHostException e){
	       					//ignore exception
	       				}
	       				extra = proxyString + ":" + port;
	       			}
	       			request = (Request) additionalParameters.get("REQUEST");
       			}
        	}
        	
        	synchronized(httpLock)  {
                Vector<Http> v = null;
                //cacheLookup
                if (request != null){
                	v =  cacheLookup(request.getHost(), request.getPort(), request.getLocalServerIpAddress(), extra);
                }else
                	v =  cacheLookup(host, port, source, extra);
                if (v != null) {
                    Iterator<Http> iterator = v.iterator();
                    try{
	                    while (http == null && iterator.hasNext()) {
	                        Http currentHttp = iterator.next();
	                        if (currentHttp.isPersistent() && currentHttp.getOwner() == null) {
	                            //It is easier to just look at this in the clean() method
	                            //Still, we want to avoid using a connection to one close to timing out
	                            if(now - currentHttp.getLastAccessedTime() <= targetKeepAliveInterval){
	                            	http = currentHttp;
	                            }
	                        }
	                    }
                    } catch(ConcurrentModificationException e){/*intentionally left blank */}
                    if (http != null) {
                        // Setting the owner while holding the lock reserves the connection, so
                        // other lookups and clean() skip it.
                        http.setOwner(owner);
                        http.setLastAccessedTime(System.currentTimeMillis());
                    }
                }
            }
            if (http != null)
        		if (MuseProxy.getLog() != null)
    	    		if ((MuseProxy.getLog().getLoggingLevel() & ICELog.DEBUG) == ICELog.DEBUG) {
    	    			MuseProxy.log(ICELog.DEBUG, owner, "Reuse \""+ http +"\".");
    	    		}
        }

        if (http == null) {
            if (MuseProxy.getLog() != null)
                if ((MuseProxy.getLog().getLoggingLevel() & ICELog.DEBUG)
                        == ICELog.DEBUG) {
                    MuseProxy.log(ICELog.DEBUG, owner, "Opening \"" + host + ":" + port + "\".");
                }

            try {
                http = this.createConnection(owner, this, source, host, port, isProxy, additionalParameters);
            } catch(ConnectException e) {
                MuseProxy.log(ICELog.ERROR, owner, MuseProxyServerUtils.getStackTrace(e));
                //ConnectException means an error produced by an active throw from a computer,
                //when attempting to make a TCP connection to an inactive port of an active
                //IP host. This is a strong condition, i.e. when a TCP connection cannot be
                //established. SocketException is more general, it can happen while connected.
                throw e;
            }
            if (MuseProxy.getLog() != null)
                if ((MuseProxy.getLog().getLoggingLevel() & ICELog.DEBUG)
                        == ICELog.DEBUG) {
                    MuseProxy.log(ICELog.DEBUG, owner, "Opened " + http + ".");
                }
            // Without TARGET_KEEP_ALIVE the new connection is never pooled, so it can never be
            // reused and clean() never sees it.
            if(getTargetKeepAlive()){
            	this.cacheInsert(http);
            }
        }
        
        return http;
    }

    public Http openHttp(Object owner, String host, int port, InetAddress source,
                             boolean allowReusingConnection) throws IOException {
    	return this.openHttp(owner, host, port, source, allowReusingConnection, false);
    }

    /**
     * Takes a snapshot under the lock; later changes to the pool do not show up in the returned
     * enumeration.
     */
    Enumeration enumerate() {
        Vector list = new Vector();
        synchronized(httpLock){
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
     * For each pooled connection it applies three rules in order, so a connection that expires in
     * this pass can be collected in the same pass. It returns how many closes finished without an
     * IOException.
     */
    public int clean() {
        
        int targetKeepAliveInterval = getTargetKeepAliveInterval();
        
        List<Http> httpObjectsToClose = new ArrayList<Http>();
        //MAIN PROBLEM: Be sure that a connection reserved by the thread that calls cleanup, is not used
        //		by another thread.
        long now = System.currentTimeMillis();
        synchronized(httpLock){
            Enumeration e = cache.keys();
            while (e.hasMoreElements()) {
                Vector v = (Vector) cache.get(e.nextElement());
                for (int i = 0; i < v.size(); i++) {
                    Http http = (Http) v.elementAt(i);
					if (http.getOwner() != null){
						// Owned connections idle for over a day are only reset here, not closed.
						if (now - http.getLastAccessedTime() > CONNECTION_MAX_TIME){
							http.reset();
						}
					}
					
                    // Once non-persistent, a connection can no longer be chosen by openHttp.
                    if (http.isPersistent() && now - http.getLastAccessedTime() > targetKeepAliveInterval){
                        //we make this object as non persistent
                        http.setPersistent(false);
                    }
                    if (!http.isPersistent() && http.getOwner() == null){
                        //even if it is loop is time consuming after getting out of sync, we try to close the socket
                        //outside the sync part
                        http.setOwner(this);
                        httpObjectsToClose.add(http);
                    }
                }
            }
        }
        
        int cleanedItems = 0;
        Iterator<Http> iterator = httpObjectsToClose.iterator();
        while (iterator.hasNext()) {
			Http http = iterator.next();
			if (MuseProxy.getLog() != null)
				if ((MuseProxy.getLog().getLoggingLevel() & ICELog.DEBUG) == ICELog.DEBUG)
					MuseProxy.log(ICELog.DEBUG, this, "Closing idle Http object: " + http	+ ".");
			
			try {
				http.close();
			cleanedItems++;
			} catch (IOException ex) {
				//ignore exception at closing
			}
		}
        
        return cleanedItems;
    }
    
    /**
     * The option is read again on each call, so changes to it take effect for later lookups and
     * cleanups.
     */
    public int getTargetKeepAliveInterval(){
    	return MuseProxy.getOptions().getInteger("TARGET_KEEP_ALIVE_INTERVAL").intValue();
    }
    
    public boolean getTargetKeepAlive(){
    	boolean result = false;
    	try{
    		// Any exception while reading the option leaves the result false, which turns pooling
    		// off.
    		result = MuseProxy.getOptions().getBoolean("TARGET_KEEP_ALIVE").booleanValue();
    	}catch(Exception ex){/*ignore exception*/}
    	
    	return result;
    }
    
    /**
     * Counts every pooled connection under every key, whether owned or not.
     */
    public int getRemainingConectionsNumber(){
    	int result = 0;
        synchronized(httpLock){
            Enumeration e = cache.keys();
            while (e.hasMoreElements()) {
                Vector v = (Vector) cache.get(e.nextElement());
                result += v.size();
            }
        }
        
        return result;
    }
    
    /**
     * Builds and initialises the concrete connection; openHttp passes the pool itself as
     * connectionsPool.
     */
    protected abstract Http createConnection(Object owner, ConnectionsPool connectionsPool,  InetAddress source, String host, int port, boolean usesProxy, Map<String, Object> additionalParameters) throws IOException;
}
