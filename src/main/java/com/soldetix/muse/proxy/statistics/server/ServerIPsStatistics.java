package com.soldetix.muse.proxy.statistics.server;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.jmx.data.ServerIPsStatisticsCompositeData;
import com.soldetix.muse.proxy.session.ClientSession;
import com.soldetix.muse.proxy.util.BytesType;
import com.soldetix.muse.proxy.util.ConnectionType;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

/**
 *  The <code>ServerIPsStatistics</code> class collects and manages
 *  the statistics info per specified server IP
 *
 */
public abstract class ServerIPsStatistics
{
	/**
	 * The complete total bytes in (client traffic + target traffic) for all servers
	 */
	private AtomicLong totalBytesIn = new AtomicLong(0);
	
	/**
	 * The complete total bytes out (client traffic + target traffic) for all servers
	 */
	private AtomicLong totalBytesOut = new AtomicLong(0);
	
	/**
	 * The total bytes in concerning the client traffic for all servers
	 */
	private AtomicLong totalClientBytesIn = new AtomicLong(0);
	
	/**
	 * The total bytes out concerning the client traffic for all servers
	 */
	private AtomicLong totalClientBytesOut = new AtomicLong(0);
	
	/**
	 * The total bytes in concerning the target traffic
	 */
	private AtomicLong totalTargetBytesIn = new AtomicLong(0);
	
	/**
	 * The total bytes out concerning the target traffic
	 */
	private AtomicLong totalTargetBytesOut = new AtomicLong(0);
	
	/**
	 * The number of active connections per specified server
	 */
	private Hashtable<String, AtomicLong> activeConnectionsNrPerServerIP = new Hashtable<String, AtomicLong>();
	
	/**
	 * The number of active requests per specified server
	 */
	private Hashtable<String, AtomicLong> activeRequestsNrPerServerIP = new Hashtable<String, AtomicLong>();
	
	
	/**
	 * The Hashtable which contains all server IPs identified until the current moment of time
	 */
	private Hashtable<String, ServerIPStatistics> serverIPsStatisticsTable = new Hashtable<String, ServerIPStatistics>();
	
	/**
	 * The ServerIPsStatistics class constructor
	 */
	protected ServerIPsStatistics()
	{
		
	}
	
	
	/******************************
	 * 		start: Manage collected info
	 */
	
	/**
	 * Returns the ServerIPStatistics intance associated with the IP provided as parameter
	 * 
	 * @param serverIP - the server IP
	 * @param createIfNotExists - boolean parameter which specifies if the object should be created in case it doesn't exists in the current Hashtable
	 * @return  the ServerIPStatistics intance associated with the IP provided as parameter
	 */
	public abstract ServerIPStatistics getServerIPStatistics(String serverIP, boolean createIfNotExists);
	
	/**
	 * Returns the ServerIPsStatisticsCompositeData
	 * 
	 * @return the ServerIPsStatisticsCompositeData
	 */
	public ServerIPsStatisticsCompositeData getServerIPsStatisticsCompositeData() 
	{
		// The same composite data instance is returned on every call; it is built once, when this
		// object is created.
		return serverIPsStatisticsCompositeData;
	}
	
	/**
	 * Returns the Hashtable which contains as key the server IP and as value its associated ServerIpStatistics
	 * 
	 * @return the Hashtable which contains as key the server IP and as value its associated ServerIPStatistics
	 */
	public Hashtable<String, ServerIPStatistics> getPerIPStatisticsTable()
	{
		// Returns the live table, not a copy; callers that iterate it must hold its lock while
		// entries may still be added.
		return serverIPsStatisticsTable;
	}
	
	
	/******************************
	 * 		end: Manage collected info
	 */
	
	/******************************
	 * 		start: Bytes In section
	 */
	
