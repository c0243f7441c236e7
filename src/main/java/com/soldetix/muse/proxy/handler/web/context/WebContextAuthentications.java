package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.web.context.WebContextAuthentication.AuthenticationCreationType;
import com.soldetix.muse.proxy.handler.web.context.WebContextAuthentication.AuthenticationRemovalReason;
import com.soldetix.muse.proxy.session.ClientSession;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * This class functions as a container for objects
 * of type {@link WebContextAuthentication}, each having as a key 
 * the identifier of the Web Module it is associated with.</br></br>
 * 
 * It belongs to a parent {@link WebContextMetadata} object.
 * 
 * @see WebContextAuthentication
 * 
 */
public class WebContextAuthentications implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The parent Web Context metadata */
	private WebContextMetadata parentWebContextMetadata = null;

	/** Stores the {@link WebContextAuthentication} objects that represent {@link WebModule} authentications */
	private Hashtable<String, WebContextAuthentication> webModulesAuthentications = null;
	
	/**
	 * Constructor of the {@link WebContextAuthentications} object.
	 * 
	 * @param parentWebContextMetadata the parent {@link WebContextMetadata} object
	 */
	public WebContextAuthentications(WebContextMetadata parentWebContextMetadata) {

		this.parentWebContextMetadata = parentWebContextMetadata;
		this.webModulesAuthentications = new Hashtable<String, WebContextAuthentication>();
	}

	/**
	 * Getter for the {@link WebContextAuthentication} object that represents the authentication for a certain {@link WebModule}.
	 * 
	 * @param webModule the relevant {@link WebModule}
	 * 
	 * @return the {@link WebContextAuthentication} object that represents the authentication for the {@link WebModule} 
	 */
	public WebContextAuthentication getAuthenticationForWebModule(WebModule webModule) {

		String webModuleIdentifier = null;
		if ((webModule != null) && ((webModuleIdentifier = webModule.getIdentifier()) != null)) {
			
			return getAuthenticationForWebModule(webModuleIdentifier);
		}
		
		return null;
	}

	/**
	 * Getter for the {@link WebContextAuthentication} object that represents the authentication for 
	 * a certain {@link WebModule}.
	 * 
	 * @param webModuleIdentifier the identifier for the relevant {@link WebModule}
	 * 
	 * @return the {@link WebContextAuthentication} object that represents the authentication for the {@link WebModule}
	 */
	public WebContextAuthentication getAuthenticationForWebModule(String webModuleIdentifier) {

		WebContextAuthentication webContextAuthentication = null;

		synchronized (webModulesAuthentications) {
			
			webContextAuthentication = webModulesAuthentications.get(webModuleIdentifier);
		}
		
		if (webContextAuthentication == null) {
			return null;
		}
		
		// validate the authentication
		boolean hasExpired = webContextAuthenticationHasExpired(webContextAuthentication);
		
		if (hasExpired) {
			
			// An expired entry is removed during lookup, which also removes the RELATION
			// authentications it enabled. The caller gets null, exactly as if nothing had been
			// stored.
			removeAuthenticationForWebModule(webModuleIdentifier, AuthenticationRemovalReason.EXPIRY);
			return null;
		}
		
		return webContextAuthentication;
	}
	
	/**
	 * Verify whether the {@link WebContextAuthentication} object has expired. The expiration occurs
	 * because the {@link ClientSession} is no longer alive or because a period of time larger than 
	 * the authentication timeout has passed since the last access of the {@link WebContextAuthentication}
	 * (getLastAccessedTime). Besides that, for a "RELATION"-type {@link WebContextAuthentication},
	 * a verification is performed to see if the {@link WebContextAuthentication}s of the Web Modules
	 * it was authenticated by are still present and valid.
	 * 
	 * @param webContextAuthentication a {@link WebContextAuthentication} object
	 * 
	 * @return true if the {@link WebContextAuthentication} object has expired
	 */
	private boolean webContextAuthenticationHasExpired(WebContextAuthentication webContextAuthentication) {
		
		// verify client session condition
		boolean isAlive = true;
		
		// If there is no parent metadata or client session, the session counts as alive and only
		// the time checks apply.
		WebContextsMetadata parentWebContextsMetadata = parentWebContextMetadata.getParentWebContextsMetadata();
		if (parentWebContextsMetadata != null) {
			
			ClientSession parentClientSession = parentWebContextsMetadata.getParentClientSession();
			if (parentClientSession != null) {
				
				isAlive = parentClientSession.isAlive();
			}
		}
		
		if (!isAlive) {
			return true;
		}
		
		
		// verify "lastAccessedTime" condition
		long lastAccessedTime = webContextAuthentication.getLastAccessedTime();
		long now = System.currentTimeMillis();
		
		// The bound is inclusive. With a timeout of 30000 and last access at 1000, the entry is
		// still valid at 31000 and expired at 31001.
		boolean isStillValid = (now - lastAccessedTime <= getAuthenticationTimeout());
		
		if (!isStillValid) {
			return true;
		}
		
		
		// in the case of a "RELATION"-type validation, verify its fulfillment
		boolean relationIsStillValid = true;
		if (AuthenticationCreationType.RELATION.equals(webContextAuthentication.getAuthenticationCreationType())) {
		
			Set<String> authenticatedByWebModules = webContextAuthentication.getAuthenticationRelations().getAuthenticatedByWebModules();
			// A RELATION authentication expires as soon as any one authenticating module is
			// missing or past its own timeout. The authenticators' session and relations are not
			// checked again here.
			for (String webModuleIdentifier : authenticatedByWebModules) {
	
				WebContextAuthentication currentWebContextAuthentication = null;
	
				synchronized (webModulesAuthentications) {
	
					currentWebContextAuthentication = webModulesAuthentications.get(webModuleIdentifier);
				}
				
				if (currentWebContextAuthentication == null) {
					
					relationIsStillValid = false;
					break;
				}
				else {
					
					long relationLastAccessedTime = currentWebContextAuthentication.getLastAccessedTime();
					long relationNow = System.currentTimeMillis();
					
					boolean currentIsStillValid = (relationNow - relationLastAccessedTime <= getAuthenticationTimeout());
					if (!currentIsStillValid) {
						
						relationIsStillValid = false;
						break;
					}
				}
			}
			
			if (!relationIsStillValid) {
				return true;
			}
		}

		// Reached only when isStillValid is true, so this always returns false.
		return !isStillValid;
	}
	
	/**
	 * Adds the {@link WebContextAuthentication} object that represents the authentication for a certain {@link WebModule}.
	 * 
	 * @param webModule the relevant {@link WebModule}
	 * 
	 * @param webContextAuthentication the {@link WebContextAuthentication} object that represents 
	 * the authentication for the {@link WebModule}
	 */
	public void addAuthenticationForWebModule(WebModule webModule, WebContextAuthentication webContextAuthentication) {

		String webModuleIdentifier = null;
		// A null module or identifier is ignored without error. An existing entry under the same
		// identifier is replaced.
		if ((webModule != null) && ((webModuleIdentifier = webModule.getIdentifier()) != null)) {
			
			synchronized (webModulesAuthentications) {
				
				webModulesAuthentications.put(webModuleIdentifier, webContextAuthentication);
			}
		}
	}

	/**
	 * Removes the {@link WebContextAuthentication} object that represents the authentication for a certain {@link WebModule}.
	 * 
	 * <br><i>(The "RELATION"-type {@link WebContextAuthentication}s authenticated by it will also be removed!)</i>
	 * 
	 * @param webModule the relevant {@link WebModule}
	 * 
	 * @param authenticationRemovalReason the reason for which the {@link WebContextAuthentication} is removed
	 * 
	 * @return the {@link WebContextAuthentication} object that represented the authentication for the {@link WebModule}
	 */
	public WebContextAuthentication removeAuthenticationForWebModule(WebModule webModule, AuthenticationRemovalReason authenticationRemovalReason) {
		
		String webModuleIdentifier = null;
		if ((webModule != null) && ((webModuleIdentifier = webModule.getIdentifier()) != null)) {

			return removeAuthenticationForWebModule(webModuleIdentifier, authenticationRemovalReason);
		}

		return null;
	}
	
	/**
	 * Removes the {@link WebContextAuthentication} object that represents the authentication for a certain {@link WebModule}.
	 * 
	 * <br><i>(The "RELATION"-type {@link WebContextAuthentication}s authenticated by it will also be removed!)</i>
	 * 
	 * @param webModuleIdentifier the identifier for the relevant {@link WebModule}
	 * 
	 * @param authenticationRemovalReason the reason for which the {@link WebContextAuthentication} is removed
	 * 
	 * @return the {@link WebContextAuthentication} object that represented the authentication for the {@link WebModule}
	 */
	public WebContextAuthentication removeAuthenticationForWebModule(String webModuleIdentifier, AuthenticationRemovalReason authenticationRemovalReason) {
		
		WebContextAuthentication webContextAuthentication = null;

		synchronized (webModulesAuthentications) {
			
			webContextAuthentication = webModulesAuthentications.remove(webModuleIdentifier);
		}
		
		if (webContextAuthentication == null) {
			return null;
		}
		
		// get relevant statistics items for logging
		String parentClientSessionId = parentWebContextMetadata.getParentWebContextsMetadata().getParentClientSession().getSessionID();
		
		// log statistics
		MuseProxy.getStatistics().log(200, this, "285", parentClientSessionId, "" + webModuleIdentifier, authenticationRemovalReason.getLabel());
		
		// remove the "RELATION"-type authentications that were authenticated by the removed one
		Set<String> authenticatedWebModules = webContextAuthentication.getAuthenticationRelations().getHasAuthenticatedWebModules();
		// Only dependents that are RELATION-type and still list this module as an authenticator
		// are removed. The cascade is one level deep, so their own dependents are left for later
		// expiry checks.
		for (String authenticatedWebModule : authenticatedWebModules) {
			
			WebContextAuthentication currentWebContextAuthentication = webModulesAuthentications.get(authenticatedWebModule);
			if ((currentWebContextAuthentication != null) && 
					AuthenticationCreationType.RELATION.equals(currentWebContextAuthentication.getAuthenticationCreationType()) && 
							currentWebContextAuthentication.getAuthenticationRelations().getAuthenticatedByWebModules().contains(webModuleIdentifier)) {
				
				synchronized (webModulesAuthentications) {
	
					webModulesAuthentications.remove(authenticatedWebModule);
				}

				// log statistics
				MuseProxy.getStatistics().log(200, this, "285", parentClientSessionId, "" + authenticatedWebModule, AuthenticationRemovalReason.RELATION.getLabel());		
				MuseProxy.getStatistics().log(200, this, "288", parentClientSessionId, "" + authenticatedWebModule, 
						currentWebContextAuthentication.getAuthenticationRelations().getAuthenticatedByWebModulesString(), webModuleIdentifier);	
			}
		}
		
		return webContextAuthentication;
	}
	
	
	/**
	 * Getter for the authentication timeout, which is the maximum time allowed to pass since the
	 * {@link WebContextAuthentication} was last used (as indicated by the {@link WebContextAuthentication}'s
	 * "lastAccessedTime" field) for it to remain valid.
	 * 
	 * @return the authentication timeout from the parent Web Context configuration
	 */
	private long getAuthenticationTimeout() {
		
		// The timeout is read again on every check, so a configuration change applies to
		// authentications that already exist.
		return parentWebContextMetadata.getWebContextConfiguration().getAuthenticationTimeout();
	}
	
	/**
	 * Getter for the number of {@link WebContextAuthentication} objects.
	 * 
	 * @return the number of {@link WebContextAuthentication} objects
	 */
	public int getSize() {

		return webModulesAuthentications.size();
	}

	/**
	 * Updates the "lastAccessedTime" field for both the {@link WebContextAuthentication} related
	 * to the accessed Web Module and, for a "RELATION"-type authentication, the authentications
	 * of the Web Modules it was authenticated by.
	 * 
	 * <br><i>(For additional info view the introductory comments regarding the "lastAccessedTime" field.)</i>
	 * 
	 * @param webModule the accessed {@link WebModule}
	 * @param webContextAuthentication the {@link WebContextAuthentication}
	 */
	public void updateLastAccessedTime(WebModule webModule, WebContextAuthentication webContextAuthentication) {
		
		// update the current "lastAccessedTime"
		webContextAuthentication.updateLastAccessedTime();
		
		// not a "RELATION"-type of authentication => return
		if (!AuthenticationCreationType.RELATION.equals(webContextAuthentication.getAuthenticationCreationType())) {
			
			return;
		}
		
		// in the case of a "RELATION"-type validation, update the "lastAccessedTime" field for the relations
		Set<String> authenticatedWebModules = webContextAuthentication.getAuthenticationRelations().getAuthenticatedByWebModules();
		// Only authenticators that still list this module as a dependent are refreshed. This keeps
		// them alive while the dependent is in use, so the dependent's relation check keeps
		// passing.
		for (String authenticatedWebModule : authenticatedWebModules) {
			
			WebContextAuthentication currentWebContextAuthentication = webModulesAuthentications.get(authenticatedWebModule);
			if ((currentWebContextAuthentication != null) && 
					currentWebContextAuthentication.getAuthenticationRelations().getHasAuthenticatedWebModules().contains(webModule.getIdentifier())) {
			
				currentWebContextAuthentication.updateLastAccessedTime();
			}
		}
	}
	
	/**
	 * Cleans the contents of this {@link WebContextAuthentications} by removing all the
	 * {@link WebContextAuthentication} objects that have expired.
	 * 
	 * <br><i>(For additional info view the introductory comments regarding the "lastAccessedTime" field.)</i>
	 */
	public void clean() {
		
		Map<String, WebContextAuthentication> webContextAuthenticationsToBeCleaned = new HashMap<String, WebContextAuthentication>();
		
		// The entries are copied under the lock so that the checks and removals below do not
		// iterate over the live table while it changes.
		synchronized (webModulesAuthentications) {
			
			for (String webModuleIdentifier : webModulesAuthentications.keySet()) {
				
				WebContextAuthentication webContextAuthentication = webModulesAuthentications.get(webModuleIdentifier);
				webContextAuthenticationsToBeCleaned.put(webModuleIdentifier, webContextAuthentication);
			}
		}
		
		for (String currentWebModuleIdentifier : webContextAuthenticationsToBeCleaned.keySet()) {
			
			WebContextAuthentication webContextAuthentication = webContextAuthenticationsToBeCleaned.get(currentWebModuleIdentifier);
			
			// The snapshot can still hold an entry that an earlier cascade in this loop has
			// already removed. Such an entry is checked and handled again here.
			if (webContextAuthenticationHasExpired(webContextAuthentication)) {
			
				synchronized (webModulesAuthentications) {
					
					webModulesAuthentications.remove(currentWebModuleIdentifier);
				}
				
				// get relevant statistics items for logging
				String parentClientSessionId = parentWebContextMetadata.getParentWebContextsMetadata().getParentClientSession().getSessionID();
				
				// log statistics
				MuseProxy.getStatistics().log(200, this, "285", parentClientSessionId, "" + currentWebModuleIdentifier, AuthenticationRemovalReason.EXPIRY.getLabel());
				
				// remove the "RELATION"-type authentications that were authenticated by the removed one
				Set<String> authenticatedWebModules = webContextAuthentication.getAuthenticationRelations().getHasAuthenticatedWebModules();
				for (String authenticatedWebModule : authenticatedWebModules) {
					
					WebContextAuthentication currentWebContextAuthentication = webModulesAuthentications.get(authenticatedWebModule);
					if ((currentWebContextAuthentication != null) && 
							AuthenticationCreationType.RELATION.equals(currentWebContextAuthentication.getAuthenticationCreationType()) && 
									currentWebContextAuthentication.getAuthenticationRelations().getAuthenticatedByWebModules().contains(currentWebModuleIdentifier)) {
						
						synchronized (webModulesAuthentications) {
			
							webModulesAuthentications.remove(authenticatedWebModule);
						}
	
						// log statistics
						MuseProxy.getStatistics().log(200, this, "285", parentClientSessionId, "" + authenticatedWebModule, AuthenticationRemovalReason.RELATION.getLabel());		
						MuseProxy.getStatistics().log(200, this, "288", parentClientSessionId, "" + authenticatedWebModule, 
								currentWebContextAuthentication.getAuthenticationRelations().getAuthenticatedByWebModulesString(), currentWebModuleIdentifier);	
					}
				}
			}
		}
	}
}
