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
 * Generic base class that contains the Attributes and its Description which will be used for the Configurations / Statistics per Server Ips Addresses
 */
public abstract class ServerIPsStatistics
{
	// IP
	public static final String IP = "IP";
	public static final String IP_DESCRIPTION = "The IP address of a specified server.";
	// Total Client Bytes In
	public static final String TOTAL_CLIENT_BYTES_IN = "TotalClientBytesIn";
	public static final String TOTAL_CLIENT_BYTES_IN_DESCRIPTION = "The total number of bytes associated with the IN traffic, for a specific server, regarding the Client traffic, until the current moment of time. When the attribute is disabled, the counting will stop and its value will remain to the value from the moment when it was disabled. When the attribute is enabled again, the new counted data will be added to the value from the moment when it was disabled.";
	// Total Client Bytes Out
	public static final String TOTAL_CLIENT_BYTES_OUT = "TotalClientBytesOut";
	public static final String TOTAL_CLIENT_BYTES_OUT_DESCRIPTION = "The total number of bytes associated with the OUT traffic, for a specific server, regarding the Client traffic, until the current moment of time. When the attribute is disabled, the counting will stop and its value will remain to the value from the moment when it was disabled. When the attribute is enabled again, the new counted data will be added to the value from the moment when it was disabled.";
	// Total Target Bytes In
	public static final String TOTAL_TARGET_BYTES_IN = "TotalTargetBytesIn";
	public static final String TOTAL_TARGET_BYTES_IN_DESCRIPTION = "The total number of bytes associated with the IN traffic, for a specific server, regarding the Target traffic, until the current moment of time. When the attribute is disabled, the counting will stop and its value will remain to the value from the moment when it was disabled. When the attribute is enabled again, the new counted data will be added to the value from the moment when it was disabled.";
	// Total Target Bytes Out
	public static final String TOTAL_TARGET_BYTES_OUT = "TotalTargetBytesOut";
	public static final String TOTAL_TARGET_BYTES_OUT_DESCRIPTION = "The total number of bytes associated with the OUT traffic, for a specific server, regarding the Target traffic, until the current moment of time. When the attribute is disabled, the counting will stop and its value will remain to the value from the moment when it was disabled. When the attribute is enabled again, the new counted data will be added to the value from the moment when it was disabled.";
	// Total Bytes In
	public static final String TOTAL_BYTES_IN = "TotalBytesIn";
	public static final String TOTAL_BYTES_IN_DESCRIPTION = "The total number of bytes associated with the IN traffic, for a specific server, until the current moment of time. When the attribute is disabled, the counting will stop and its value will remain to the value from the moment when it was disabled. When the attribute is enabled again, the new counted data will be added to the value from the moment when it was disabled.";
	// Total Bytes Out
	public static final String TOTAL_BYTES_OUT = "TotalBytesOut";
	public static final String TOTAL_BYTES_OUT_DESCRIPTION = "The total number of bytes associated with the OUT traffic, for a specific server, until the current moment of time. When the attribute is disabled, the counting will stop and its value will remain to the value from the moment when it was disabled. When the attribute is enabled again, the new counted data will be added to the value from the moment when it was disabled.";
	// Total Connections Nr
	public static final String TOTAL_CONNECTIONS_NR = "TotalConnectionsNr";
	public static final String TOTAL_CONNECTIONS_NR_DESCRIPTION = "The total number of handled connections, for a specific server, until the current moment of time. When the attribute is disabled, the counting will stop and its value will remain to the value from the moment when it was disabled. When the attribute is enabled again, the new counted data will be added to the value from the moment when it was disabled.";
	// Active Connections Nr
	public static final String ACTIVE_CONNECTIONS_NR = "ActiveConnectionsNr";
	public static final String ACTIVE_CONNECTIONS_NR_DESCRIPTION = "The number of connections, for a specific server, at the current moment of time. If the attribute is disabled the reported value will be \'0\'.";
	// Total Requests Nr
	public static final String TOTAL_REQUESTS_NR = "TotalRequestsNr";
	public static final String TOTAL_REQUESTS_NR_DESCRIPTION = "The total number of served requests, for a specific server, until the current moment of time. When the attribute is disabled, the counting will stop and its value will remain to the value from the moment when it was disabled. When the attribute is enabled again, the new counted data will be added to the value from the moment when it was disabled.";
	// Active Requests Nr
	public static final String ACTIVE_REQUESTS_NR = "ActiveRequestsNr";
	public static final String ACTIVE_REQUESTS_NR_DESCRIPTION = "The number of requests, for a specific server, at the current moment of time. If the attribute is disabled the reported value will be \'0\'.";
	// Active Rewritten Pages Nr
	public static final String ACTIVE_REWRITTEN_PAGES_NR = "ActiveRewrittenPagesNr";
	public static final String ACTIVE_REWRITTEN_PAGES_NR_DESCRIPTION = "The number of pages being rewritten, for a specific server, at the current moment of time. If the attribute is disabled the reported value will be \'0\'.";


