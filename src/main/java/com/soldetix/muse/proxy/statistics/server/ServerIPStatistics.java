/*
 * Keeps running totals for one local server IP, meaning the address requests arrive on. The totals
 * are request and connection counts, plus byte counts in and out on the client side, the target
 * side and overall. Callers add to the counters through the increase methods. They ask
 * trafficShouldBeCounted and attributeShouldBeCounted whether the current custom mapping lets a
 * value be recorded, and with no mapping everything counts. The active rewritten page count is not
 * stored: it is computed on demand by scanning the proxy pool's busy threads through reflection.
 */
package com.soldetix.muse.proxy.statistics.server;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.util.BytesType;
import com.soldetix.muse.proxy.util.ConnectionType;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.ReusableThread;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

public class ServerIPStatistics {

    /**
     * All counters start at zero and are AtomicLong, so concurrent handlers can add to them
     * without locking. The getters hand out the live objects, not snapshots, so a caller can also
     * change them directly.
     */
    private AtomicLong totalRequestsNr = new AtomicLong(0);
    private AtomicLong totalConnectionsNr = new AtomicLong(0);
    private AtomicLong totalClientBytesIn = new AtomicLong(0);
    private AtomicLong totalClientBytesOut = new AtomicLong(0);
    private AtomicLong totalTargetBytesIn = new AtomicLong(0);
    private AtomicLong totalTargetBytesOut = new AtomicLong(0);
    private AtomicLong totalBytesIn = new AtomicLong(0);
    private AtomicLong totalBytesOut = new AtomicLong(0);

    /**
     * Key of this object in the per-IP statistics table, set once by the constructor and compared
     * case-insensitively against request addresses when counting active pages.
     */
    private String serverIP = null;
    /**
     * Mapping that decides what this IP records. It may be null, meaning count everything, and it
     * is swapped at run time through setServerIPsCustomStatisticsMapping when the mapping list is
     * edited.
     */
    private ServerIPsCustomStatisticsMapping serverIPsCustomStatisticsMapping = null;


    protected ServerIPStatistics(String serverIP, ServerIPsCustomStatisticsMapping serverIPsCustomStatisticsMapping) {
        this.serverIP = serverIP;
        this.serverIPsCustomStatisticsMapping = serverIPsCustomStatisticsMapping;
    }


    /**
     * Counts only threads whose request arrived on this object's own IP.
     */
    public long getActiveRewrittenPagesNr() {
        return getActiveRewrittenPagesNrInternal(serverIP);
    }


