package com.soldetix.muse.proxy.authentication.session;

/** 
 * Holds the user authentication for an authentication group.
 *  
 */
public class GroupAuthentication {
	
	/**
	 * Indicates if this group authentication is allowed to get user credentials used for NIO
	 * from the default group sources.
	 */
	private boolean defaultAuthenticationGroup = false;
	
	/**
	 * The ID of the authentication group for this GroupAuthentication.
	 */
	private String authenticationGroupID = null;
	
	/**
	 * The ID of the sources group for the authentication group for this GroupAuthentication.
	 */
	private String sourcesGroupID = null;
	
	/**
	 * The user attributes obtained after user authentication.
	 */
	private AuthenticationSubject authenticationSubject = null;

	
	/**
	 * A new instance of the {@link GroupAuthentication}.
	 * 
	 * @param defaultAuthenticationGroup
	 * @param authenticationGroupID
	 * @param sourcesGroupID
	 * @param authenticationSubject
	 */
	public GroupAuthentication(		boolean defaultAuthenticationGroup,
									String  authenticationGroupID,
									String  sourcesGroupID,
									AuthenticationSubject authenticationSubject)
	{
		// All four values are stored as given; nothing here checks for null IDs or a null subject.
		super();
		this.defaultAuthenticationGroup = defaultAuthenticationGroup;
		this.authenticationGroupID = authenticationGroupID;
		this.sourcesGroupID = sourcesGroupID;
		this.authenticationSubject = authenticationSubject;
	}

	/**
	 * Gets the ID of the authentication group for this {@link GroupAuthentication}.
	 * 
	 * @return The authentication group ID.
	 */
	public String getAuthenticationGroupID() {
		return authenticationGroupID;
	}
	
	/**
	 * Sets the ID of the authentication group for this {@link GroupAuthentication}.
	 * 
	 * @param authenticationGroupID the authentication group ID.
	 */
	public void setAuthenticationGroupID(String authenticationGroupID) {
		// Changing the ID here does not rekey an ApplicationAuthentications map already holding
		// this object, so lookups by the new ID will miss it.
		this.authenticationGroupID = authenticationGroupID;
	}

	/**
	 * Gets the sources group ID related with this {@link GroupAuthentication}.
	 * 
	 * @return the sources group ID.
	 */
	public String getSourcesGroupID() {
		return sourcesGroupID;
	}
	
	/**
	 * Sets the sources group ID related with this {@link GroupAuthentication}.
	 * 
	 * @param sourcesGroupID the sources group ID.
	 */
	public void setSourcesGroupID(String sourcesGroupID) {
		this.sourcesGroupID = sourcesGroupID;
	}
	
	/**
	 * Gets the {@link AuthenticationSubject} object related with this {@link GroupAuthentication}.
	 * @return the {@link AuthenticationSubject} object.
	 */
	public AuthenticationSubject getAuthenticationSubject() {
		return authenticationSubject;
	}
	
	/**
	 * Sets the {@link AuthenticationSubject} object related with this {@link GroupAuthentication}.
	 * @param authenticationSubject the {@link AuthenticationSubject} object.
	 */
	public void setAuthenticationSubject(AuthenticationSubject authenticationSubject) {
		this.authenticationSubject = authenticationSubject;
	}

	/**
	 * Gets the 'defaultAuthenticationGroup' property of this {@link GroupAuthentication}.
	 * 
	 * @return <code>true</code> if this {@link GroupAuthentication} is allowed to get user credentials used for
	 * NIO from the default group sources or <code>false</code> otherwise.
	 */
	public boolean isDefaultAuthenticationGroup() {
		// Only this flag decides whether credentials from the default group sources may be used
		// for NIO; it defaults to false unless set in the constructor.
		return defaultAuthenticationGroup;
	}

	/**
	 * Sets the 'defaultAuthenticationGroup' property of this {@link GroupAuthentication}.
	 * 
	 * @param defaultAuthenticationGroup the 'defaultAuthenticationGroup' property of this {@link GroupAuthentication} to be set.
	 */
	public void setDefaultAuthenticationGroup(boolean defaultAuthenticationGroup) {
		this.defaultAuthenticationGroup = defaultAuthenticationGroup;
	}

}
