package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.muse.proxy.authentication.AuthenticationResult;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * This class is responsible with managing the
 * <i>authentication information</i> for <i>authenticated</i> Web Modules
 * belonging to a Web Context.</br></br>
 * 
 * It holds the latest authentication result, the last time it was accessed,
 * the session properties, the way it was created and the relations to other
 * Web Modules with respect to the authentication procedure, meaning that for
 * every Web Module there are two sets identifying:<br>
 * 
 * 1.) the Web Modules by which the present authentication was enabled<br>
 * 2.) the Web Modules whose authentication the present one has enabled<br>
 * 
 * @see WebContextAuthentications
 * 
 */
public class WebContextAuthentication implements Serializable {

	/**
	 * Keep this value unchanged so previously serialized instances can still be read back.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Enumeration for the way the {@link WebContextAuthentication} gets
	 * created.
	 * 
	 */
	public enum AuthenticationCreationType {

		/** The Web Module was authenticated by itself */
		DIRECT,
		
		/**
		 * The Web Module was not authenticated by itself, but it was a
		 * beneficiary of an authentication from another Web Module.
		 */
		RELATION;
	}
	
	/**
	 * Enumeration for the type of validation  that takes place for the {@link WebContextAuthentication} object.
	 *
	 */
	public enum AuthenticationValidationType {

		/** Direct validation */
		DIRECT("DIRECT"),
		
		/** Relation-type validation */
		RELATION("RELATION"),
		
		/** Cache-type validation */
		CACHE("CACHE");
		
		/** The authentication validation type label */
		private String label = null;
		
		/**
		 * Constructor of the {@link AuthenticationValidationType} object.
		 * 
		 * @param label the authentication validation type label
		 */
		AuthenticationValidationType(String label) {

			// Each label equals its constant's name. The label is the text passed to statistics
			// logging.
			this.label = label;
		}

		/**
		 * Getter for the authentication validation type label.
		 * 
		 * @return the authentication validation type label
		 */
		public String getLabel() {

			return label;
		}
	}

	
	/**
	 * Enumeration for the reason why the {@link WebContextAuthentication} object was
	 * removed. 
	 * 
	 */
	public enum AuthenticationRemovalReason {

		/** Due to expiration time reached */
		EXPIRY("EXPIRY"),
		
		/** On demand */
		ON_DEMAND("ON_DEMAND"),
		
		/** Due to a relation that was not verified */
		RELATION("RELATION");
		
		/** The authentication removal reason label */
		private String label = null;
		
		/**
		 * Constructor of the {@link AuthenticationRemovalReason} object.
		 * 
		 * @param label the authentication removal reason label
		 */
		AuthenticationRemovalReason(String label) {

			// Each label equals its constant's name. It is logged as the removal reason when an
			// authentication is dropped.
			this.label = label;
		}

		/**
		 * Getter for the authentication removal reason label.
		 * 
		 * @return the authentication removal reason label
		 */
		public String getLabel() {

			return label;
		}
	}

	/** The latest completed authentication information. */
	private AuthenticationResult authenticationResult = new AuthenticationResult();

	/**
	 * The last time the {@link WebContextAuthentication} was accessed. Authentications
	 * whose last access is older than the authentication timeout are considered expired.</br></br>
	 * 
	 * For a {@link WebContextAuthentication} having getAuthenticationCreationType equal with
	 * {@link AuthenticationCreationType#RELATION} not ONLY the expiration time matters but also the
	 * {@link WebContextAuthentication}s corresponding to the "authenticatedBy" Web Modules 
	 * that the present {@link WebContextAuthentication} is in a relation with.
	 */
	private long lastAccessedTime = 0;

	/** The {@link WebContextSesssionProperties} associated with the present {@link WebContextAuthentication}. */
	private WebContextSesssionProperties webContextSessionProperties = null;

	/** The {@link AuthenticationCreationType} associated with the present {@link WebContextAuthentication}. */
	private AuthenticationCreationType authenticationCreationType = AuthenticationCreationType.DIRECT;

	/** The {@link AuthenticationRelations} associated with the present {@link WebContextAuthentication}. */
	private AuthenticationRelations authenticationRelations = new AuthenticationRelations();

	/** The identifier of the {@link WebContext} the {@link WebContextAuthentication} belongs to. */
	private String webContextIdentifier = null;

	/**
	 * Inner class for representing the inter-relations between Web Modules in the
	 * case of relation between {@link WebContextAuthentication}s.
	 */
	public class AuthenticationRelations implements Serializable {

		/**
		 * This is a non-static inner class, so serializing it also serializes the enclosing
		 * WebContextAuthentication.
		 */
		private static final long serialVersionUID = 1L;

		/** Represents the {@link WebModule}s by which the present {@link WebContextAuthentication} has been authenticated. */
		private Set<String> authenticatedBy = null;

		/** Represents the {@link WebModule}s that have been authenticated by the present {@link WebContextAuthentication}. */
		private Set<String> hasAuthenticated = null;

		/**
		 * Constructor of the {@link AuthenticationRelations} object.
		 */
		public AuthenticationRelations() {

			// LinkedHashSet keeps insertion order and ignores duplicates. The joined string
			// therefore lists modules in the order they were first added.
			this.authenticatedBy = new LinkedHashSet<String>();
			this.hasAuthenticated = new LinkedHashSet<String>();
		}