	//Statistics Fields for the whole Muse Proxy (they will be updated for each server Ip Statistics and for each client / target traffic
	private AtomicLong totalRequestsNr = new AtomicLong(0);
	private AtomicLong totalConnectionsNr = new AtomicLong(0);

	private AtomicLong totalClientBytesIn = new AtomicLong(0);
	private AtomicLong totalClientBytesOut = new AtomicLong(0);

	private AtomicLong totalTargetBytesIn = new AtomicLong(0);
	private AtomicLong totalTargetBytesOut = new AtomicLong(0);

	private AtomicLong totalBytesIn = new AtomicLong(0);
	private AtomicLong totalBytesOut = new AtomicLong(0);

	private AtomicLong totalClientSessionsNr = new AtomicLong(0);
	private AtomicLong totalNavigationSessionsNr = new AtomicLong(0);


	//active counters for each server IP
	private Hashtable<String, AtomicLong> activeConnectionsNrPerServerIP = new Hashtable<String, AtomicLong>();
	private Hashtable<String, AtomicLong> activeRequestsNrPerServerIP 	= new Hashtable<String, AtomicLong>();

	//for each Server IP Address we have a Server IP Statistics Object
	private Hashtable<String, ServerIPStatistics> serverIPsStatisticsTable = new Hashtable<String, ServerIPStatistics>();


	//The Composite Data Object that will be used at the JMX level
	private ServerIPsStatisticsCompositeData serverIPsStatisticsCompositeData = new ServerIPsStatisticsCompositeData(this);


	//Constructor
	protected ServerIPsStatistics()
	{
	}

	//Getter and Setter Methods
	public ServerIPsStatisticsCompositeData getServerIPsStatisticsCompositeData()
	{
		return serverIPsStatisticsCompositeData;
	}

	public Hashtable<String, ServerIPStatistics> getPerIPStatisticsTable()
	{
		return serverIPsStatisticsTable;
	}

	public abstract ServerIPStatistics getServerIPStatistics(String serverIP, boolean isLocalIP);





	//===========================================================================
	// Methods For Counting The Traffic
	//===========================================================================

	public void increaseBytesIn(String serverIP, String remoteIP, ConnectionType connectionType, long count)
	{
	    // Bytes are counted only when this server's mapping accepts the traffic and the type is
	    // CLIENT or TARGET. Any other type adds nothing, not even to the totals.
	    ServerIPStatistics currentServerIPStatistics = getServerIPStatistics(serverIP, true);

	    boolean bytesCounted = false;
	    if (currentServerIPStatistics.trafficShouldBeCounted(remoteIP, connectionType, BytesType.BYTES_IN))
	    {
		if (connectionType.equals(ConnectionType.CLIENT))
		{
		    bytesCounted = true;
		    
		    totalClientBytesIn.addAndGet(count);
		    currentServerIPStatistics.increaseTotalClientBytesIn(count);					
		}
		else if (connectionType.equals(ConnectionType.TARGET))
		{
		    bytesCounted = true;

		    totalTargetBytesIn.addAndGet(count);
		    currentServerIPStatistics.increaseTotalTargetBytesIn(count);
		}
	    }

	    // The overall total grows only when one side was counted, so totalBytesIn stays equal to
	    // client plus target bytes in. For example, 100 client bytes and 50 target bytes give 150.
	    if (bytesCounted)
	    {
		totalBytesIn.addAndGet(count);
		currentServerIPStatistics.increaseTotalBytesIn(count);
	    }
	}

