package com.soldetix.muse.proxy.monitor;

import com.soldetix.ice.util.log.ICELog;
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
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

/**
 *  This class monitors the active Handler objects.
 */
public class HandlersMonitor implements Monitor, ObjectInfo, Cleanable {

    //each handler has it's own id (should be unique)
    private static long idCount = 0;

    //the Vector used to store all the active handlers
    Vector<Handler> handlers = new Vector<Handler>(100);

    /**
     * Registers with the janitor so clean() runs periodically; the monitor is reachable from the
     * janitor as soon as construction starts.
     */
    public HandlersMonitor() {
        //add this monitor in the cleaning threads
        //(to be periodically checked for cleaning)
        MuseProxy.getJanitor().add(this);
        MuseProxy.log(ICELog.NOTICE, this, "Started Handlers Cleaner.");
    }

    /**
     *  Stores the given handler into the list of handlers.
     */
    public void register(Handler h) {

        // Set only inside the lock and read after it, so logging runs outside the lock and only
        // when this call changed the list.
        boolean code = false;
        //get the internal lock for all the handlers
        synchronized (handlers) {

            //add the handler if it is not already there
            if (!handlers.contains(h)) {
                handlers.addElement(h);
                // Total and active connection counters move only on a real insertion, so
                // registering the same handler twice counts once.
                code = true;

                //update the statistics information
                String serverIP = h.getServerIP();
                MuseProxy.getStatistics().getServerIPsStatistics().increaseTotalConnectionsNr(serverIP, 1);
                MuseProxy.getStatistics().getServerIPsStatistics().increaseActiveConnectionsNr(serverIP, 1);
            }
        }

        if(code) {
            MuseProxy.log(ICELog.NOTICE, this, "[connection.id="+h.getId()+"] Connection established.");
            // The size is read after the lock is released, so another thread may already have
            // changed it.
            MuseProxy.getStatistics().log(100, this, "110", h.getId(), h.getServerIP(), h.getSourceIP(), ""+h.getSourcePort(), ""+handlers.size());
        }
    }

    /**
     *  Removes the given handler from the list of handlers.
     */
    public void unregister(Handler h) {

        boolean code = false;
        //get the internal lock for all the handlers
        synchronized (handlers) {

            //remove the handler if it is in the list
            if (handlers.removeElement(h)) {
                // Only the call that actually removed the handler decrements the active count;
                // repeated unregister calls leave the statistics untouched.
                code = true;
                //update the statistics information
                String serverIP = h.getServerIP();
                MuseProxy.getStatistics().getServerIPsStatistics().decreaseActiveConnectionsNr(serverIP, 1);
            }
        }

        if(code) {
            int requestsServed = h.getRequestsServed();
            if(requestsServed == 1)
                MuseProxy.log(ICELog.NOTICE, this, "[connection.id="+h.getId()+"] Removed the connection with Client(browser) from the list of managed connections. Served 1 request on this connection.");
            else
                MuseProxy.log(ICELog.NOTICE, this, "[connection.id="+h.getId()+"] Removed the connection with Client(browser) from the list of managed connections. Served "+requestsServed+" requests on this connection.");
            MuseProxy.getStatistics().log(100, this, "190", h.getId(), ""+requestsServed, ""+handlers.size());
        }
    }

    /**
     * Informs the monitor that some change occured into the system runtime status and the monitor should update the statistic components
     */
    public void update(Handler h) {
        // Each flag makes its counter change happen once per handler: a request is counted once as
        // started, and the active count is decreased once when served.
        String serverIP = h.getServerIP();

        // if a request was recived and we did no recorded this inforamation
        if(!h.isRequestReported()) {
            MuseProxy.getStatistics().getServerIPsStatistics().increaseActiveRequestsNr(serverIP, 1);
            MuseProxy.getStatistics().getServerIPsStatistics().increaseTotalRequestsNr(serverIP, 1);
            h.setRequestReported(true);
        }

        if(!h.isRequestServedReported()) {
            MuseProxy.getStatistics().getServerIPsStatistics().decreaseActiveRequestsNr(serverIP, 1);
            h.setRequestServedReported(true);
        }
    }

    /**
     * Returns an enuemration containing all the registered handlers.
     */
    public Enumeration<Handler> enumerate() {
        Enumeration enumeration;
        synchronized (handlers) {
            // Vector.elements() does not copy; the lock covers only its creation, so iterating
            // later sees later changes without protection.
            enumeration = handlers.elements();
        }
        return enumeration;
    }

