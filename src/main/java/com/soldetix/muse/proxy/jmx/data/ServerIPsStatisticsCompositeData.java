/*
 * Turns the per-server-IP traffic counters held by a ServerIPsStatistics into JMX open data, so
 * that a management client can show one row per IP. The constructor builds a CompositeType from
 * three parallel arrays of item names, descriptions and open types, then a TabularType over it
 * keyed on the IP item. toTabularData walks the IP keys of the statistics table while holding its
 * lock, and calls getCompositeData for each key, which reads twelve values in the same order as
 * the names array. Both methods rely on the two types set up in the constructor.
 */
package com.soldetix.muse.proxy.jmx.data;

import com.soldetix.muse.proxy.statistics.server.ServerIPStatistics;
import com.soldetix.muse.proxy.statistics.server.ServerIPsStatistics;

import java.util.Hashtable;
import java.util.Iterator;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

/**
 * Title:        ServerIPsStatisticsCompositeData
 * Description:  Class that implements the process of transforming the data contained in a set of {@link ServerIPStatistics} objects into composite / tabular data. 
 */

public class ServerIPsStatisticsCompositeData {

	/**
	 *  Names of the attributes contained by a ServerIPsStatistics Composite Data
	 */
	private String[] serverIPsStatisticsDataItemsNames = {
		"IP",
		"TotalClientBytesIn",
		"TotalClientBytesOut", 
		"TotalTargetBytesIn",
		"TotalTargetBytesOut",
		"TotalBytesIn",
		"TotalBytesOut",
		"TotalConnectionsNr",
		"ActiveConnectionsNr",
		"TotalRequestsNr",
		"ActiveRequestsNr",
		"ActiveRewrittenPagesNr"
	};

	/**
	 *  Descriptions of the items contained by a ServerIPsStatistics Composite Data
	 */
	private String[] serverIPsStatisticsDataItemsDescriptions = {
		"The IP address of a specified server.",
		"The total number of bytes associated with the IN traffic, for a specific server, regarding the Client traffic, until the current moment of time. When the attribute is disabled, the counting will stop and its value will remain to the value from the moment when it was disabled. When the attribute is enabled again, the new counted data will be added to the value from the moment when it was disabled.",
		"The total number of bytes associated with the OUT traffic, for a specific server, regarding the Client traffic, until the current moment of time. When the attribute is disabled, the counting will stop and its value will remain to the value from the moment when it was disabled. When the attribute is enabled again, the new counted data will be added to the value from the moment when it was disabled.",
		"The total number of bytes associated with the IN traffic, for a specific server, regarding the Target traffic, until the current moment of time. When the attribute is disabled, the counting will stop and its value will remain to the value from the moment when it was disabled. When the attribute is enabled again, the new counted data will be added to the value from the moment when it was disabled.",
		"The total number of bytes associated with the OUT traffic, for a specific server, regarding the Target traffic, until the current moment of time. When the attribute is disabled, the counting will stop and its value will remain to the value from the moment when it was disabled. When the attribute is enabled again, the new counted data will be added to the value from the moment when it was disabled.",
		"The total number of bytes associated with the IN traffic, for a specific server, until the current moment of time. When the attribute is disabled, the counting will stop and its value will remain to the value from the moment when it was disabled. When the attribute is enabled again, the new counted data will be added to the value from the moment when it was disabled.",
		"The total number of bytes associated with the OUT traffic, for a specific server, until the current moment of time. When the attribute is disabled, the counting will stop and its value will remain to the value from the moment when it was disabled. When the attribute is enabled again, the new counted data will be added to the value from the moment when it was disabled.",
		"The total number of handled connections, for a specific server, until the current moment of time. When the attribute is disabled, the counting will stop and its value will remain to the value from the moment when it was disabled. When the attribute is enabled again, the new counted data will be added to the value from the moment when it was disabled.",
		"The number of connections, for a specific server, at the current moment of time. If the attribute is disabled the reported value will be '0'.",
		"The total number of served requests, for a specific server, until the current moment of time. When the attribute is disabled, the counting will stop and its value will remain to the value from the moment when it was disabled. When the attribute is enabled again, the new counted data will be added to the value from the moment when it was disabled.",
		"The number of requests, for a specific server, at the current moment of time. If the attribute is disabled the reported value will be '0'.",
		"The number of pages being rewritten, for a specific server, at the current moment of time. If the attribute is disabled the reported value will be '0'."
	};

	/**
	 *  The Open Types for the all items contained by a ServerIPStatistics Composite Data
	 */
	private OpenType<?>[] serverIPsStatisticsDataOpenTypes = {
		SimpleType.STRING,
		SimpleType.LONG,
		SimpleType.LONG,
		SimpleType.LONG,
		SimpleType.LONG,
		SimpleType.LONG,
		SimpleType.LONG,
		SimpleType.LONG,
		SimpleType.LONG,
		SimpleType.LONG,
		SimpleType.LONG,
		SimpleType.LONG
	};

	/**
	 * Composite Type object specific for the ServerIPsStatistics Composite Data
	 */
	private CompositeType serverIPsStatisticsDataCompositeType = null;