	/**
	 * 
	 * Increases the <b>total bytes in</b> number for the server IP provided as parameter
	 * 
	 * @param serverIP - the server IP for which the number of total bytes in should be increased
	 * @param remoteIP - the remote IP
	 * @param connectionType - can be CLIENT or TARGET type
	 * @param count - the number of bytes which should be added to the total of bytes in
	 */
	public void increaseBytesIn(String serverIP, String remoteIP, ConnectionType connectionType, long count)
	{
		// Creates the per-server entry on first sight of the IP, so every server that sends
		// traffic appears in the table even when its bytes end up filtered out.
		ServerIPStatistics currentServerIPStatistics = getServerIPStatistics(serverIP, true);
		boolean bytesCounted = false;
		
		// When the per-server filter rejects this traffic, nothing is added anywhere; the counters
		// keep their earlier value and resume from it once counting is allowed again.
		if(currentServerIPStatistics.trafficShouldBeCounted(remoteIP, connectionType, BytesType.BYTES_IN))
		{
			if(connectionType.equals(ConnectionType.CLIENT))
			{
				bytesCounted = true;
				// The global counter is updated before the per-server one; a reader between the
				// two calls can see totals that briefly disagree by this count.
				totalClientBytesIn.addAndGet(count);
				currentServerIPStatistics.increaseTotalClientBytesIn(count);
			}
			else if(connectionType.equals(ConnectionType.TARGET))
			{
				bytesCounted = true;
				totalTargetBytesIn.addAndGet(count);
				currentServerIPStatistics.increaseTotalTargetBytesIn(count);
			}
		}
		
		// The overall totals grow only when the bytes were also added to the client or target
		// totals, so TotalBytesIn always equals TotalClientBytesIn plus TotalTargetBytesIn.
		// Example: 100 client bytes then 50 target bytes give client 100, target 50, total 150. A
		// connection type other than CLIENT or TARGET is dropped entirely.
		if(bytesCounted == true)
		{
			totalBytesIn.addAndGet(count);
			currentServerIPStatistics.increaseTotalBytesIn(count);
		}	
	}
	
	/**
	 * 
	 * Increases the <b>total bytes out</b> number for the server IP provided as parameter
	 * 
	 * @param serverIP - the server IP for which the number of total bytes out should be increased
	 * @param remoteIP - the remote IP
	 * @param connectionType - can be CLIENT or TARGET type
	 * @param count - the number of bytes which should be added to the total of bytes out
	 */
	public void increaseBytesOut(String serverIP, String remoteIP, ConnectionType connectionType, long count)
	{
		ServerIPStatistics currentServerIPStatistics = getServerIPStatistics(serverIP, true);
		boolean bytesCounted = false;
		
		if(currentServerIPStatistics.trafficShouldBeCounted(remoteIP, connectionType, BytesType.BYTES_OUT))
		{
			if(connectionType.equals(ConnectionType.CLIENT))
			{
				bytesCounted = true;
				totalClientBytesOut.addAndGet(count);
				currentServerIPStatistics.increaseTotalClientBytesOut(count);
			}
			else if(connectionType.equals(ConnectionType.TARGET))
			{
				bytesCounted = true;
				totalTargetBytesOut.addAndGet(count);
				currentServerIPStatistics.increaseTotalTargetBytesOut(count);
			}
		}
		
		// Same rule as for bytes in: the overall out totals move only together with the client or
		// target out totals, so TotalBytesOut stays the sum of the two.
		if(bytesCounted == true)
		{
			totalBytesOut.addAndGet(count);
			currentServerIPStatistics.increaseTotalBytesOut(count);
		}	
	}
	
	/**
	 * Returns the number of total bytes in traffic accumulated during an user session and inserted in the proxy server for all specified server
	 * 
	 * @return the number of total bytes in
	 */
	public AtomicLong getTotalBytesIn()
	{
		// The live counter is returned, so callers see later updates and could also change it.
		return totalBytesIn;
	}
	