	public void increaseBytesOut(String serverIP, String remoteIP, ConnectionType connectionType, long count)
	{
	    // Mirrors increaseBytesIn for the OUT direction. A type other than CLIENT or TARGET leaves
	    // every counter untouched.
	    ServerIPStatistics currentServerIPStatistics = getServerIPStatistics(serverIP, true);

	    boolean bytesCounted = false;
	    if (currentServerIPStatistics.trafficShouldBeCounted(remoteIP, connectionType, BytesType.BYTES_OUT))
	    {
		if (connectionType.equals(ConnectionType.CLIENT))
		{
		    bytesCounted = true;

		    totalClientBytesOut.addAndGet(count);
		    currentServerIPStatistics.increaseTotalClientBytesOut(count);
		}
		else if (connectionType.equals(ConnectionType.TARGET))
		{
		    bytesCounted = true;
		    
		    totalTargetBytesOut.addAndGet(count);
		    currentServerIPStatistics.increaseTotalTargetBytesOut(count);
		}
	    }

	    // Keeps totalBytesOut equal to totalClientBytesOut plus totalTargetBytesOut, as long as
	    // only this method updates them.
	    if (bytesCounted)
	    {
		totalBytesOut.addAndGet(count);
		currentServerIPStatistics.increaseTotalBytesOut(count);
	    }
	}









	//===========================================================================
	// Bytes In Methods
	//===========================================================================

	/**
	 *	Method for getting the total number of bytes process for all the servers
	 *	@return totalBytesIn
	 */
	public AtomicLong getTotalBytesIn()
	{
	    return totalBytesIn;
	}

	/**
	 * Method for getting the total number of bytes for a specific server
	 * @return totalBytesIn for a specific server
	 */
	public AtomicLong getTotalBytesIn(String serverIP)
	{
	    // Goes through getServerIPStatistics like the counting methods and returns the server's
	    // live counter.
	    ServerIPStatistics currentServerIPStatistics = getServerIPStatistics(serverIP, true);
	    return currentServerIPStatistics.getTotalBytesIn();
	}







	//===========================================================================
	// Bytes Out Methods
	//===========================================================================
	/**
	 *	Method for getting the total number of bytes process for all the servers
	 *	@return totalBytesOut
	 */
	public AtomicLong getTotalBytesOut()
	{
	    return totalBytesOut;
	}

	/**
	 * Method for getting the total number of bytes for a specific server
	 * @return totalBytesOut for a specific server
	 */
	public AtomicLong getTotalBytesOut(String serverIP)
	{
	    ServerIPStatistics currentServerIPStatistics = getServerIPStatistics(serverIP, true);
	    return currentServerIPStatistics.getTotalBytesOut();
	}





	//===========================================================================
	// Client Bytes In Methods
	//===========================================================================
	/**
	 *	Method for getting the total number of bytes received from the client for all the servers
	 *	@return totalClientBytesIn
	 */
	public AtomicLong getTotalClientBytesIn()
	{
	    return totalClientBytesIn;
	}

	/**
	 * Method for getting the total number of bytes received from the client for a specific server
	 * @param serverIP - ip address
	 * @return totalClientBytesIn for a specific server
	 */
	public AtomicLong getTotalClientBytesIn(String serverIP)
	{
	    ServerIPStatistics currentServerIPStatistics = getServerIPStatistics(serverIP, true);
	    return currentServerIPStatistics.getTotalClientBytesIn();
	}





	//===========================================================================
	// Client Bytes Out Methods
	//===========================================================================
	/**
	 *	Method for getting the total number of OUT bytes of the client traffic for all the servers
	 *	@return totalClientBytesOut
	 */
	public AtomicLong getTotalClientBytesOut()
	{
	    return totalClientBytesOut;
	}

	/**
	 * Method for getting the total number of OUT bytes of the client traffic for a specific server
	 * @param serverIP - ip address
	 * @return totalClientBytesOut for a specific server
	 */
	public AtomicLong getTotalClientBytesOut(String serverIP)
	{
	    ServerIPStatistics currentServerIPStatistics = getServerIPStatistics(serverIP, true);
	    return currentServerIPStatistics.getTotalClientBytesOut();
	}