    /**
     * Counts busy pool threads that are running the navigation filter and whose request arrived on
     * the given IP. A null IP sums over every entry in the per-IP table, and each thread is
     * counted for the entry whose IP it matches. The filter class is loaded by name through the
     * filter manager's class loader, and its no-argument getState is called reflectively. Failing
     * to find either the class or the method is logged and gives 0.
     */
    static long getActiveRewrittenPagesNrInternal(String serverIP) {
        long counter = 0;
        List<ServerIPStatistics> serverIPStatisticsList = new ArrayList<ServerIPStatistics>();
        Hashtable<String, ServerIPStatistics> perIPStatisticsTable = MuseProxy.getStatistics().getServerIPsStatistics()
                .getPerIPStatisticsTable();

        // A given IP looks up only its own entry. Otherwise the keys are walked while holding the
        // table's monitor, which Hashtable's synchronized methods also take, so no entry is added
        // or removed mid-iteration.
        if (serverIP != null) {
            ServerIPStatistics currentServerIPStatistics = perIPStatisticsTable.get(serverIP);
            serverIPStatisticsList.add(currentServerIPStatistics);
        } else {
            synchronized (perIPStatisticsTable) {
                Iterator<String> serverIPsIterator = perIPStatisticsTable.keySet().iterator();
                while (serverIPsIterator.hasNext()) {
                    String currentServerIP = serverIPsIterator.next();
                    ServerIPStatistics currentServerIPStatistics = perIPStatisticsTable.get(currentServerIP);
                    serverIPStatisticsList.add(currentServerIPStatistics);
                }
            }
        }

        Class<?> navigationFilterClass = null;
        String navigationFilterClassDef = "com.soldetix.muse.proxy.filter.NavigationFilter";
        Method navigationFilterClass_getStateMethod = null;
        String navigationFilterClass_getStateMethodName = "getState";
        try {
            navigationFilterClass = MuseProxy.getFilterManager().getClassLoader().loadClass(navigationFilterClassDef);

            navigationFilterClass_getStateMethod = null;
            navigationFilterClass_getStateMethodName = "getState";
        } catch (ClassNotFoundException e) {
            MuseProxy.log(ICELog.ERROR, "ServerIPStatistics", "Could not load " + navigationFilterClassDef
                    + ". Class not found: " + MuseProxyServerUtils.getStackTrace(e));
            return 0;
        }
        try {
            navigationFilterClass_getStateMethod = navigationFilterClass
                    .getMethod(navigationFilterClass_getStateMethodName);
        } catch (Exception ex) {
            MuseProxy.log(ICELog.ERROR, "ServerIPStatistics", "Could not load " + navigationFilterClassDef
                    + "." + navigationFilterClass_getStateMethodName + "(): " + MuseProxyServerUtils.getStackTrace(ex));
            return 0;
        }

        // Copies the busy threads while holding the Vector's lock, then works on the copy so the
        // pool stays unlocked while getState runs on each thread.
        List<ReusableThread> busyPoolList = new ArrayList<ReusableThread>();
        Vector<ReusableThread> busyPoolVector = MuseProxy.getPool().getBusyPool();
        synchronized (busyPoolVector) {
            for (int i = 0; i < busyPoolVector.size(); i++) {
                ReusableThread reusableThread = busyPoolVector.get(i);
                busyPoolList.add(reusableThread);
            }
        }
        Object result = null;
        int serverIPStatisticsListSize = serverIPStatisticsList.size();
        // Each statistics entry is checked against each busy thread. Example: entries for IPs P
        // and Q, and three busy navigation filters, two of whose requests came in on P. This gives
        // 2 for a null IP, 2 for P and 0 for Q.
        for (int i = 0; i < serverIPStatisticsListSize; i++) {
            ServerIPStatistics currentServerIPStatistics = serverIPStatisticsList.get(i);
            for (int j = 0; j < busyPoolList.size(); j++) {
                ReusableThread reusableThread = busyPoolList.get(j);
                Runnable runnable = reusableThread.getRunnable();
                // A thread is skipped unless its runnable is the navigation filter and this
                // entry's mapping allows the ActiveRewrittenPagesNr attribute.
                if (runnable != null) {
                    if (navigationFilterClass.isInstance(runnable)
                            && currentServerIPStatistics.attributeShouldBeCounted("ActiveRewrittenPagesNr")) {
                        String currentNavigationFilterServerIP = null;
                        try {
                            // getState must return a HashMap whose "Request" entry holds the
                            // Request; anything else leaves the IP null and the thread uncounted.
                            // Any exception from the call or the cast skips only this thread.
                            result = navigationFilterClass_getStateMethod.invoke(runnable);
                            if (result != null && result instanceof HashMap) {
                                HashMap resultHashMap = (HashMap) result;
                                Request request = (Request) resultHashMap.get("Request");
                                if (request != null) {
                                    currentNavigationFilterServerIP = request.getLocalServerIpAddress().getHostAddress();
                                }
                            }

                        } catch (Exception ex) {
                            continue;
                        }
                        // Compared ignoring case with the local address the request was accepted
                        // on.
                        if (currentNavigationFilterServerIP != null && currentServerIPStatistics.getServerIP().equalsIgnoreCase(currentNavigationFilterServerIP))
                            counter++;
                    }
                }
            }
        }
        busyPoolList.clear();
        busyPoolList = null;
        serverIPStatisticsList.clear();
        serverIPStatisticsList = null;
        return counter;

    }


    public String getServerIP() {
        return serverIP;
    }


    public AtomicLong getTotalBytesIn() {
        return totalBytesIn;
    }


    /**
     * The count is added as given, so a negative value lowers the total.
     */
    public void increaseTotalBytesIn(long count) {
        totalBytesIn.addAndGet(count);
    }


    public AtomicLong getTotalBytesOut() {
        return totalBytesOut;
    }


    public void increaseTotalBytesOut(long count) {
        totalBytesOut.addAndGet(count);
    }


    public AtomicLong getTotalClientBytesIn() {
        return totalClientBytesIn;
    }


    public void increaseTotalClientBytesIn(long count) {
        totalClientBytesIn.addAndGet(count);
    }


    public AtomicLong getTotalClientBytesOut() {
        return totalClientBytesOut;
    }


    public void increaseTotalClientBytesOut(long count) {
        totalClientBytesOut.addAndGet(count);
    }


    public AtomicLong getTotalTargetBytesIn() {
        return totalTargetBytesIn;
    }


    public void increaseTotalTargetBytesIn(long count) {
        totalTargetBytesIn.addAndGet(count);
    }


    public AtomicLong getTotalTargetBytesOut() {
        return totalTargetBytesOut;
    }


    public void increaseTotalTargetBytesOut(long count) {
        totalTargetBytesOut.addAndGet(count);
    }


