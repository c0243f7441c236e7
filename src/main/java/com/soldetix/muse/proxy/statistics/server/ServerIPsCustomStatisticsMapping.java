package com.soldetix.muse.proxy.statistics.server;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A mapping of  a specific configuration for a given list (granularity) of servers' Addresses and Ports. <br>
 * It contains the list of servers Addresses and Ports which have a specific statistics configuration,
 * the list of disabled attributes for that servers, the list of enabled attributes for that servers and a list of Traffic Mappings
 * Each Traffic Mapping has a list of Remote Address (each remote Address has a Traffic Direction)
 * <br>
 */
public class ServerIPsCustomStatisticsMapping implements Cloneable
{
	//Patterns for Server Addresses (can be IP or subnet) and Port
	protected List<String> serverIPsPatternsList 	= new ArrayList<String>();
	//Default ATTRIBUTES Fields
	public static String[] DEFAULT_NON_TRAFFIC_ENABLED_ATTRIBUTES = {ServerIPsStatistics.TOTAL_CONNECTIONS_NR,
								ServerIPsStatistics.ACTIVE_CONNECTIONS_NR,
								ServerIPsStatistics.TOTAL_REQUESTS_NR,
								ServerIPsStatistics.ACTIVE_REQUESTS_NR,
								ServerIPsStatistics.ACTIVE_REWRITTEN_PAGES_NR};

    //The list of disabled/enabled attributes (this attributes will be included/excluded from statistics gathered for that servers)
    protected List<String> disabledAttributesList 	= new ArrayList<String>();
    protected List<String> enabledAttributesList 	= new ArrayList<String>();

    //Traffic Mappings List (each traffic mapping can have multiple Remote Patterns having a Direction) for a group of Server Ports
    protected List<ServerIPsTrafficMappingWithRemoteIPs> 	trafficMappingsList 	= new ArrayList<ServerIPsTrafficMappingWithRemoteIPs>();

    public ServerIPsCustomStatisticsMapping() {}


    //===========================================================================
    // Getter and Setter methods
    //===========================================================================
    public List<ServerIPsTrafficMappingWithRemoteIPs> getTraficMappingsList()
    {
		return trafficMappingsList;
    }

    /**
     * Returns, in list order, every traffic mapping whose remote patterns match remoteIP. A null
     * remoteIP gives an empty list, never null, and so does a list with no match.
     */
    public List<ServerIPsTrafficMappingWithRemoteIPs> getCustomTrafficMappings(String remoteIP)
    {
		List<ServerIPsTrafficMappingWithRemoteIPs> serverIPsTrafficMappingWithRemoteIPsList = new ArrayList<ServerIPsTrafficMappingWithRemoteIPs>();

		if (remoteIP == null)
		{
		    return serverIPsTrafficMappingWithRemoteIPsList;
		}

		int trafficMappingsListSize = trafficMappingsList.size();
		for (int i = 0; i < trafficMappingsListSize; i++)
		{
		    ServerIPsTrafficMappingWithRemoteIPs currentServerIPsTrafficMappingWithRemoteIPs = trafficMappingsList.get(i);

		    // Null entries may sit in the list (addServerIPsTrafficMappingWithRemoteIPs accepts
		    // them), so they are skipped rather than dereferenced.
		    if (currentServerIPsTrafficMappingWithRemoteIPs == null)
		    {
			continue;
		    }

		    // A mapping whose match throws is logged and treated as not matching, so one bad
		    // pattern cannot stop the remaining mappings from being checked.
		    try
		    {
			if (currentServerIPsTrafficMappingWithRemoteIPs.matchRemoteIP(remoteIP))
			{
			    serverIPsTrafficMappingWithRemoteIPsList.add(currentServerIPsTrafficMappingWithRemoteIPs);
			}
		    }
		    catch (Exception e)
		    {
				MuseProxy.log(ICELog.ERROR, this.getClass().getSimpleName(), MuseProxyServerUtils.getStackTrace(e));
		    }
		}

		return serverIPsTrafficMappingWithRemoteIPsList;
    }


    /**
     * Live list. Changes to it change what matchServerIP accepts.
     */
    public List<String> getServerIPsPatternsList()
    {
		return serverIPsPatternsList;
    }

	
    /**
     * Joins the patterns with ";" and adds no separator at either end. For example,
     * ["p1","p2","p3"] gives "p1;p2;p3". An empty list gives "".
     */
    public String getServerIPsPatternsListString()
    {
		StringBuilder serverIPsPatternsListString = new StringBuilder();

		if (serverIPsPatternsList == null)
		{
		    return serverIPsPatternsListString.toString();
		}

		boolean firstPattern = true;
		for(String pattern : serverIPsPatternsList)
		{
		    if(firstPattern)
		    {
				firstPattern = false;
		    }
		    else
		    {
				serverIPsPatternsListString.append(";");
		    }

		    serverIPsPatternsListString.append(pattern);
		}
		return serverIPsPatternsListString.toString();
    }

