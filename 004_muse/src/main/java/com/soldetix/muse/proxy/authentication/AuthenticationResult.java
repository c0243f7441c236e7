package com.soldetix.muse.proxy.authentication;

import java.util.Hashtable;
import java.util.Map;

/**
 * <p>
 * AuthenticationResult keep and manage the results obtained from the authentication modules.
 * </p>  
 *
 */
public class AuthenticationResult {
    
    /**
     * Indicates if the authentication succeeded or not.
     */
    private boolean authenticated = false;
    
    /**
     * Store the authentication properties.
     */
    private Hashtable<String, Object> authenticationProperties = new Hashtable<String, Object>();
  
    /**
     * The authentication property key used for storing the associated ICE session subject.
     */
    public static final String AUTHENTICATION_PROPERTY_ICE_SUBJECT = "AUTHENTICATION_PROPERTY_ICE_SUBJECT";
  
    /**
     * Return true if the authentication succeeded.
     *
     * @return true if the authentication succeeded
     */
    public boolean isAuthenticated() {

        return authenticated;
    }

    /**
     * Sets if the authentication succeeded or not.
     *
     * @param authenticated if the authentication succeeded or not
     */
    public void setAuthenticated(boolean authenticated) {

        this.authenticated = authenticated;
    }
  
    /**
     * Sets the authentication property with the key identifier and value.
     *
     * @param authenticationPropertyKey the key identifier of the authentication property.
     * @param value the value of the authentication property.
     */
    public void setAuthenticationProperty(String authenticationPropertyKey, Object value) {
    
        // A null key is ignored silently, because Hashtable rejects null keys and would throw.
        if(authenticationPropertyKey == null) {
            
            return;
        }
        
        // Hashtable methods are already synchronized. The block also holds the lock that callers
        // iterating the map can take.
        synchronized(authenticationProperties) {
            
            // A null value would make Hashtable throw NullPointerException. A repeated key
            // replaces the earlier value.
            authenticationProperties.put(authenticationPropertyKey, value);
        }
    }
  
    /**
     * Returns the authentication property identified by authenticationPropertyKey,
     * or null if the property is not found.
     *
     * @param authenticationPropertyKey the key identifier of the authentication property.
     * @return the authentication property identified by authenticationPropertyKey or null.
     */
    public Object getAuthenticationProperty(String authenticationPropertyKey) {

        // A null key yields null, the same as a missing key, instead of an exception from
        // Hashtable.
        if(authenticationPropertyKey == null) {
            
            return null;
        }
        synchronized(authenticationProperties) {
            
            return authenticationProperties.get(authenticationPropertyKey);
        }
    }
    
    /**
     * Removes the authentication property identified by authenticationPropertyKey,
     * or null if the property is not found. Returns the removed authentication property.
     *
     * @param authenticationPropertyKey the key identifier of the authentication property.
     * @return the removed authentication property.
     */
    public Object removeAuthenticationProperty(String authenticationPropertyKey) {

        // A null key removes nothing and returns null.
        if(authenticationPropertyKey == null) {
            
            return null;
        }
        
        synchronized(authenticationProperties) {
            
            return authenticationProperties.remove(authenticationPropertyKey);
        }
    }
  
    /**
     * Returns all the stored authentication properties.
     *
     * @return all the stored authentication properties.
     */
    public Map<String, Object> getAuthenticationProperties() {

        // Returns the live table, not a copy. Callers that iterate it should lock on it as this
        // class does.
        return authenticationProperties;
    }

}