	//===========================================================================
	// Target Bytes In Methods
	//===========================================================================
	/**
	 *	Method for getting the total number of IN bytes of the target traffic for all the servers
	 *	@return totalTargetBytesIn
	 */
	public AtomicLong getTotalTargetBytesIn()
	{
	    return totalTargetBytesIn;
	}

	/**
	 * Method for getting the total number of IN bytes of the target traffic for a specific server
	 * @param serverIP - ip address
	 * @return totalTargetBytesIn for a specific server
	 */
	public AtomicLong getTotalTargetBytesIn(String serverIP)
	{
	    ServerIPStatistics currentServerIPStatistics = getServerIPStatistics(serverIP, true);
	    return currentServerIPStatistics.getTotalTargetBytesIn();
	}





	//===========================================================================
	// Target Bytes Out Methods
	//===========================================================================
	/**
	 *	Method for getting the total number of OUT bytes of the target traffic for all the servers
	 *	@return totalTargetBytesOut
	 */
	public AtomicLong getTotalTargetBytesOut()
	{
	    return totalTargetBytesOut;
	}

	/**
	 * Method for getting the total number of OUT bytes of the target traffic for a specific server
	 * @param serverIP - ip address
	 * @return totalTargetBytesOut for a specific server
	 */
	public AtomicLong getTotalTargetBytesOut(String serverIP)
	{
	    ServerIPStatistics currentServerIPStatistics = getServerIPStatistics(serverIP, true);
	    return currentServerIPStatistics.getTotalTargetBytesOut();
	}





	//===========================================================================
	// Connections Methods
	//===========================================================================

	/**
	 * Increases the Total Number of Client Connections for the given serverIP
	 * @param serverIP
	 */
	public void increaseTotalConnectionsNr(String serverIP, long count)
	{
	    ServerIPStatistics currentServerIPStatistics = getServerIPStatistics(serverIP, true);

	    // A disabled attribute returns before either counter moves. The global total therefore
	    // only includes servers where the attribute was enabled at the time, and it resumes from
	    // the frozen value once the attribute is re-enabled.
	    if (!currentServerIPStatistics.attributeShouldBeCounted(TOTAL_CONNECTIONS_NR))
	    {
		return;
	    }

	    currentServerIPStatistics.increaseTotalConnectionsNr(count);
	    totalConnectionsNr.addAndGet(count);
	}


	public AtomicLong getTotalConnectionsNr()
	{
	    return totalConnectionsNr;
	}

	/**
	 * Method for getting the total number of connections for a specific server
	 * @return totalConnectionsNr for a specific server
	 */
	public AtomicLong getTotalConnectionsNr(String serverIP)
	{
	    ServerIPStatistics currentServerIPStatistics = getServerIPStatistics(serverIP, true);
	    return currentServerIPStatistics.getTotalConnectionsNr();
	}






	//===========================================================================
	// Active Connections Methods
	//===========================================================================

	/**
	 * Increases the number of active connections per a specified serverIP
	 * @param serverIP - the IP address of the served related to which the active connections number
	 * should be increased.
	 */
	public void increaseActiveConnectionsNr(String serverIP, long count)
	{
	    // The entry is created lazily at zero before the add. Hashtable rejects null keys, so a
	    // null serverIP throws NullPointerException here.
	    AtomicLong activeConnectionsNrForServerIP = activeConnectionsNrPerServerIP.get(serverIP);
	    if (activeConnectionsNrForServerIP == null)
	    {
		activeConnectionsNrPerServerIP.put(serverIP, new AtomicLong(0));
	    }

	    activeConnectionsNrPerServerIP.get(serverIP).addAndGet(count);
	}

	/**
	 * Decreases the number of active connections per a specified serverIP
	 * @param serverIP - the IP address of the served related to which the active connections number
	 * should be decreased.
	 */
	public void decreaseActiveConnectionsNr(String serverIP, long count)
	{
	    // Decreasing an IP that has no entry creates one at zero and then goes negative. For
	    // example, a count of 1 leaves -1.
	    AtomicLong activeConnectionsNrForServerIP = activeConnectionsNrPerServerIP.get(serverIP);
	    if (activeConnectionsNrForServerIP == null)
	    {
		activeConnectionsNrPerServerIP.put(serverIP, new AtomicLong(0));
	    }
	    activeConnectionsNrPerServerIP.get(serverIP).addAndGet(-1 * count);
	}