    public List<String> getDisabledAttributesList()
    {
		return disabledAttributesList;
    }

    public List<String> getEnabledAttributesList()
    {
		return enabledAttributesList;
    }

    //===========================================================================
    // Other Methods
    //===========================================================================
    //Checks if the serverIP matches the patterns contained in this Server Statistics Configuration
    public boolean matchServerIP(String serverIP)
    {
	// Returns true as soon as any pattern matches; an empty pattern list always gives false.
	boolean matched = false;
	
	int serverIPsPatternsSize = serverIPsPatternsList.size();
	for (int i = 0; !matched && i < serverIPsPatternsSize; i++)
	{
	    String currentServerIPsPattern = serverIPsPatternsList.get(i);

	    // A pattern whose match throws is logged and counts as no match, and the loop moves on to
	    // the next pattern.
	    try
	    {
		if (MuseProxyServerUtils.matchAddress(serverIP, 
						  currentServerIPsPattern, 
						  false))
		{
		    matched = true;
		}
	    }
	    catch (Exception ex)
	    {
		MuseProxy.log(ICELog.ERROR, this.getClass().getSimpleName(),
			      MuseProxyServerUtils.getStackTrace(ex));
	    }
	}
	
	return matched;
    }

    //===========================================================================
    // Specific Methods for Server Remote Address Mappings Handling
    //===========================================================================
    public boolean removeServerIPsTrafficMappingWithRemoteIPs(int index) throws Exception
    {
		// An out-of-range index raises a checked Exception with the index in its message.
		// Otherwise the result is always true.
		if (!(index >= 0 && index < trafficMappingsList.size()))
		{
		    throw new Exception("Invalid index '" + index + "' for Traffic Mapping removal.");
		}

		trafficMappingsList.remove(index);
		return true;
    }

    public ServerIPsTrafficMappingWithRemoteIPs getServerIPsTrafficMappingWithRemoteIPs(int index)
    {
		// An out-of-range index, including any index on an empty list, yields null instead of
		// throwing.
		if (!(index >= 0 && index < trafficMappingsList.size()))
		{
		    return null;
		}
		
		return trafficMappingsList.get(index);
    }

    /**
     * A negative index inserts at the front and shifts the others down. Any other index replaces
     * the entry already there, so it must be below the list size or the list's set call throws
     * IndexOutOfBoundsException.
     */
    public void addServerIPsTrafficMappingWithRemoteIPs(int index, 
							ServerIPsTrafficMappingWithRemoteIPs serverIPsTrafficMappingWithRemoteIPs)
    {
		if (index < 0)
		{
		    trafficMappingsList.add(0, serverIPsTrafficMappingWithRemoteIPs);
		}
		else
		{
		    trafficMappingsList.set(index, serverIPsTrafficMappingWithRemoteIPs);
		}
    }

    //===========================================================================
    // Clonning and ToString Overrides Methods
    //===========================================================================
    @Override
    public Object clone() throws CloneNotSupportedException
    {
		// Built from a fresh instance so the clone gets its own lists. Strings are shared, while
		// each traffic mapping is cloned, so editing the clone's mappings leaves this object
		// unchanged.
		ServerIPsCustomStatisticsMapping clone = new ServerIPsCustomStatisticsMapping();

		//Fields from the current mapping
		for (int i = 0; i < this.serverIPsPatternsList.size(); i++)
		{			
		    clone.getServerIPsPatternsList().add(this.serverIPsPatternsList.get(i));
		}

		for (int i = 0; i < this.disabledAttributesList.size(); i++)
		{			
		    clone.getDisabledAttributesList().add(this.disabledAttributesList.get(i));
		}

		for (int i = 0; i < this.enabledAttributesList.size(); i++)
		{			
		    clone.getEnabledAttributesList().add(this.enabledAttributesList.get(i));
		}

		for (int i = 0; i < this.trafficMappingsList.size(); i++)
		{
		    clone.getTraficMappingsList().add((ServerIPsTrafficMappingWithRemoteIPs)this.trafficMappingsList.get(i).clone());
		}
		
		return clone;
    }

    @Override
    public String toString()
    {
	StringBuilder serverMappingString = new StringBuilder("Server Statistics Mapping having the server IPS patterns: [");
	
	serverMappingString.append(getServerIPsPatternsListString()).append("]");

	return serverMappingString.toString();
    }
}