	/**
	 * Returns the number of total bytes in traffic accumulated during an user session and inserted in the proxy server and associated with the server IP provided as parameter
	 * 
	 * @param serverIP the server IP
	 * @return the number of total bytes in
	 */
	public AtomicLong getTotalBytesIn(String serverIP)
	{
		ServerIPStatistics currentServerIPStatistics = getServerIPStatistics(serverIP, true);
		// Asking for an unseen IP creates its statistics entry, so this getter adds entries to the
		// table as a side effect.
		return currentServerIPStatistics.getTotalBytesIn();
	}
	
	/**
	 * Returns the number of total bytes out traffic accumulated during an user session and inserted in the proxy server for all specified servers
	 * 
	 * @return the number of total bytes out
	 */
	public AtomicLong getTotalBytesOut()
	{
		return totalBytesOut;
	}
	
	/**
	 * Returns the number of total bytes out traffic accumulated during an user session and inserted in the proxy server for the server IP provided as parameter
	 * 
	 * @param serverIP the server IP
	 * @return the number of total bytes out
	 */
	public AtomicLong getTotalBytesOut(String serverIP)
	{
		ServerIPStatistics currentServerIPStatistics = getServerIPStatistics(serverIP, true);
		return currentServerIPStatistics.getTotalBytesOut();
	}
	
	/**
	 * Returns the number of total bytes in traffic accumulated during an user session and inserted in the proxy server for all specified servers 
	 * 
	 * @return the number of total bytes in (related to the user request)
	 */
	public AtomicLong getTotalClientBytesIn()
	{
		return totalClientBytesIn;
	}
	
	/**
	 * Returns the number of total bytes in traffic accumulated during an user session and inserted in the proxy server for the server IP provided as parameter
	 * 
	 * @param serverIP the server IP
	 * @return the number of total bytes in (related to the user request)
	 */
	public AtomicLong getTotalClientBytesIn(String serverIP)
	{
		ServerIPStatistics currentServerIPStatistics = getServerIPStatistics(serverIP, true);
		return currentServerIPStatistics.getTotalClientBytesIn();
	}
	
	/**
	 * Returns the number of total bytes out traffic accumulated during an user session and inserted in the proxy server for all specified servers 
	 * 
	 * @return the number of total bytes out (related to the user request)
	 */
	public AtomicLong getTotalClientBytesOut()
	{
		return totalClientBytesOut;
	}
	
	/**
	 * Returns the number of total bytes out traffic accumulated during an user session and inserted in the proxy server for the server IP provided as parameter
	 * 
	 * @param serverIP the server IP
	 * @return the number of total bytes out (related to the user request)
	 */
	public AtomicLong getTotalClientBytesOut(String serverIP)
	{
		ServerIPStatistics currentServerIPStatistics = getServerIPStatistics(serverIP, true);
		return currentServerIPStatistics.getTotalClientBytesOut();
	}
	
	/**
	 * Returns the number of total bytes in traffic accumulated during an user session and inserted in the proxy server for all specified servers (related to the targeted servers, after each user request)
	 * 
	 * @return the number of total bytes in (related to the targeted servers, after each user request)
	 */
	public AtomicLong getTotalTargetBytesIn()
	{
		return totalTargetBytesIn;
	}
	
	/**
	 * Returns the number of total bytes in traffic accumulated during an user session and inserted in the proxy server for the server IP provided as parameter (related to the targeted servers, after each user request)
	 * 
	 * @param serverIP the server IP
	 * @return the number of total bytes in (related to the targeted servers, after each user request)
	 */
	public AtomicLong getTotalTargetBytesIn(String serverIP)
	{
		ServerIPStatistics currentServerIPStatistics = getServerIPStatistics(serverIP, true);
		return currentServerIPStatistics.getTotalTargetBytesIn();
	}
	