	public long getActiveConnectionsNr()
	{
	    long activeConnectionsNr = 0;

	    // Locking the table, which is the same monitor Hashtable's own methods use, keeps puts
	    // from the increase and decrease methods out while keySet is iterated. Each server is
	    // summed through the per-IP getter, so servers with the attribute disabled add 0.
	    synchronized (activeConnectionsNrPerServerIP)
	    {
		for (String serverIP : activeConnectionsNrPerServerIP.keySet())
		{
		    activeConnectionsNr += getActiveConnectionsNr(serverIP);
		}
	    }

	    return activeConnectionsNr;
	}

	/**
	 * Returns the number of active connections per a specified serverIP.
	 * @param serverIP - the IP address of the server for which the active connections number will be returned.
	 * @return totalActiveConnections or <code>0</code> if the ACTIVE CONNECTIONS attribute is disabled for that server IP
	 */
	public long getActiveConnectionsNr(String serverIP)
	{
	    // A null IP has to be handled before the table lookup, since Hashtable.get(null) throws.
	    if (serverIP == null)
	    {
		return 0;
	    }

	    ServerIPStatistics currentServerIPStatistics = getServerIPStatistics(serverIP, true);

	    // A disabled ACTIVE_CONNECTIONS_NR reports 0 even when the stored counter is non-zero.
	    if (!currentServerIPStatistics.attributeShouldBeCounted(ACTIVE_CONNECTIONS_NR))
	    {
		return 0;
	    }

	    AtomicLong activeConnectionsNrForServerIP = activeConnectionsNrPerServerIP.get(serverIP);
	    if (activeConnectionsNrForServerIP == null)
	    {
		//there is no value for this serverIP
		return 0;
	    }

	    return activeConnectionsNrForServerIP.get();
	}






	//===========================================================================
	// Requests Methods
	//===========================================================================




	/**
	 * Increases the number of total requests per a specified serverIP
	 * @param serverIP - the IP address of the served related to which the total requests number
	 * should be increased.
	 */
	public void increaseTotalRequestsNr(String serverIP, long count)
	{
	    ServerIPStatistics currentServerIPStatistics = getServerIPStatistics(serverIP, true);

	    // Same rule as for connections: while TOTAL_REQUESTS_NR is disabled, neither the
	    // per-server nor the global request total changes.
	    if (!currentServerIPStatistics.attributeShouldBeCounted(TOTAL_REQUESTS_NR))
	    {
		return;
	    }

	    currentServerIPStatistics.increaseTotalRequestsNr(count);
	    totalRequestsNr.addAndGet(count);
	}

	/**
	 * Returns the number of total requests, for this instance of the MuseProxy.
	 * @return totalRequestsNr for this instance of the MuseProxy.
	 */
	public AtomicLong getTotalRequestsNr()
	{
	    return totalRequestsNr;
	}


	/**
	 * Method for getting the total number of requests for a specific server
	 * @return totalRequestsNr for a specific server
	 */
	public AtomicLong getTotalRequestsNr(String serverIP)
	{
	    ServerIPStatistics currentServerIPStatistics = getServerIPStatistics(serverIP, true);
	    return currentServerIPStatistics.getTotalRequestsNr();
	}


	//getting the number of active requests from all the combinations available (all serverIPs)
	public long getActiveRequestsNr()
	{
	    long activeRequestsNr = 0;

	    // Same locking and per-IP filtering as getActiveConnectionsNr. Servers with
	    // ACTIVE_REQUESTS_NR disabled contribute 0.
	    synchronized (activeRequestsNrPerServerIP)
	    {
		for (String serverIP : activeRequestsNrPerServerIP.keySet())
		{
		    activeRequestsNr += getActiveRequestsNr(serverIP);
		}
	    }

	    return activeRequestsNr;
	}


	/**
	 * Increases the number of active requests per a specified serverIP
	 * @param serverIP - the IP address of the served related to which the active request number
	 * should be increased.
	 */
	public void increaseActiveRequestsNr(String serverIP, long count)
	{
	    // Lazy zero entry as for connections; a null serverIP throws NullPointerException.
	    AtomicLong activeRequestsNrForServerIP = activeRequestsNrPerServerIP.get(serverIP);
	    if (activeRequestsNrForServerIP == null)
	    {
		activeRequestsNrPerServerIP.put(serverIP, new AtomicLong(0));
	    }
	    activeRequestsNrPerServerIP.get(serverIP).addAndGet(count);
	}


