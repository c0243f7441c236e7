/*
 * Authenticates one user against a named JAAS login configuration and reports the outcome as an
 * AuthenticationResult. The caller fills the fields through the setters and then calls
 * authenticateUser. That method copies each non-null field into a parameter table for the callback
 * handler and mirrors it as a property on the result. When a user group is configured, a
 * successful login is not enough: the subject filled in during login must also report the same
 * group. Each failure is logged and returned as an unauthenticated result rather than thrown.
 */
package com.soldetix.muse.proxy.authentication.jaas;

import com.soldetix.ice.security.ICESubject;
import com.soldetix.ice.security.authentication.ICECallbackHandler;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.authentication.AuthenticationResult;
import com.soldetix.muse.proxy.core.MuseProxy;

import java.util.Hashtable;

import javax.security.auth.login.AccountExpiredException;
import javax.security.auth.login.CredentialExpiredException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public class Authenticator {
    // used to identify the internal handler so it can be used when logging
    private String connectionId = null;
    /**
     * Name of the login configuration entry given to LoginContext; it is exposed on the result as
     * jaasContextIdentifier but is never put in the callback parameters.
     */
    private String jaasContext = null;
    private String userName = null;
    private String userPassword = null;
    private String userAddress = null;
    /**
     * When non-null, authentication also requires the logged-in subject's group to equal this
     * value exactly (case-sensitive equals).
     */
    private String userGroup = null;

    private String encryption = null;
    private String remotePort = null;
    private String uid = null;
    private String authenticationTokenId = null;

    /**
     * Gates only the success notice; failed logons are logged regardless.
     */
    private boolean logOnSuccess = true;
                                

    /**
     * The result starts unauthenticated, so every path that does not reach an explicit
     * setAuthenticated(true) reports failure.
     */
    public AuthenticationResult authenticateUser() {
        AuthenticationResult authenticationResult = new AuthenticationResult();
        authenticationResult.setAuthenticated(false);

        // Keys here are the names the callback handler receives; two result property names differ
        // from them: proxyConnectionId holds connectionId, and userGroup is exposed as
        // jaasUserGroup.
        Hashtable<String,String> params = new Hashtable<String,String>();
        if (userName != null) {
            params.put("userID",userName);
            authenticationResult.setAuthenticationProperty("userID",userName);
        }
        if (userPassword != null) {
            params.put("userPwd",userPassword);
            authenticationResult.setAuthenticationProperty("userPwd",userPassword);
        }

        // the address is mandatory
        params.put("userAddress",userAddress);
        // Hashtable rejects null values, so a null userAddress throws NullPointerException at the
        // put above, before any login is attempted; callers must set it.
        authenticationResult.setAuthenticationProperty("userAddress",userAddress);

        // optional fields
        if (encryption != null) {
            params.put("encryption",encryption);
            authenticationResult.setAuthenticationProperty("encryption",encryption);
        }

        if (remotePort != null) {
            params.put("remotePort",remotePort);
            authenticationResult.setAuthenticationProperty("remotePort",remotePort);
        }
        
        if (uid != null) {
            params.put("UID",uid);
            authenticationResult.setAuthenticationProperty("UID",uid);
        }

        if (authenticationTokenId != null) {
            params.put("authenticationTokenId",authenticationTokenId);
            authenticationResult.setAuthenticationProperty("authenticationTokenId",authenticationTokenId);
        }

        if (connectionId != null) {
            params.put("proxyConnectionId",connectionId);         
            authenticationResult.setAuthenticationProperty("proxyConnectionId",connectionId);        
        }

        // user group
        if (userGroup != null) {
            params.put("userGroup",userGroup);
            authenticationResult.setAuthenticationProperty("jaasUserGroup",userGroup);        
        }

        // the jaas context
        if (jaasContext != null) {
            authenticationResult.setAuthenticationProperty("jaasContextIdentifier",jaasContext);        
        }

        LoginContext lc = null;
        // The same subject instance is given to the callback handler, so whatever the login
        // modules record on it, such as the user group, is visible here after login.
        ICESubject subject = new ICESubject();
        if (userName != null) {
            subject.setUserName(userName);
        }

        try {
            
            ICECallbackHandler cbHandler = new ICECallbackHandler(params);
            cbHandler.setSubject(subject);
            if (MuseProxy.getLog() != null) {
                cbHandler.setLog(MuseProxy.getLog());
            }

            // Creating the context can throw LoginException, for example when no configuration
            // entry applies; the method then returns unauthenticated without logging in and
            // without the final logon message.
            lc = new LoginContext(jaasContext, cbHandler);
        } catch (LoginException e) {
            MuseProxy.log(ICELog.ERROR, this, "[connection.id="+connectionId+"] Login exception: "+e.getMessage());
            return authenticationResult;
        }

        try {
            lc.login();
            // The subject is stored before the group check, so a result rejected for a group
            // mismatch still carries it.
            authenticationResult.setAuthenticationProperty("AUTHENTICATION_PROPERTY_ICE_SUBJECT",subject);

            // if a user group was specified the matching username and user group is compared with the authorization entry
            if (userGroup != null) {
                // if the user group matches we authenticate
                if (userGroup.equals(subject.getUserGroup())) {
                    // Example: userGroup "staff" with subject group "staff" authenticates; a
                    // subject group of null or "Staff" fails the equals test and falls to the
                    // branch below.
                    authenticationResult.setAuthenticated(true);
                }
                else { // the user group was not matched
                    MuseProxy.log(ICELog.NOTICE, this, "[connection.id="+connectionId+"] The user group for the provided account ("+userName+"-"+userAddress+") was not matched. The group to be matched was: \""+userGroup+"\". The authorization entry group was: \""+subject.getUserGroup() + "\".");
                    authenticationResult.setAuthenticated(false);
                }
            }
            else { // no user group was specified for the current authenticator
                // With no group configured, any successful login authenticates; the WARNING
                // records that group matching was skipped.
                MuseProxy.log(ICELog.WARNING, this, "[connection.id="+connectionId+"] The provided account had no user group defined so the user group matching was skipped ("+userName+"-"+userAddress+")");
                authenticationResult.setAuthenticated(true);
            }
        } 
        catch (AccountExpiredException  e) {
            MuseProxy.log(ICELog.NOTICE, this, "[connection.id="+connectionId+"] The provided account has expired ("+userName+"-"+userAddress+")");
            // This early return skips the closing "Logon incorrect" message, so an expired account
            // is logged only by the notice above.
            return authenticationResult;
        } 
        catch (CredentialExpiredException e) {
            MuseProxy.log(ICELog.NOTICE, this, "[connection.id="+connectionId+"] The provided credentials have expired.");
            authenticationResult.setAuthenticated(false);
        } 
        catch (FailedLoginException e) {
            MuseProxy.log(ICELog.NOTICE, this, "[connection.id="+connectionId+"] "+e.getMessage());
            authenticationResult.setAuthenticated(false);
        } 
        catch (LoginException e) {
            // LoginException is the superclass of the three exceptions caught above, so it must
            // stay last; it catches any other login failure.
            MuseProxy.log(ICELog.ERROR, this, "[connection.id="+connectionId+"] Internal error: "+e.getMessage());
            authenticationResult.setAuthenticated(false);
        }

        // The outcome is logged once here for every path that did not return early.
        if (authenticationResult.isAuthenticated()) {
            if (logOnSuccess) {
                MuseProxy.log(ICELog.NOTICE, this, "[connection.id="+connectionId+"] Authenticated user: \"" + subject.getUserName()+"-"+userAddress+"\".");
            }
        }
        else {
            StringBuilder logonIncorrectKeyBuilder = new StringBuilder();
            logonIncorrectKeyBuilder.append(userName);
            logonIncorrectKeyBuilder.append("-");
            logonIncorrectKeyBuilder.append(userAddress);
            MuseProxy.log(ICELog.NOTICE, this, "[connection.id="+connectionId+"] Logon incorrect for user: \"" + logonIncorrectKeyBuilder.toString() + "\".");
        }
        return authenticationResult;     
    }


	public String getConnectionId() {
		return connectionId;
	}


	public void setConnectionId(String connectionId) {
		this.connectionId = connectionId;
	}


	public String getJaasContext() {
		return jaasContext;
	}


	public void setJaasContext(String jaasContext) {
		this.jaasContext = jaasContext;
	}


	public String getUserName() {
		return userName;
	}


	public void setUserName(String userName) {
		this.userName = userName;
	}


	public String getUserPassword() {
		return userPassword;
	}


	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}


	public String getUserAddress() {
		return userAddress;
	}


	public void setUserAddress(String userAddress) {
		this.userAddress = userAddress;
	}


	public String getUserGroup() {
		return userGroup;
	}


	public void setUserGroup(String userGroup) {
		this.userGroup = userGroup;
	}


	public String getEncryption() {
		return encryption;
	}


	public void setEncryption(String encryption) {
		this.encryption = encryption;
	}


	public String getRemotePort() {
		return remotePort;
	}


	public void setRemotePort(String remotePort) {
		this.remotePort = remotePort;
	}


	public String getUid() {
		return uid;
	}


	public void setUid(String uid) {
		this.uid = uid;
	}


	public String getAuthenticationTokenId() {
		return authenticationTokenId;
	}


	public void setAuthenticationTokenId(String authenticationTokenId) {
		this.authenticationTokenId = authenticationTokenId;
	}


	public boolean isLogOnSuccess() {
		return logOnSuccess;
	}


	public void setLogOnSuccess(boolean logOnSuccess) {
		this.logOnSuccess = logOnSuccess;
	}

    

}