	/**
	 * Returns the number of total bytes out traffic accumulated during an user session and inserted in the proxy server for all specified servers (related to the targeted servers, after each user request)
	 * 
	 * @return the number of total bytes out (related to the targeted servers, after each user request)
	 */
	public AtomicLong getTotalTargetBytesOut()
	{
		return totalTargetBytesOut;
	}
	
	/**
	 * Returns the number of total bytes out traffic accumulated during an user session and inserted in the proxy server for the server IP provided as parameter (related to the targeted servers, after each user request)
	 * 
	 * @param serverIP the server IP
	 * @return the number of total bytes out (related to the targeted servers, after each user request)
	 */
	public AtomicLong getTotalTargetBytesOut(String serverIP)
	{
		ServerIPStatistics currentServerIPStatistics = getServerIPStatistics(serverIP, true);
		return currentServerIPStatistics.getTotalTargetBytesOut();
	}
	
	/******************************
	 * 		end: Bytes In section
	 */
	
	/**************************************
	 *          start: Active Connections section
	 */
	
	/**
	 * Increases the number of total connection made by the proxy server for the server IP provided as parameter
	 * 
	 * @param serverIP - the server IP for which the number of total connections should be increased
	 * @param count -  the number of connections which should be added to the total number of connections
	 */
	public void increaseTotalConnectionsNr(String serverIP, long count)
	{
		ServerIPStatistics currentServerIPStatistics = getServerIPStatistics(serverIP, true);
		
		// When the attribute is disabled both the per-server and the global totals stop growing,
		// so the global total stays the sum of the per-server totals counted while enabled.
		if(currentServerIPStatistics.attributeShouldBeCounted(ServerIPsStatistics.TOTAL_CONNECTIONS_NR) == false)
				return;
		
		currentServerIPStatistics.increaseTotalConnectionsNr(count);
		totalConnectionsNr.addAndGet(count);
	}
	
	
	/**
	 * Returns the number of total connections made by the proxy server for all specified servers
	 * 
	 * @return the number of total connections made by the proxy server
	 */
	public AtomicLong getTotalConnectionsNr()
	{
		return totalConnectionsNr;
	}
	
	/**
	 * Returns the number of total connections made by the proxy server for the server IP provided as parameter
	 * 
	 * @param serverIP the server IP
	 * @return the number of total connections made by the proxy server for a specified server
	 */
	public AtomicLong getTotalConnectionsNr(String serverIP)
	{
		ServerIPStatistics currentServerIPStatistics = getServerIPStatistics(serverIP, true);
		return currentServerIPStatistics.getTotalConnectionsNr();
	}
	
	/**
	 * Declared before the composite data field, which relies on this counter already existing at
	 * construction.
	 */
	private AtomicLong totalConnectionsNr = new AtomicLong(0);
	
	
	/**
	 * Increase the number of active connections to a specified server by a specified count
	 * 
	 * @param serverIP the server IP for which the number of active connections should be increased
	 * @param count the number of active connections which should be added
	 */
	public void increaseActiveConnectionsNr(String serverIP, long count)
	{
		AtomicLong activeConnectionsNrForServerIP = activeConnectionsNrPerServerIP.get(serverIP);
		// The check and the put are two separate Hashtable calls, so two threads seeing a new IP
		// at once can each put a fresh counter and one increment may be replaced. The value is
		// re-read after the put so the increment lands on whichever counter is stored.
		if(activeConnectionsNrForServerIP == null)
			activeConnectionsNrPerServerIP.put(serverIP, new AtomicLong(0));
		activeConnectionsNrPerServerIP.get(serverIP).addAndGet(count);
	}
	
	/**
	 * Decrease the number of active connections to a specified server by a specified count
	 * 
	 * @param serverIP the server IP for which the number of active connections should be decreased
	 * @param count the number of active connections which should be subtracted
	 */
	public void decreaseActiveConnectionsNr(String serverIP, long count)
	{
		AtomicLong activeConnectionsNrForServerIP = activeConnectionsNrPerServerIP.get(serverIP);
		if(activeConnectionsNrForServerIP == null)
			activeConnectionsNrPerServerIP.put(serverIP, new AtomicLong(0));
		// Decrements may run before any increment for an IP, in which case the counter starts at
		// zero and goes negative; nothing clamps it.
		activeConnectionsNrPerServerIP.get(serverIP).addAndGet(-1 * count);
	}
	
