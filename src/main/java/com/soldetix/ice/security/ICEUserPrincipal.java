package com.soldetix.ice.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * Container for a user name
 * <p>
 * 
 * @see com.soldetix.ice.security.ICEGroupPrincipal
 */
public class ICEUserPrincipal implements Principal, Serializable {
	/**
	 * name of the user
	 */
	private String userName;

	/**
	 * Create a new ICEUserPrincipal
	 */
	public ICEUserPrincipal() {
	}

	/**
	 * A null name leaves the user name unset rather than overwriting it.
	 */
	public ICEUserPrincipal(String name) {
		if (name != null)
			userName = name;
	}

	/**
	 * Get name of the user
	 * 
	 * @return the name
	 */
	public String getName() {
		return userName;
	}

	public String setUserName(String name) {
		userName = name;
		return userName;
	}

	public String getUserName() {
		return userName;
	}
}
