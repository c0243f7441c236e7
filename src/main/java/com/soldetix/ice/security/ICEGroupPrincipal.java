package com.soldetix.ice.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * Container for a group name
 * 
 * @see com.soldetix.ice.security.ICEUserPrincipal
 */
public class ICEGroupPrincipal implements Principal, Serializable {
	/**
	 * name of the user defined group
	 */
	private String userGroup;

	/**
	 * Create a new ICEGroupPrincipal
	 */
	public ICEGroupPrincipal() {
	}

	/**
	 * A null name leaves the group unset rather than overwriting it.
	 */
	public ICEGroupPrincipal(String name) {
		if (name != null)
			userGroup = name;
	}

	/**
	 * Get name of the group
	 * 
	 * @return the name
	 */
	public String getName() {
		return userGroup;
	}

	public String setUserGroup(String group) {
		userGroup = group;
		return userGroup;
	}

	public String getUserGroup() {
		return userGroup;
	}
}
