package com.soldetix.muse.proxy.authentication.jaas.modules;

import com.soldetix.ice.security.ICEGroupPrincipal;
import com.soldetix.ice.security.ICESubject;
import com.soldetix.ice.security.ICEUserPrincipal;
import com.soldetix.ice.security.authentication.ICECallback;
import com.soldetix.ice.security.authentication.exceptions.ICEUserFailedLoginException;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.filter.authenticationtoken.AuthenticationToken;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * Implements the authentication process for the JAAS model. 
 */
public class JAASLoginModuleMuseProxyAuthenticationToken implements LoginModule {

    /**
     * The user ID
     */
	private String userID = null;
	
    /**
     * The group to which the user belongs
     */
    private String userGroup = null;
    
    /**
     * The subject that is being authenticated
     */
    private Subject subject = null;
    
    private ICESubject iceSubject = null;
    
    /**
     * The callback in charge of collecting required information
     */
    private CallbackHandler callbackHandler = null;
    
    /**
     * The state shared with other configured login modules
     */
    private Map sharedState = null;
    
    /**
     * The login module's options
     */
    private Map options = null;
    
    /**
     * Specifies if the phase one of authentication succeeded or not.
     */
    private boolean succeeded = false;
    
    /**
     * Specifies if the phase two of authentication succeeded or not. 
     */
    private boolean commitSucceeded = false;
    
    private String proxyConnectionId = "";
    
    private String authenticationTokenId = "";
    
	/**
     * The user principal
     */
    private ICEUserPrincipal userPrincipal = null;
    
    /**
     * The group principal
     */
    private ICEGroupPrincipal groupPrincipal = null;
    
    /*
     * @see LoginModule#initialize(Subject, CallbackHandler, Map, Map)
     */
    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {

         this.subject = subject;
         this.callbackHandler = callbackHandler;
         this.sharedState = sharedState;
         this.options = options;
    }

    /**
     * This is the phase one of the authentication.<br/><br/>
     * The phase one of authentication collects the required information through the callback handler and
     * checks the User ID parameter and the authentication token. Note: the phase one 
     * does not commit. This is done in phase two.<br/>
     * <b>Note: only the users with valid authentication tokens are authenticated in this step.</b>   
     */
    @Override
    public boolean login() throws LoginException {
        
    	 Callback[] callbacks = new Callback[1];
    	 callbacks[0] = new ICECallback();
    	
         try	{
             callbackHandler.handle(callbacks);
             
             iceSubject = ((ICECallback)(callbacks[0])).getSubject();
             
             userID = ((ICECallback)(callbacks[0])).getParameter("userID");
             userGroup = ((ICECallback)(callbacks[0])).getParameter("userGroup");
             authenticationTokenId = ((ICECallback)(callbacks[0])).getParameter("authenticationTokenId");
             proxyConnectionId = ((ICECallback)(callbacks[0])).getParameter("proxyConnectionId");
             
             // A subject carried by the ICE subject replaces the one JAAS supplied; otherwise the
             // JAAS subject is attached, so both always refer to the same Subject.
             if (iceSubject.getSubject() != null)
                 this.subject = iceSubject.getSubject();
             else
                 iceSubject.setSubject(this.subject);

         } 
         catch (IOException e) {
        	 
             throw new LoginException(e.getMessage());
             
         }
         catch (UnsupportedCallbackException e) {
        	 
             throw new LoginException("Login failed: " + (e.getCallback()).toString() + " not available to garner authentication information from the user.");
            
         }

         // A missing user ID fails before the token lookup, even when the token is valid.
         if (userID == null) {
        	 
        	 throw new ICEUserFailedLoginException("Login failed: The parameter User ID is mandatory. Cannot perform authentication.");
        	 
         }
         
         if (authenticationTokenId != null) {
        	 
        	 MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + proxyConnectionId + "] Authenticating user: \"" + userID + "\" using the authentication token: \"" + authenticationTokenId + "\".");
         }   
         
         // The token is looked up even when its id is null; how the manager handles null decides
         // whether this throws or returns null.
         AuthenticationToken authenticationToken = MuseProxy.getAuthenticationTokensManager().getAuthenticationToken(authenticationTokenId);
		
         if ( authenticationToken == null ) {
			 
        	 succeeded = false;
        	 
        	 throw new ICEUserFailedLoginException("The authentication token: \"" + authenticationTokenId + "\" was not found in the list of authentication tokens.");

         } else {
			 
        	 // Each successful login refreshes the token's access time, which keeps a token alive
        	 // while it is in use.
        	 authenticationToken.updateLastAccessedTime();
     	 
         }
         