		/**
		 * Getter for the set of {@link WebModule}s by which the present {@link WebContextAuthentication}
		 *  has been authenticated.
		 *
		 * @return the set of {@link WebModule}s by which the present {@link WebContextAuthentication}
		 * has been authenticated
		 */
		@SuppressWarnings("unchecked")
		public Set<String> getAuthenticatedByWebModules() {

			// Returns the live set, not a copy. Callers record relations by modifying it directly.
			return authenticatedBy;
		}
		
		/**
		 * Getter for the String representation of the set of {@link WebModule}s by which the present
		 * {@link WebContextAuthentication} has been authenticated.
		 * 
		 * @return the String representation of the set of {@link WebModule}s by which the present
		 * {@link WebContextAuthentication} has been authenticated
		 */
		@SuppressWarnings("unchecked")
		public String getAuthenticatedByWebModulesString() {
			
			StringBuilder authenticatedByString = new StringBuilder();
			
			// The separator is added before every item except the first. For example, {"a", "b",
			// "c"} gives "a; b; c", and an empty set gives "".
			boolean prependSeparator = false;
			for (String webModuleIdentifier : authenticatedBy) {
				
				if (!prependSeparator) {
					prependSeparator = true;
				} else {
					authenticatedByString.append("; ");
				}
				
				authenticatedByString.append(webModuleIdentifier);
			}
			
			return authenticatedByString.toString();
		}

		/**
		 * Getter for the set of {@link WebModule}s that have been authenticated by the present 
		 * {@link WebContextAuthentication}.
		 *
		 * @return the set of {@link WebModule}s that have been authenticated by the present 
		 * {@link WebContextAuthentication}
		 */
		@SuppressWarnings("unchecked")
		public Set<String> getHasAuthenticatedWebModules() {

			return hasAuthenticated;
		}
	}

	/**
	 * Constructor of the {@link WebContextAuthentication} object.
	 * 
	 * @param webContextIdentifier the unique identifier for the {@link WebContext} the {@link WebContextAuthentication}
	 * belongs to
	 */
	public WebContextAuthentication(String webContextIdentifier) {

		this.webContextIdentifier = webContextIdentifier;
		this.webContextSessionProperties = new WebContextSesssionProperties();
		// A new authentication counts as just accessed, so it cannot be expired when it is
		// created.
		updateLastAccessedTime();
	}

	/**
	 * Getter for the latest completed authentication information.
	 * 
	 * @return the latest completed authentication information
	 */
	public AuthenticationResult getAuthenticationResult() {
			
		return authenticationResult;
	}

	/**
	 * Setter for the latest completed authentication information.
	 * 
	 * @param authenticationResult the latest completed authentication information
	 */
	public void setAuthenticationResult(AuthenticationResult authenticationResult) {
		
		this.authenticationResult = authenticationResult;
	}

	/**
	 * Getter for the unique identifier for the the {@link WebContext} the {@link WebContextAuthentication}
	 * belongs to.
	 * 
	 * @return the unique identifier for the the {@link WebContext} the {@link WebContextAuthentication}
	 * belongs to
	 */
	public String getWebContextIdentifier() {
		
		return webContextIdentifier;
	}

	/**
	 * Getter for the last time (long format) the present {@link WebContextAuthentication} has been
	 * accessed. 
	 * 
	 * <br><i>(For additional info view the introductory comments regarding the "lastAccessedTime" field.)</i>
	 * 
	 * @return the last time (long format) the present {@link WebContextAuthentication} has been accessed
	 */
	public long getLastAccessedTime() {

		return lastAccessedTime;
	}

	/**
	 * Updates the last time the {@link WebContextAuthentication} was used.
	 * 
	 * <br><i>(For additional info view the introductory comments regarding the "lastAccessedTime" field.)</i>
	 */
	public void updateLastAccessedTime() {

		// Wall-clock milliseconds. The expiry check compares the difference with the timeout in
		// the same unit, so a clock change shifts expiry.
		lastAccessedTime = System.currentTimeMillis();
	}

	/**
	 * Getter for the {@link WebContextSesssionProperties} associated with the present {@link WebContextAuthentication}.
	 * 
	 * @return the {@link WebContextSesssionProperties} associated with the present {@link WebContextAuthentication}
	 */
	public WebContextSesssionProperties getWebContextSessionProperties() {

		return webContextSessionProperties;
	}

	/**
	 * Getter for the way the present {@link WebContextAuthentication}
	 * has been created. 
	 * 
	 * @return the way the present {@link WebContextAuthentication} has been created
	 */
	public AuthenticationCreationType getAuthenticationCreationType() {

		return authenticationCreationType;
	}

	/**
	 * Setter for the way the present {@link WebContextAuthentication}
	 * has been created. 
	 * 
	 * @param authenticationCreationType the way the present {@link WebContextAuthentication} has been created
	 */
	public void setAuthenticationCreationType(AuthenticationCreationType authenticationCreationType) {

		this.authenticationCreationType = authenticationCreationType;
	}

	/**
	 * Getter for the {@link AuthenticationRelations} associated with the present {@link WebContextAuthentication}.
	 * 
	 * @return the {@link AuthenticationRelations} associated with the present {@link WebContextAuthentication}
	 */
	public AuthenticationRelations getAuthenticationRelations() {

		return authenticationRelations;
	}
}