    /**
     * Cleans (terminates) all idle connections with the Client(browser).
     */
    public void clean() {

        int clientKeepAliveInterval = getClientKeepAliveInterval();
        long currentTime = System.currentTimeMillis();

        // holds all the idle handlers
        List<Handler> handlersToBeCleaned = new ArrayList<Handler>();

        // Only candidates are collected under the lock; unregister and Handler.clean run
        // afterwards so they are not called while iterating the Vector.
        synchronized(handlers) {
            //check all the handlers
            Iterator<Handler> iterator = handlers.iterator();
            while(iterator.hasNext()) {
                Handler handler = iterator.next();
                //if this handler has been waiting more than then keep alive time
                //mark it to be destroyed
                if(handler.isWaitingNextClientRequest() && (currentTime - handler.getLastIdleTime()) > clientKeepAliveInterval) {
                    handlersToBeCleaned.add(handler);
                }
            }
        }

        //we found idle handlers
        for(int i = 0; i < handlersToBeCleaned.size(); i++) { //unregister it ...
            Handler h = handlersToBeCleaned.get(i);
            unregister(h);
        }

        for(int j = 0; j <handlersToBeCleaned.size(); j++) {
            Handler h = handlersToBeCleaned.get(j);
            h.clean();
        }

        int cleanedObjects = handlersToBeCleaned.size();
        if(cleanedObjects > 0) {
            StringBuilder message = new StringBuilder();
            message.append("Cleaned ");

            if(cleanedObjects == 1)
                message.append("1 idle connection with Client(browser).");
            else {
                message.append(cleanedObjects);
                message.append(" idle connections with Clients(browsers).");
            }

            message.append(" Remained ");
            // Counted after the removals, so it reports the connections still open.
            long remainedObjects = getConnectionsNr();
            if(remainedObjects == 1)
                message.append("1 connection with Client(browser).");
            else {
                message.append(remainedObjects);
                message.append(" connections with Clients(browsers).");
            }

            MuseProxy.log(ICELog.NOTICE, this, message.toString());
            MuseProxy.getStatistics().log(100, this, "191", ""+cleanedObjects, ""+remainedObjects);
        }
    }

    /**
     * Returns the configured keep-alive interval
     */
    public int getClientKeepAliveInterval() {
        // Read from the options on every call, so a changed KEEP_ALIVE_INTERVAL applies on the
        // next cleaning pass.
        return (MuseProxy.getOptions().getInteger("KEEP_ALIVE_INTERVAL"));
    }

    public void appendObjectInfo(StringBuilder details) {

        synchronized(handlers) {
            details.append("handlers:\n");

            int handlerSize = handlers.size();
            Handler currentHandler;
            for(int i=0;i<handlerSize;i++) {
                currentHandler = handlers.get(i);
                details.append("\t[id=" + currentHandler.getId() + "] " + currentHandler + "\n");
            }
        }
    }

    /**
     * Returns the number of connections with Clients(browsers)
     */
    public long getConnectionsNr() {
        return handlers.size();
    }
    
    /**
     * Generates an id to be used to identify this handler.
     */
    public static synchronized String generateUniqueIDOld(Handler h){
        // A null server contributes an empty prefix; idCount alone then makes the hashed text
        // differ from one call to the next.
        Server server = h.getServer();

        // Synchronized on the class, so idCount++ never hands the same counter value to two
        // callers.
        String uniqueID = (server != null ? server.toString() : "") + (idCount++);
        return MuseProxyServerUtils.shortMD5sum(uniqueID);
    }
    
    public static String generateUniqueID(Handler h){
        // ThreadLocalRandom is looked up by reflection; if the lookup or call throws, the
        // counter-based id is used instead.
        try {
            Class<?> rndClass = Class.forName("java.util.concurrent.ThreadLocalRandom");
            Random tlr = (Random) rndClass.getMethod("current").invoke(null);
            // Example: nextLong() of 255 gives "FF"; ids have no leading zeros, so their length
            // varies up to 16 hex digits.
            return Long.toHexString(tlr.nextLong()).toUpperCase(Locale.ROOT);
            
        } catch (Throwable t) {
            // fall back to the counter based id
        }
        return generateUniqueIDOld(h);
    }
    
    public static void initRandom(){
        try {
            // test if class ThreadLocalRandom is available
            Class<?> rndClass = Class.forName("java.util.concurrent.ThreadLocalRandom");
            Random tlr = (Random) rndClass.getMethod("current").invoke(null); 
            // Touches ThreadLocalRandom once at class load so its first use happens here, with any
            // failure ignored.
            tlr.nextLong();
            
        } catch (Throwable t) {
            // ThreadLocalRandom not available
        }
    }
    
    static {
        initRandom();
    }
    
    public void destroyConnection(String handlerId){
        
        // The Vector lock is reentrant, so enumerate() and unregister() can take it again inside
        // this block.
        synchronized(handlers) {
            Enumeration<Handler> e = enumerate();
            while (e.hasMoreElements()) {
                Handler handler = e.nextElement();
                // Every handler with this id is cleaned, unregistered and returned to the pool's
                // destroy, not just the first one found.
                if (handler.getId().equals(handlerId)){
                    handler.clean();
                    unregister(handler);
                    MuseProxy.getPool().destroy(handler);
                }
            }
        }
    }

}