	/**
	 * Returns the total number of active connections for all type of traffic and for all specified server
	 * 
	 * @return the total number of active connections for all type of traffic and for all specified server
	 */
	public long getActiveConnectionsNr()
	{
		long activeConnectionsNr = 0;
		
		// Iterating a Hashtable key set is not itself thread safe; holding the table's own lock
		// blocks the synchronized put calls from changing the key set during the sum.
		synchronized(activeConnectionsNrPerServerIP)
		{
			for(String serverIP : activeConnectionsNrPerServerIP.keySet())
				activeConnectionsNr += getActiveConnectionsNr(serverIP);
		}
		
		return activeConnectionsNr;
	}
	
	/**
	 * Returns the active connections number for a specified server
	 * 
	 * @param serverIP the server IP
	 * @return the active connections number for a specified server
	 */
	public long getActiveConnectionsNr(String serverIP)
	{
		// A null IP is answered with zero here rather than passed on, since a Hashtable lookup
		// with a null key throws.
		if(serverIP == null)
			return 0;
		
		// Reading the active count also creates the per-server statistics entry when it is
		// missing, so a query on an unseen IP adds it to the table.
		ServerIPStatistics currentServerIPStatistics = getServerIPStatistics(serverIP, true);
		
		// A disabled attribute reports zero, while the stored counter keeps moving; enabling it
		// again shows the live value, not one frozen at the moment of disabling.
		if(currentServerIPStatistics.attributeShouldBeCounted(ServerIPsStatistics.ACTIVE_CONNECTIONS_NR) == false)
				return 0;
		
		AtomicLong activeConnectionsNrForServerIP = activeConnectionsNrPerServerIP.get(serverIP);
		if(activeConnectionsNrForServerIP == null)
			return 0;
		
		return activeConnectionsNrForServerIP.get();
	}
	
	
	/**************************************
	 *          end: Active Connections section
	 */
	
	/**************************************
	 *          start: Requests section
	 */
	
	/**
	 * Increases the total requests number for a specified server IP by a specified count
	 * 
	 * @param serverIP the server IP for which the total requests number should be increased
	 * @param count the number of requests which should be added to the total requests number
	 */
	public void increaseTotalRequestsNr(String serverIP, long count)
	{
		ServerIPStatistics currentServerIPStatistics = getServerIPStatistics(serverIP, true);
		
		// Same gating as for total connections: a disabled attribute freezes both the per-server
		// and the global request totals at their current value.
		if(currentServerIPStatistics.attributeShouldBeCounted(ServerIPsStatistics.TOTAL_REQUESTS_NR) == false)
				return;
		
		currentServerIPStatistics.increaseTotalRequestsNr(count);
		totalRequestsNr.addAndGet(count);
	}
	
	/**
	 * Returns the total requests number which came to the proxy server for all specified server and for the current user session 
	 * 
	 * @return the total requests number which came to the proxy server for the current user session
	 */
	public AtomicLong getTotalRequestsNr()
	{
		return totalRequestsNr;
	}
	
	/**
	 * Returns the total requests number which came to the proxy server for the current user session for a specified server
	 * 
	 * @param serverIP the server IP
	 * @return the total requests number which came to the proxy server for the current user session for a specified server
	 */
	public AtomicLong getTotalRequestsNr(String serverIP)
	{
		ServerIPStatistics currentServerIPStatistics = getServerIPStatistics(serverIP, true);
		return currentServerIPStatistics.getTotalRequestsNr();
	}
	
