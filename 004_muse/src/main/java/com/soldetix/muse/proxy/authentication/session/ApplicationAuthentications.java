package com.soldetix.muse.proxy.authentication.session;

import java.util.LinkedHashMap;
import java.util.Map;

/** 
 *  Holds the application user authentications.  
 *  
 */
public class ApplicationAuthentications {
	
	/**
	 * A map of logged in {@link GroupAuthentication}s for an application.
	 * Each entry key is the the authentication group ID and the entry value is
	 * the {@link GroupAuthentication} object for the current authentication group.
	 */
	private Map<String, GroupAuthentication> groupAuthentications = null;

	/**
	 * A new instance of {@link ApplicationAuthentications}.
	 */
	public ApplicationAuthentications() {
		super();
		// A LinkedHashMap keeps groups in the order they were first added, so iteration follows
		// login order.
		this.groupAuthentications = new LinkedHashMap<String, GroupAuthentication>();
	}

	/**
	 * Gets the {@link GroupAuthentication} identified by the supplied ID.
	 * 
	 * @param authenticationGroupIndentifier the authentication group ID whose {@link GroupAuthentication} to be retrieved.
	 * 
	 * @return the {@link GroupAuthentication} for the current authentication group ID. <code>null</code> means there is no
	 * authentication for the given authentication group ID.
	 */
	public GroupAuthentication getGroupAuthentication(String authenticationGroupIndentifier) {
		return this.groupAuthentications.get(authenticationGroupIndentifier);
	}

	/**
	 * Gets the map of groups for which this instance keeps authentications.
	 * 
	 * @return A Map having the group IDs as keys and their respective {@link GroupAuthentication} as values
	 */
	public Map<String, GroupAuthentication> getGroupAuthentications() {
		// Returns the live map; callers that change it change this object's state.
		return this.groupAuthentications;
	}

	/**
	 * Removes the authentication for the given group.
	 * 
	 * @param groupID the group whose authentication is to be removed.
	 * @return the removed {@link GroupAuthentication} object or <code>null</code> if the given group has no such authentication. 
	 */
	public GroupAuthentication removeGroupAuthentication(String groupID) {
		return this.groupAuthentications.remove(groupID);
	}

	/**
	 * Adds authentication for new group.
	 * 
	 * @param groupAuthentication the authentication to add, keyed by its authentication group ID.
	 */
	public void addGroupAuthentication(GroupAuthentication groupAuthentication) {
		// The key is read once at insertion; changing the group ID on the object afterwards leaves
		// it under the old key. Adding a second authentication for the same group ID replaces the
		// first but keeps its original position.
		this.groupAuthentications.put(groupAuthentication.getAuthenticationGroupID(), groupAuthentication);
	}
}