	/**
	 * Tabular Type object specific for the ServerIPsStatistics Composite Data
	 */
	private TabularType serverIPsStatisticsDataTabularType = null;


	/**
	 * ServerIPsStatistics object that handles all the ServerIPStatistics objects belonging to a certain module
	 */
	private ServerIPsStatistics serverIPsStatistics = null;


	/**
	 * Constructor.
	 */
	public ServerIPsStatisticsCompositeData( ServerIPsStatistics serverIPsStatistics) {
		// The reference is kept rather than copied, and getCompositeData reads its counters on
		// every call, so each table reflects the counter values at call time, not at construction.
		this.serverIPsStatistics = serverIPsStatistics;
		try {
			// Entry i of the names, descriptions and types arrays describes the same item, so the
			// three arrays must keep the same length (twelve here) and the same order;
			// CompositeType rejects arrays of unequal length.
			serverIPsStatisticsDataCompositeType = new CompositeType(
						"CompositeType",
						"Server IPs Statistics Composite Data",
						serverIPsStatisticsDataItemsNames,
						serverIPsStatisticsDataItemsDescriptions,
						serverIPsStatisticsDataOpenTypes);

			// Indexing on "IP" alone makes each row's key its IP string. A second row with the
			// same IP would throw KeyAlreadyExistsException, but that cannot happen here because
			// the rows come from the distinct keys of a Hashtable.
			serverIPsStatisticsDataTabularType = new TabularType(
						"TabularType",
						"Server IPs Statistics Tabular Data",
						serverIPsStatisticsDataCompositeType,
						new String[]{ "IP"});
		} catch( Throwable t) {

		}
	}

	/**
	 * Transforms the data contained in a set of {@link ServerIPStatistics} objects into TabularData.
	 *
	 * @return 		the tabular data containing data about a set of ServerIPStatistics objects
	 */
	public TabularData toTabularData() {
		TabularDataSupport tabularDataSupport = null;
		try {
			// A new table is built on each call, so a returned table is a snapshot that later
			// calls do not change.
			tabularDataSupport = new TabularDataSupport( serverIPsStatisticsDataTabularType);

			Hashtable<String, ServerIPStatistics> perIPStatisticsTable = serverIPsStatistics.getPerIPStatisticsTable();
			// Hashtable methods synchronize on the table itself. Holding its monitor therefore
			// blocks other threads' put and remove calls through those methods while the fail-fast
			// key iterator runs, which avoids ConcurrentModificationException. The counters behind
			// each key can still change meanwhile.
			synchronized( perIPStatisticsTable) {
				Iterator<String> serverIPsIterator = perIPStatisticsTable.keySet().iterator();
				while( serverIPsIterator.hasNext()) {
					String serverIP = serverIPsIterator.next();
					// Each key yields exactly one row. For example, a table with two IP keys
					// produces two rows, each indexed by its own IP string.
					tabularDataSupport.put( getCompositeData( serverIP));
				}
			}
		} catch( Throwable t) {

		}

		// This is null only when the TabularDataSupport itself could not be built. If a later row
		// fails, the rows added before it are still returned.
		return tabularDataSupport;
	}

	/**
	 * Gets the CompositeData object specific for a new ServerIPStatistics object.
	 *
	 * @param serverIP 	the specified  server IP for which the new Composite Data object is generated
	 * @return          the composite data object containing data about the ServerIPStatistics object of a certain server  
	 */
	private CompositeData getCompositeData( String serverIP) {

		// CompositeDataSupport pairs these values with serverIPsStatisticsDataItemsNames by
		// position, so their order must match that array exactly. Counters read through get()
		// contribute their current value, while the three active counts are used as returned.
		Object[] compositeDataItemValues = {
			serverIP,
			serverIPsStatistics.getTotalClientBytesIn( serverIP).get(),
			serverIPsStatistics.getTotalClientBytesOut( serverIP).get(),
			serverIPsStatistics.getTotalTargetBytesIn( serverIP).get(),
			serverIPsStatistics.getTotalTargetBytesOut( serverIP).get(),
			serverIPsStatistics.getTotalBytesIn( serverIP).get(),
			serverIPsStatistics.getTotalBytesOut( serverIP).get(),
			serverIPsStatistics.getTotalConnectionsNr( serverIP).get(),
			serverIPsStatistics.getActiveConnectionsNr( serverIP),
			serverIPsStatistics.getTotalRequestsNr( serverIP).get(),
			serverIPsStatistics.getActiveRequestsNr( serverIP),
			serverIPsStatistics.getActiveRewrittenPagesNr( serverIP)
		};

		try {
			// CompositeDataSupport checks each value against the open type declared for its item.
			// A value of the wrong class, such as an Integer in a LONG slot, makes it throw
			// OpenDataException.
			return new CompositeDataSupport( serverIPsStatisticsDataCompositeType, serverIPsStatisticsDataItemsNames, compositeDataItemValues);
		} catch( OpenDataException e) {
			// The checked OpenDataException is rethrown as an unchecked Error, so the method needs
			// no throws clause. When called from toTabularData, the Error is caught there by the
			// Throwable handler.
			throw new Error( e.getMessage());
		}
	}
}