	private AtomicLong totalRequestsNr = new AtomicLong(0);
	
	
	/**
	 * Returns the number of the active requests for all specified server and all type of traffic (clientType, targetType or other types)
	 * 
	 * @return the number of the active requests
	 */
	public long getActiveRequestsNr()
	{
		long activeRequestsNr = 0;
		
		// The lock on the table keeps new server IPs from being added while the keys are summed.
		synchronized(activeRequestsNrPerServerIP)
		{
			for(String serverIP : activeRequestsNrPerServerIP.keySet())
				activeRequestsNr += getActiveRequestsNr(serverIP);
		}
		
		return activeRequestsNr;
	}
	
	/**
	 * Increases the active requests number for a specified server IP by a specified count
	 * 
	 * @param serverIP the server IP for which the active requests number should be increased
	 * @param count the number of requests which should be added to the active requests number
	 */
	public void increaseActiveRequestsNr(String serverIP, long count)
	{
		AtomicLong activeRequestsNrForServerIP = activeRequestsNrPerServerIP.get(serverIP);
		if(activeRequestsNrForServerIP == null)
			activeRequestsNrPerServerIP.put(serverIP, new AtomicLong(0));
		activeRequestsNrPerServerIP.get(serverIP).addAndGet(count);
	}
	
	/**
	 * Decrease the active requests number for a specified server IP by a specified count
	 * 
	 * @param serverIP the server IP for which the active requests number should be decreased
	 * @param count - the number of requests which should be subtracted from the active requests number
	 */
	public void decreaseActiveRequestsNr(String serverIP, long count)
	{
		AtomicLong activeRequestsNrForServerIP = activeRequestsNrPerServerIP.get(serverIP);
		if(activeRequestsNrForServerIP == null)
			activeRequestsNrPerServerIP.put(serverIP, new AtomicLong(0));
		// Like the connection counter, an active request count can go below zero when decreases
		// outnumber increases; no lower bound is enforced.
		activeRequestsNrPerServerIP.get(serverIP).addAndGet(-1 * count);
	}
	
	/**
	 * Returns the number of the active requests for a specified server and all type of traffic (clientType, targetType or other types)
	 * 
	 * @param serverIP - the server IP
	 * @return the number of the active requests
	 */
	public long getActiveRequestsNr(String serverIP)
	{
		if(serverIP == null)
			return 0;
		
		ServerIPStatistics currentServerIPStatistics = getServerIPStatistics(serverIP, true);
		
		// As with active connections, disabling only hides the value as zero; increases and
		// decreases keep being applied underneath.
		if(currentServerIPStatistics.attributeShouldBeCounted(ServerIPsStatistics.ACTIVE_REQUESTS_NR) == false)
				return 0;
	
		AtomicLong activeRequestsNrForServerIP = activeRequestsNrPerServerIP.get(serverIP);
		if(activeRequestsNrForServerIP == null)
			return 0;
		
		return activeRequestsNrForServerIP.get();
	}
	
	/**
	 * Returns the number of active rewritten pages per all user sessions for a speciied server IP
	 * 
	 * @param serverIP - the server IP for which the active rewritten pages should be return
	 * 
	 * @return the number of the active rewritten pages for all user sessions for a speciied server IP
	 */
	public long getActiveRewrittenPagesNr(String serverIP)
	{
		return ServerIPStatistics.getActiveRewrittenPagesNrInternal(serverIP);
	}
	
	/**
	 * Returns the number of the active rewritten pages for all serverIPs
	 * 
	 * @return the number of the active rewritten pages for all serverIPs
	 */
	public long getActiveRewrittenPagesNr()
	{
		// Passing null asks for the count over all server IPs instead of one.
		return ServerIPStatistics.getActiveRewrittenPagesNrInternal(null);
	}
	
	/**
	 * Returns the total number of client sessions created per server/specific host
	 * 
	 * @return the total number of client sessions created per server/specific host
	 */
	public AtomicLong getTotalClientSessionsNr()
	{
		return totalClientSessionsNr;
	}
	