	/**
	 * Decreases the number of active requests per a specified serverIP
	 * @param serverIP - the IP address of the served related to which the active requests number
	 * should be decreased.
	 */
	public void decreaseActiveRequestsNr(String serverIP, long count)
	{
	    // Decreasing before any increase leaves a negative count for that IP.
	    AtomicLong activeRequestsNrForServerIP = activeRequestsNrPerServerIP.get(serverIP);
	    if (activeRequestsNrForServerIP == null)
	    {
		activeRequestsNrPerServerIP.put(serverIP, new AtomicLong(0));
	    }

	    activeRequestsNrPerServerIP.get(serverIP).addAndGet(-1 * count);
	}


	/**
	 * Returns the number of active requests per a specified serverIP.
	 * @param serverIP - the IP address of the server which the active requests number will be returned.
	 * @return the active requests number or <code>0</code> if the ACTIVE REQUESTS attribute is disabled for that server IP
	 */
	public long getActiveRequestsNr(String serverIP)
	{
	    if (serverIP == null)
	    {
		return 0;
	    }

	    ServerIPStatistics currentServerIPStatistics = getServerIPStatistics(serverIP, true);

	    // A disabled ACTIVE_REQUESTS_NR reports 0, regardless of what has been counted.
	    if (!currentServerIPStatistics.attributeShouldBeCounted(ACTIVE_REQUESTS_NR))
	    {
		return 0;
	    }

	    AtomicLong activeRequestsNrForServerIP = activeRequestsNrPerServerIP.get(serverIP);
	    if (activeRequestsNrForServerIP == null)
	    {
		//there is no value for this serverIP
		return 0;
	    }

	    return activeRequestsNrForServerIP.get();
	}













	//===========================================================================
	// Rewritten Pages Methods
	//===========================================================================

	/**
	 *	Method for getting the total number of active rewritten pages process for all the servers
	 *	@return activeRewrittenPagesNr
	 */
	public long getActiveRewrittenPagesNr()
	{
	    // Passes null where the per-server variant passes an IP.
	    return ServerIPStatistics.getActiveRewrittenPagesNrInternal(null);
	}

	/**
	 * Method for getting the total number of active rewritten pages for a specific server
	 * @return activeRewrittenPagesNr for a specific server
	 */
	public long getActiveRewrittenPagesNr(String serverIP)
	{
	    return ServerIPStatistics.getActiveRewrittenPagesNrInternal(serverIP);
	}








	//===========================================================================
	// Client Sessions Methods
	//===========================================================================

	public AtomicLong getTotalClientSessionsNr()
	{
	    return totalClientSessionsNr;
	}

	public long getActiveClientSessionsNr()
	{
	    // The size of the session table at the moment of the call.
	    return MuseProxy.getSessionManager().getSessions().size();
	}

	public void increaseTotalClientSessionsNr(long count)
	{
	    totalClientSessionsNr.addAndGet(count);
	}





	//===========================================================================
	// Navigation Sessions Methods
	//===========================================================================

	public AtomicLong getTotalNavigationSessionsNr()
	{
	    return totalNavigationSessionsNr;
	}

	public void increaseTotalNavigationSessionsNr(long count)
	{
	    totalNavigationSessionsNr.addAndGet(count);
	}

	public long getActiveNavigationSessionsNr()
	{
	    long navigationSessionsNr = 0;

	    // With no session manager there are no sessions to count, so 0 is returned.
	    if (MuseProxy.getSessionManager() == null)
	    {
		return navigationSessionsNr;
	    }

	    // Holding the manager's sessions lock while walking the table and summing each client
	    // session's navigation sessions gives one consistent total.
	    synchronized (MuseProxy.getSessionManager().getSessionsLock())
	    {
		Hashtable<String, ClientSession> sessions = MuseProxy.getSessionManager().getSessions();
		Iterator<ClientSession> iterator = sessions.values().iterator();

		while (iterator.hasNext())
		{
		    ClientSession currentClientSession = iterator.next();

		    navigationSessionsNr += currentClientSession.getNavigationSessions().size();
		}
	    }

	    return navigationSessionsNr;
	}


}