         // the actual authentication activity is checking the User ID parameter and
         // the correctness of the authentication token id.
         // This is done by now, so let's take the User ID and authentication token id.
         
         succeeded = true;
         return succeeded;
         
    }

    /**
     * This is the phase two of the authentication.<br/><br/>
     * The commit phase it is charge of checking if the phase one succeeded and 
     * if it happens that the entire authentication will succeed, this one associates the 
     * principal to the subject and prepares it for works.
     */
    @Override
    public boolean commit() throws LoginException {
    	
        if (succeeded == false ) {
        	
        	MuseProxy.log(ICELog.DEBUG, this, "[connection.id=" + proxyConnectionId + "] " + "Authentication failed. Cannot proceed to phase 2");

        	return false;
        } else {
		
        	MuseProxy.log(ICELog.DEBUG, this, "[connection.id=" + proxyConnectionId + "] " + "Phase 1 of authentication succeeded. Proceeding to phase 2.");
        }

    	// Other modules in the same login read userID, and userGroup and authenticationTokenId
    	// when non-empty, from sharedState, so commit must run before they need them.
    	sharedState.put("userID", userID);
    	
    	if(userGroup != null && userGroup.length() > 0) {
    		sharedState.put("userGroup", userGroup);
    	}
		
		if(authenticationTokenId != null && authenticationTokenId.length() > 0) {
			sharedState.put("authenticationTokenId", authenticationTokenId);
		}

        userPrincipal = new ICEUserPrincipal();
        userPrincipal.setUserName(userID);
        
        // The contains check relies on the principals' equality, so a repeated commit on the same
        // subject does not add duplicates.
        if (subject.getPrincipals().contains(userPrincipal) == false) {
        	((Set)subject.getPrincipals()).add(userPrincipal);
        }
        
		if(userGroup != null && userGroup.length() > 0) {
        	groupPrincipal = new ICEGroupPrincipal();
        	groupPrincipal.setUserGroup(userGroup);
        	
        	if (subject.getPrincipals().contains(groupPrincipal) == false) {
        		((Set)subject.getPrincipals()).add(groupPrincipal);
        	}
        }

        iceSubject.setUserName(userID);
		if(userGroup != null && userGroup.length() > 0) {
        	iceSubject.setUserGroup(userGroup);
		}
        
        commitSucceeded = true;
        
    	MuseProxy.log(ICELog.DEBUG, this, "[connection.id=" + proxyConnectionId + "] " + "Phase 2 of authentication succeeded. Proceeding...");

    	// If we reach this point we can say that the user has been authenticated.
    	MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + proxyConnectionId + "] " + "Authentication succeeded.");
        return true;
    }

    @Override
    public boolean abort() throws LoginException {

		// Returning false tells the LoginContext to ignore this module because its phase one
		// failed.
		if (succeeded == false) {
        	
        	MuseProxy.log(ICELog.DEBUG, this, "[connection.id=" + proxyConnectionId + "] " + "Login failed. Aborting...");
        	return false;
        	
        } else if (succeeded == true && commitSucceeded == false) {
        	
        	MuseProxy.log(ICELog.DEBUG, this, "[connection.id=" + proxyConnectionId + "] " + "Authentication failed. Aborting...");
        	succeeded = false;
        	
            userPrincipal = null;
            userGroup = null;
            proxyConnectionId = null;
            authenticationTokenId = null;
            
        } else {

        	// Phase two succeeded but another module failed, so this module's own state is undone
        	// through logout.
        	MuseProxy.log(ICELog.DEBUG, this, "[connection.id=" + proxyConnectionId + "] " + "Authentication succeeded, but someone else commit failed... Logout.");
            logout();
            
        }

        return true;
     }

    @Override
    public boolean logout() throws LoginException {
		
    	// Principals added in commit are removed from the subject, and this module's fields are cleared
    	// here.
    	MuseProxy.log(ICELog.DEBUG, this, "[connection.id=" + proxyConnectionId + "] " + "Log out.");

        if (userPrincipal != null) {
        	subject.getPrincipals().remove(userPrincipal);
        }
        if (groupPrincipal != null) {
        	subject.getPrincipals().remove(groupPrincipal);
        }

        userGroup = null;
        proxyConnectionId = null;
        authenticationTokenId = null;
        
        return true;
    }
	
}