	/**
	 * Returns the active number of client sessions
	 * 
	 * @return the active number of client sessions
	 */
	public long getActiveClientSessionsNr()
	{
		// The active client session count is read live from the session manager, not kept in a
		// counter of this class; unlike getActiveNavigationSessionsNr it does not check for a
		// missing session manager.
		return MuseProxy.getSessionManager().getSessions().size();
	}
	
	/**
	 * Increases the total number of client sessions
	 * 
	 * @param count - the number of client sessions which should be added to the total number of client sessions
	 */
	public void increaseTotalClientSessionsNr(long count)
	{
		totalClientSessionsNr.addAndGet(count);
	}
	/**
	 * Session totals are global only; unlike the byte and request counters there is no per-server
	 * breakdown or attribute filtering.
	 */
	private AtomicLong totalClientSessionsNr = new AtomicLong(0);
	
	/**
	 * Returns the total number of navigation sessions created per server/specific host
	 * 
	 * @return the total number of navigation sessions created per server/specific host
	 */
	public AtomicLong getTotalNavigationSessionsNr()
	{
		return totalNavigationSessionsNr;
	}
	
	/**
	 * Increases the total number of navigation sessions
	 * 
	 * @param count - the number of navigation sessions which should be added to the total number of navigation sessions
	 */
	public void increaseTotalNavigationSessionsNr(long count)
	{
		totalNavigationSessionsNr.addAndGet(count);
	}
	private AtomicLong totalNavigationSessionsNr = new AtomicLong(0);
	
	// initialized after all counters, since it receives this instance
	private ServerIPsStatisticsCompositeData serverIPsStatisticsCompositeData = new ServerIPsStatisticsCompositeData(this);
	
	/**
	 * Returns the number of active navigation sessions for all hosts
	 * 
	 * @return the number of active navigation sessions for all hosts
	 */
	public long getActiveNavigationSessionsNr()
	{
        long navigationSessionsNr = 0;
        
        // No session manager yet (for example during startup) means no sessions, so zero is
        // returned instead of failing.
        if(MuseProxy.getSessionManager() == null)
        		return navigationSessionsNr;
		
		// Iterating the sessions table under the session manager's own lock keeps sessions from
		// being added or removed while the navigation session counts are summed.
		synchronized(MuseProxy.getSessionManager().getSessionsLock())
		{
			Hashtable<String, ClientSession> sessions = MuseProxy.getSessionManager().getSessions();
			
			for (Iterator<ClientSession> iterator = sessions.values().iterator(); iterator.hasNext();)
			{
				ClientSession currentClientSession = iterator.next();
				navigationSessionsNr += currentClientSession.getNSSize();
			}
		}
		
		return navigationSessionsNr;
	}
	
	
	/**************************************
	 *          end: Requests section
	 */
	
	/******************************
	 * Statistics Constants
	 */
	
	public static final String IP = "IP";
	public static final String IP_DESCRIPTION = "The IP address of a specified server.";
	
	public static final String TOTAL_CLIENT_BYTES_IN = "TotalClientBytesIn";
	public static final String TOTAL_CLIENT_BYTES_IN_DESCRIPTION = "The total number of bytes associated with the IN traffic, for a specific server, regarding the Client traffic, until the current moment of time. " + 
																										  "When the attribute is disabled, the counting will stop and its value will remain to the value from the moment when it was disabled. " + 
																										  "When the attribute is enabled again, the new counted data will be added to the value from the moment when it was disabled.";
	
	public static final String TOTAL_CLIENT_BYTES_OUT = "TotalClientBytesOut";
	public static final String TOTAL_CLIENT_BYTES_OUT_DESCRIPTION = "The total number of bytes associated with the OUT traffic, for a specific server, regarding the Client traffic, until the current moment of time. " + 
																													"When the attribute is disabled, the counting will stop and its value will remain to the value from the moment when it was disabled. " + 
																													"When the attribute is enabled again, the new counted data will be added to the value from the moment when it was disabled.";
	