    public AtomicLong getTotalRequestsNr() {
        return totalRequestsNr;
    }


    public void increaseTotalRequestsNr(long count) {
        totalRequestsNr.addAndGet(count);
    }


    public AtomicLong getTotalConnectionsNr() {
        return totalConnectionsNr;
    }


    public void increaseTotalConnectionsNr(long count) {
        totalConnectionsNr.addAndGet(count);
    }


    /**
     * Decides whether bytes of the given type, on a connection of the given type with this remote
     * IP, are recorded. Without a mapping, or when the mapping has no traffic entries for this
     * remote IP, everything counts.
     */
    protected boolean trafficShouldBeCounted(String remoteIP, ConnectionType connectionType, BytesType bytesType) {
        if (serverIPsCustomStatisticsMapping == null)
            return true;

        // getting all specific traffic mappings matching the remoteIP
        List<ServerIPsTrafficMappingWithRemoteIPs> serverIPsTrafficMappingWithRemoteIPsList = serverIPsCustomStatisticsMapping
                .getCustomTrafficMappings(remoteIP);

        if (serverIPsTrafficMappingWithRemoteIPsList.size() == 0)
            return true;

        // Only the first traffic entry whose connection type equals the given one decides, and
        // later entries of that type are never consulted. If no entry has that type, the bytes are
        // counted.
        for (int i = 0; i < serverIPsTrafficMappingWithRemoteIPsList.size(); i++) {
            ServerIPsTrafficMappingWithRemoteIPs serverIPsTrafficMappingWithRemoteIPs = serverIPsTrafficMappingWithRemoteIPsList
                    .get(i);
            // we found the specific traffic mapping based on the connection
            // type
            if (serverIPsTrafficMappingWithRemoteIPs.getConnectionType() != null
                    && serverIPsTrafficMappingWithRemoteIPs.getConnectionType().equals(connectionType)) {

                List<BytesType> disabledAttributesList = serverIPsTrafficMappingWithRemoteIPs
                        .getDisabledAttributesList();
                // A non-empty disabled list takes precedence: disabled = [X] counts Y but not X.
                // Otherwise an empty enabled list counts every type, and a non-empty one counts
                // only the types it names.
                if (disabledAttributesList.size() > 0) {
                    // we're checking the disabled traffic attributes from the
                    // list
                    if (disabledAttributesList.contains(bytesType))
                        return false;
                    return true;
                } // end of disabledAttributesList.size() > 0
                else {
                    // we're checking the enabled traffic attributes from the
                    // list
                    List<BytesType> enabledAttributesList = serverIPsTrafficMappingWithRemoteIPs
                            .getEnabledAttributesList();
                    // if list size is 0 then all traffic attributes are enabled
                    // for a Mapping; otherwise if the list has some values, we
                    // check if the attribute is found in the list or not
                    if (enabledAttributesList.size() == 0 || enabledAttributesList.contains(bytesType))
                        return true;
                    return false;
                }
            } // end of matching connection type
        } // end of for

        return true;
    }


    /**
     * Same rule as the traffic check, applied to the mapping's server-level attribute names. No
     * mapping means count. A non-empty disabled list excludes just its names; otherwise an empty
     * enabled list allows all names and a non-empty one allows only its own. Example: enabled =
     * [A], disabled empty, asking for B gives false.
     */
    protected boolean attributeShouldBeCounted(String attributeValue) {
        if (serverIPsCustomStatisticsMapping == null)
            return true;

        List<String> disabledAttributesList = serverIPsCustomStatisticsMapping.getDisabledAttributesList();
        if (disabledAttributesList.size() > 0) // the list of attributes must be
                                               // disabled in the Statistics
                                               // report
        {
            // we're checking the disabled attributes from the list
            if (disabledAttributesList.contains(attributeValue))
                return false;
            return true;
        } else {
            List<String> enabledAttributesList = serverIPsCustomStatisticsMapping.getEnabledAttributesList();
            // if list size is 0 then all attributes are enabled for a Mapping;
            // otherwise if the list has some values, we check if the attribute
            // is found in the list or not
            if (enabledAttributesList.size() == 0)
                return true;
            if (enabledAttributesList.contains(attributeValue))
                return true;

            return false;
        }
    }


    /**
     * Used when the mapping list is edited, so an existing entry follows the new first-matching
     * mapping; a null argument makes everything count again.
     */
    public void setServerIPsCustomStatisticsMapping(ServerIPsCustomStatisticsMapping serverIPsCustomStatisticsMapping) {
        this.serverIPsCustomStatisticsMapping = serverIPsCustomStatisticsMapping;
    }

}
