/*
 * Extends the per-IP server statistics with an ordered list of custom mappings that decide what
 * each server IP records. A configuration object fills the list from a file through load, and
 * checkValidity rejects malformed mappings. The insert, remove, replace and move methods edit the
 * list while holding its own monitor. Each server IP uses the first mapping in list order that
 * matches it, chosen when its statistics object is created. After each edit, notifyChanges
 * re-resolves that choice for all IPs already in the per-IP table, so reordering takes effect at
 * once.
 */
package com.soldetix.muse.proxy.statistics.server;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.util.BytesType;
import com.soldetix.muse.proxy.util.ConnectionType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class ServerIPsCustomStatistics extends ServerIPsStatistics {

	// list containing the custom server ips statistics mappings
	private List<ServerIPsCustomStatisticsMapping> serverIPsCustomStatisticsMappingsList = new Vector<ServerIPsCustomStatisticsMapping>();

	// the configuration object used to load custom statistics
	private ServerIPsCustomStatisticsConfiguration serverIPsCustomStatisticsConfiguration = null;


	/**
	 * Creates a fresh configuration bound to this object and the given file, then loads it. The
	 * configuration is kept for getServerIPsCustomStatisticsConfiguration, and any exception from
	 * loading propagates.
	 */
	public void load(String configurationFile) throws Exception {
		serverIPsCustomStatisticsConfiguration = new ServerIPsCustomStatisticsConfiguration(this, configurationFile);
		serverIPsCustomStatisticsConfiguration.load();
	}


	public List<ServerIPsCustomStatisticsMapping> getServerIPsCustomStatisticsMappingsList() {
		return serverIPsCustomStatisticsMappingsList;
	}


	/**
	 * Linear scan in list order that skips null entries. A null IP or no match gives null, which
	 * makes the statistics object count everything.
	 */
	public ServerIPsCustomStatisticsMapping getServerIPsCustomStatisticsMapping(String serverIP) {
		if (serverIP == null)
			return null;

		// returns the first mapping matching the server IP
		ServerIPsCustomStatisticsMapping currentServerIPsCustomStatisticsMapping = null;
		int size = serverIPsCustomStatisticsMappingsList.size();
		for (int i = 0; i < size; i++) {
			currentServerIPsCustomStatisticsMapping = serverIPsCustomStatisticsMappingsList.get(i);
			if (currentServerIPsCustomStatisticsMapping != null) {
				if (currentServerIPsCustomStatisticsMapping.matchServerIP(serverIP))
					return currentServerIPsCustomStatisticsMapping;
			}
		}
		return null;
	}


	/**
	 * A null IP throws. Without createIfMissing this is a plain table lookup that may return null.
	 * With it, a missing entry is first created with the first matching mapping, and the stored
	 * entry is returned.
	 */
	@Override
	public ServerIPStatistics getServerIPStatistics(String serverIP, boolean createIfMissing) {
		if (serverIP == null)
			throw new NullPointerException("A null IP does not have associated any statistics object!");
		if (!createIfMissing)
			return getPerIPStatisticsTable().get(serverIP);

		if (getPerIPStatisticsTable().get(serverIP) == null) {
			ServerIPsCustomStatisticsMapping serverIPsCustomStatisticsMapping = getServerIPsCustomStatisticsMapping(serverIP);
			ServerIPStatistics serverIPStatistics = new ServerIPStatistics(serverIP, serverIPsCustomStatisticsMapping);
			getPerIPStatisticsTable().put(serverIP, serverIPStatistics);
		}

		return getPerIPStatisticsTable().get(serverIP);
	}


	/**
	 * Validates each non-null mapping in order. The first invalid one throws and stops the check,
	 * and an empty list passes.
	 */
	protected void checkValidity() throws Exception {
		// will check the validity of the Mappings list
		List<ServerIPsCustomStatisticsMapping> serverIPsCustomStatisticsMappingList = getServerIPsCustomStatisticsMappingsList();
		if (serverIPsCustomStatisticsMappingList.size() == 0)
			return;

		// we're checking each Server IPs Statistics Mapping in part
		ServerIPsCustomStatisticsMapping currentServerIPsCustomStatisticsMapping = null;
		for (int i = 0; i < serverIPsCustomStatisticsMappingList.size(); i++) {
			currentServerIPsCustomStatisticsMapping = serverIPsCustomStatisticsMappingList.get(i);
			if (currentServerIPsCustomStatisticsMapping != null) {
				checkValidity(currentServerIPsCustomStatisticsMapping);
			}
		}
	}


	/**
	 * Checks run in this order and the first failure throws: server IP patterns present, then the
	 * enabled/disabled exclusivity, then duplicates in each list, and finally each non-null
	 * traffic mapping.
	 */
	public void checkValidity(ServerIPsCustomStatisticsMapping serverIPsCustomStatisticsMapping) throws Exception {
		// will check the validity of the selected Server IPs Statistics Mapping

		// a Mapping should consist in at least one Server IP or one Server IP
		// pattern
		if (serverIPsCustomStatisticsMapping.getServerIPsPatternsList().size() == 0) {
			throw new Exception("The Mapping must contain at least one Server IP(s) Pattern.");
		}

		// at a certain moment of time, the mapping should contain only one type
		// of statistics attributes: enabled or disabled
		List<String> enabledAttributesList = serverIPsCustomStatisticsMapping.getEnabledAttributesList();
		List<String> disabledAttributesList = serverIPsCustomStatisticsMapping.getDisabledAttributesList();
		if (enabledAttributesList.size() > 0 && disabledAttributesList.size() > 0) {
			throw new Exception("There cannot be present disabled attributes along with the enabled attributes. Only one set of attributes must be present at a moment of time.");
		}

		if (checkStringAttributesListDuplicates(enabledAttributesList)) {
			throw new Exception("The Enabled Attributes cannot contain the same attribute twice.");
		}

		if (checkStringAttributesListDuplicates(disabledAttributesList)) {
			throw new Exception("The Disabled Attributes cannot contain the same attribute twice.");
		}

		List<ServerIPsTrafficMappingWithRemoteIPs> serverIPsTrafficMappingWithRemoteIPsList = serverIPsCustomStatisticsMapping.getTraficMappingsList();
		if (serverIPsTrafficMappingWithRemoteIPsList.size() > 0) {
			// we're checking each Server IPs Traffic Mapping with Remote IPs in
			// part
			ServerIPsTrafficMappingWithRemoteIPs currentServerIPsTrafficMappingWithRemoteIPs = null;
			for (int j = 0; j < serverIPsTrafficMappingWithRemoteIPsList.size(); j++) {
				currentServerIPsTrafficMappingWithRemoteIPs = serverIPsTrafficMappingWithRemoteIPsList.get(j);
				if (currentServerIPsTrafficMappingWithRemoteIPs != null) {
					checkValidity(currentServerIPsTrafficMappingWithRemoteIPs);
				}
			}
		}
	}


	/**
	 * Same shape of check for one traffic entry, plus a required connection type, which is what
	 * trafficShouldBeCounted matches entries on.
	 */
	public void checkValidity(ServerIPsTrafficMappingWithRemoteIPs serverIPsTrafficMappingWithRemoteIPs) throws Exception {
		// will check the validity of the Server IPs Traffic Mapping with Remote IPs
		// a Traffic Mapping should consist in at least one Remote IP or one
		// Remote IP pattern
		if (serverIPsTrafficMappingWithRemoteIPs.getRemoteIPsPatternsList().size() == 0) {
			throw new Exception("The Traffic Mapping must contain at least one Remote IP(s) Pattern.");
		}

		// a Traffic Mapping should contain also the Connection Type
		ConnectionType connectionType = serverIPsTrafficMappingWithRemoteIPs.getConnectionType();
		if (connectionType == null) {
			throw new Exception("The Traffic Mapping must contain the Connection Type.");
		}

		// at a certain moment of time, the traffic mapping should contain only
		// one type of traffic statistics attributes: enabled or disabled
		List<BytesType> enabledTrafficAttributesList = serverIPsTrafficMappingWithRemoteIPs.getEnabledAttributesList();
		List<BytesType> disabledTrafficAttributesList = serverIPsTrafficMappingWithRemoteIPs.getDisabledAttributesList();
		if (enabledTrafficAttributesList.size() > 0 && disabledTrafficAttributesList.size() > 0) {
			throw new Exception("There cannot be present disabled attributes along with the enabled attributes. Only one set of traffic attributes must be present at a moment of time.");
		}

		if (checkBytesTypeAttributesListDuplicates(enabledTrafficAttributesList)) {
			throw new Exception("The Enabled Traffic Attributes cannot contain the same attribute twice.");
		}

		if (checkBytesTypeAttributesListDuplicates(disabledTrafficAttributesList)) {
			throw new Exception("The Disabled Traffic Attributes cannot contain the same attribute twice.");
		}
	}


	/**
	 * Returns true at the first value already seen; for [a, b, a] it stops at the third element. A
	 * null list counts as having no duplicates.
	 */
	private boolean checkStringAttributesListDuplicates(List<String> attributesList) {
		if (attributesList == null)
			return false;
		Set<String> foundAttributes = new HashSet<String>();
		for (int i = 0; i < attributesList.size(); i++) {
			if (foundAttributes.contains(attributesList.get(i)))
				return true;
			foundAttributes.add(attributesList.get(i));
		}

		return false;
	}


	/**
	 * Same scan as the String variant, over BytesType values.
	 */
	private boolean checkBytesTypeAttributesListDuplicates(List<BytesType> attributesList) {
		if (attributesList == null)
			return false;
		Set<BytesType> foundAttributes = new HashSet<BytesType>();
		for (int i = 0; i < attributesList.size(); i++) {
			if (foundAttributes.contains(attributesList.get(i)))
				return true;
			foundAttributes.add(attributesList.get(i));
		}

		return false;
	}


	/**
	 * An out-of-range index gives null instead of throwing.
	 */
	public ServerIPsCustomStatisticsMapping getServerIPsCustomStatisticsMapping(int index) {

		if (index >= 0 && index < serverIPsCustomStatisticsMappingsList.size())
			return serverIPsCustomStatisticsMappingsList.get(index);
		else
			return null;
	}


	/**
	 * A negative index or a null mapping is ignored without notice. An index at or past the end
	 * appends, so with three mappings index 7 lands at position 3. Otherwise the mapping goes in
	 * at the index and later ones move back one place, which can change which mapping an IP
	 * matches first.
	 */
	public void insertServerIPsCustomStatisticsMapping(int index, ServerIPsCustomStatisticsMapping serverIPsCustomStatisticsMapping) {
		if (index < 0 || serverIPsCustomStatisticsMapping == null)
			return;
		if (index >= serverIPsCustomStatisticsMappingsList.size()) {
			// adding at the end of the list
			int position = -1;
			// The size is read inside the lock, so the logged position is the one this add
			// produced.
			synchronized (serverIPsCustomStatisticsMappingsList) {
				serverIPsCustomStatisticsMappingsList.add(serverIPsCustomStatisticsMapping);
				position = serverIPsCustomStatisticsMappingsList.size() - 1;
			}
			notifyChanges();
			MuseProxy.log(ICELog.NOTICE, this, serverIPsCustomStatisticsMapping.toString() + " added on position " + position + ".");
		} else {
			// adding in the list on the specified index
			synchronized (serverIPsCustomStatisticsMappingsList) {
				serverIPsCustomStatisticsMappingsList.add(index, serverIPsCustomStatisticsMapping);
			}
			notifyChanges();
			MuseProxy.log(ICELog.NOTICE, this, serverIPsCustomStatisticsMapping.toString() + " inserted on position " + index + ".");
		}
	}


	/**
	 * Bounds are checked before the lock is taken. An invalid index throws, and a call that
	 * returns always returns true.
	 */
	public boolean removeServerIPsCustomStatisticsMapping(int index) throws Exception {
		if (index < 0 || index >= serverIPsCustomStatisticsMappingsList.size()) {
			throw new Exception("Invalid index '" + index + "' for Mapping removal.");
		}

		ServerIPsCustomStatisticsMapping removedServerIPsCustomStatisticsMapping = null;
		synchronized (serverIPsCustomStatisticsMappingsList) {
			removedServerIPsCustomStatisticsMapping = serverIPsCustomStatisticsMappingsList.get(index);
			serverIPsCustomStatisticsMappingsList.remove(index);
		}
		notifyChanges();

		if (removedServerIPsCustomStatisticsMapping != null)
			MuseProxy.log(ICELog.NOTICE, this, removedServerIPsCustomStatisticsMapping.toString() + " removed from position " + index + ".");
		else
			MuseProxy.log(ICELog.NOTICE, this, "Server Statistics Mapping removed from position " + index + ".");
		return true;
	}


	/**
	 * Puts the new mapping in place of the one at currentIndex, then moves it to newIndex if the
	 * two differ. Both indices must already exist, since newIndex + 1 > size is the same as
	 * newIndex >= size.
	 */
	public void replaceServerIPsCustomStatisticsMapping(ServerIPsCustomStatisticsMapping serverIPsCustomStatisticsMapping, int currentIndex, int newIndex) throws Exception {
		if (currentIndex < 0 || currentIndex >= serverIPsCustomStatisticsMappingsList.size()) {
			throw new Exception("Invalid index '" + currentIndex + "' for Mapping moving.");
		}

		if (newIndex < 0 || newIndex + 1 > serverIPsCustomStatisticsMappingsList.size()) {
			throw new Exception("Invalid index '" + newIndex + "' for Mapping moving.");
		}

		ServerIPsCustomStatisticsMapping replacedServerIPsCustomStatisticsMapping = null;
		synchronized (serverIPsCustomStatisticsMappingsList) {
			replacedServerIPsCustomStatisticsMapping = serverIPsCustomStatisticsMappingsList.get(currentIndex);
			serverIPsCustomStatisticsMappingsList.set(currentIndex, serverIPsCustomStatisticsMapping);
		}

		// When a move follows, the move does the logging and notifying, so the replacement itself
		// is not logged.
		if (currentIndex != newIndex)
			moveServerIPsCustomStatisticsMapping(currentIndex, newIndex);
		else {
			notifyChanges();

			if (replacedServerIPsCustomStatisticsMapping != null)
				MuseProxy.log(ICELog.NOTICE, this, replacedServerIPsCustomStatisticsMapping.toString() + " from position " + currentIndex + " replaced with " + serverIPsCustomStatisticsMapping.toString() + ".");
			else
				MuseProxy.log(ICELog.NOTICE, this, "Server Statistics Mapping from position " + currentIndex + " replaced with " + serverIPsCustomStatisticsMapping.toString() + ".");
		}
	}


	/**
	 * Moves one element by rotating the span between the two positions in the backing list. With
	 * [A, B, C, D], moving 1 to 3 rotates [B, C, D] left to give [A, C, D, B]. Moving 3 to 1
	 * rotates it right to give [A, D, B, C]. Equal indices rotate a one-element span and change
	 * nothing.
	 */
	public void moveServerIPsCustomStatisticsMapping(int currentIndex, int newIndex) throws Exception {

		if (currentIndex < 0 || currentIndex >= serverIPsCustomStatisticsMappingsList.size())
			throw new Exception("Invalid index '" + currentIndex + "' for Server Statistics Mapping moving.");
		if (newIndex < 0 || newIndex + 1 > serverIPsCustomStatisticsMappingsList.size())
			throw new Exception("Invalid index '" + newIndex + "' for Server Statistics Mapping moving.");
		ServerIPsCustomStatisticsMapping movedServerIPsCustomStatisticsMapping = null;
		synchronized (serverIPsCustomStatisticsMappingsList) {
			movedServerIPsCustomStatisticsMapping = serverIPsCustomStatisticsMappingsList.get(currentIndex);
			if (currentIndex < newIndex)
				Collections.rotate(serverIPsCustomStatisticsMappingsList.subList(currentIndex, newIndex + 1), -1);
			else
				Collections.rotate(serverIPsCustomStatisticsMappingsList.subList(newIndex, currentIndex + 1), 1);
		}
		if (movedServerIPsCustomStatisticsMapping != null)
			MuseProxy.log(ICELog.NOTICE, this, movedServerIPsCustomStatisticsMapping.toString() + " moved from position " + currentIndex + " to position " + newIndex + ".");
		else
			MuseProxy.log(ICELog.NOTICE, this, "Server Statistics Mapping moved from position " + currentIndex + " to position " + newIndex + ". ");
		notifyChanges();
	}


	public void notifyChanges() {
		refreshServerIPsCustomStatisticsMappingForServerIPs();
	}


	/**
	 * Re-resolves the first matching mapping for every IP already in the per-IP table, holding the
	 * table's monitor so no entry is added or removed mid-loop. IPs added later get their mapping
	 * when getServerIPStatistics creates them.
	 */
	private void refreshServerIPsCustomStatisticsMappingForServerIPs() {
		Hashtable<String, ServerIPStatistics> serverIPsStatisticsTable = getPerIPStatisticsTable();
		if (serverIPsStatisticsTable == null)
			return;
		synchronized (serverIPsStatisticsTable) {
			for (String serverIP : serverIPsStatisticsTable.keySet()) {
				ServerIPStatistics serverIPStatistics = serverIPsStatisticsTable.get(serverIP);
				serverIPStatistics.setServerIPsCustomStatisticsMapping(getServerIPsCustomStatisticsMapping(serverIP));
			}
		}
	}


	/**
	 * Null until load has been called.
	 */
	public ServerIPsCustomStatisticsConfiguration getServerIPsCustomStatisticsConfiguration() {
		return serverIPsCustomStatisticsConfiguration;
	}


}