	public static final String TOTAL_TARGET_BYTES_IN = "TotalTargetBytesIn";
	public static final String TOTAL_TARGET_BYTES_IN_DESCRIPTION = "The total number of bytes associated with the IN traffic, for a specific server, regarding the Target traffic, until the current moment of time. " + 
																	       "When the attribute is disabled, the counting will stop and its value will remain to the value from the moment when it was disabled. " + 
																	       "When the attribute is enabled again, the new counted data will be added to the value from the moment when it was disabled.";
	
	public static final String TOTAL_TARGET_BYTES_OUT = "TotalTargetBytesOut";
	public static final String TOTAL_TARGET_BYTES_OUT_DESCRIPTION = "The total number of bytes associated with the OUT traffic, for a specific server, regarding the Target traffic, until the current moment of time. " + 
																									 "When the attribute is disabled, the counting will stop and its value will remain to the value from the moment when it was disabled. " + 
																									 "When the attribute is enabled again, the new counted data will be added to the value from the moment when it was disabled.";
	
	public static final String TOTAL_BYTES_IN = "TotalBytesIn";
	public static final String TOTAL_BYTES_IN_DESCRIPTION = "The total number of bytes associated with the IN traffic, for a specific server, until the current moment of time. " + 
																					"When the attribute is disabled, the counting will stop and its value will remain to the value from the moment when it was disabled. " + 
																					"When the attribute is enabled again, the new counted data will be added to the value from the moment when it was disabled.";
	
	public static final String TOTAL_BYTES_OUT = "TotalBytesOut";
	public static final String TOTAL_BYTES_OUT_DESCRIPTION = "The total number of bytes associated with the OUT traffic, for a specific server, until the current moment of time. " + 
																					"When the attribute is disabled, the counting will stop and its value will remain to the value from the moment when it was disabled. " + 
																					"When the attribute is enabled again, the new counted data will be added to the value from the moment when it was disabled.";
	
	public static final String TOTAL_CONNECTIONS_NR = "TotalConnectionsNr";
	public static final String TOTAL_CONNECTIONS_NR_DESCRIPTION = "The total number of handled connections, for a specific server, until the current moment of time. " + 
																							  "When the attribute is disabled, the counting will stop and its value will remain to the value from the moment when it was disabled. " + 
																							  "When the attribute is enabled again, the new counted data will be added to the value from the moment when it was disabled.";
	
	public static final String ACTIVE_CONNECTIONS_NR = "ActiveConnectionsNr";
	public static final String ACTIVE_CONNECTIONS_NR_DESCRIPTION = "The number of connections, for a specific server, at the current moment of time. If the attribute is disabled the reported value will be '0'.";
	
	public static final String TOTAL_REQUESTS_NR = "TotalRequestsNr";
	public static final String TOTAL_REQUESTS_NR_DESCRIPTION = "The total number of served requests, for a specific server, until the current moment of time. " + 
																				  "When the attribute is disabled, the counting will stop and its value will remain to the value from the moment when it was disabled. " + 
																				  "When the attribute is enabled again, the new counted data will be added to the value from the moment when it was disabled.";
	
	public static final String ACTIVE_REQUESTS_NR = "ActiveRequestsNr";
	public static final String ACTIVE_REQUESTS_NR_DESCRIPTION = "The number of requests, for a specific server, at the current moment of time. If the attribute is disabled the reported value will be '0'.";
	
	public static final String ACTIVE_REWRITTEN_PAGES_NR = "ActiveRewrittenPagesNr";
	public static final String ACTIVE_REWRITTEN_PAGES_NR_DESCRIPTION = "The number of pages being rewritten, for a specific server, at the current moment of time. If the attribute is disabled the reported value will be '0'.";
}
