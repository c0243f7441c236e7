package com.soldetix.muse.proxy.authentication;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;

/**
 * The Proxy Authentication Module uses this class to communicate the authentication.
 */
public class AuthenticationResult implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * False until a login module sets it.
   */
  private boolean authenticated = false;
  
  /**
   * Set of properties used to be put in Authentication Subject.
   */
  private Hashtable<String, Object> authenticationProperties = new Hashtable <String, Object>();
  
  public final static String AUTHENTICATION_PROPERTY_ICE_SUBJECT  = "AUTHENTICATION_PROPERTY_ICE_SUBJECT";
  
  /**
   * <p>Gets <code>true</code> if the user was authenticated
   * 
   * @return <code>true<code/> if authentication successful. <code>false</code> otherwise
   */
  public boolean isAuthenticated() {
    
    return authenticated;
  }

  /**
   * <p>Sets the authentication result</p>
   * 
   * @param authenticated the authentication result set
   */
  public void setAuthenticated(boolean authenticated) {
    this.authenticated = authenticated;
  }
  
  /**
   * <p>Used inside {@link ProxyLoginModule} to set authentication properties one by one.</p>
   * 
   * @param authenticationPropertyKey
   * @param value property value
   */
  public void setAuthenticationProperty (String authenticationPropertyKey , Object value){
    // A null key is ignored instead of raising an exception.
    if (authenticationPropertyKey == null){
      return;
    }
     
    synchronized (authenticationProperties){
      authenticationProperties.put(authenticationPropertyKey, value);
    }
  }
  
  /**
   * <p>Used inside {@link ProxyLoginModule} to gets a authentication property one by one.</p>
   * 
   * @param authenticationPropertyKey
   * @return authentication property value
   */
  public Object getAuthenticationProperty (String authenticationPropertyKey){
    if (authenticationPropertyKey == null){
      return null;
    }
     
    Object o;
    synchronized (authenticationProperties){
      o = authenticationProperties.get(authenticationPropertyKey);
    }
    return o;
  }
  
  /**
   * <p>Used inside {@link ProxyLoginModule} to remove a authentication property one by one.</p>
   * 
   * @param authenticationPropertyKey
   * @return authentication property value found for this key
   */
  public Object removeAuthenticationProperty (String authenticationPropertyKey){
    // A null key removes nothing and returns null.
    if (authenticationPropertyKey == null){
      return null;
    }
     
    Object o;
    synchronized (authenticationProperties){
      o = authenticationProperties.remove(authenticationPropertyKey);
    }
    return o;
  }
  
  /**
   * Gets the Authentication properties hash table.
   * 
   * @return authentication properties set from authentication module
   */
  public Map<String, Object> getAuthenticationProperties (){
    // Returns the live table, not a copy; callers that iterate it should lock it as the accessors
    // above do.
    return authenticationProperties;
  }
}
