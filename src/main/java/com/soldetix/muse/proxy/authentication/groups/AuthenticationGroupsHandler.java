/*
 * Abstract base for authentication-group handlers that holds the state a concrete handler and its
 * helpers share: the groups data that receives results, the configuration parameters, the parent
 * web context and the action parameters. Subclasses implement filter and read their settings
 * through getConfigurationParameter.
 */
package com.soldetix.muse.proxy.authentication.groups;

import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationGroupsData;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.application.DataHandler;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 
 *	A class which provides support for managing the Muse server configured Authentication Groups.
 */
public abstract class AuthenticationGroupsHandler extends DataHandler
{
  private AuthenticationGroupsData authenticationGroupsData = null;
  /**
   * Must be set before getConfigurationParameter is called; while it is null, that call throws
   * NullPointerException.
   */
  private Map<String, Object> configurationParameters = null;
  private WebContext parentWebContext = null;
  /**
   * Starts as an empty map that keeps insertion order, created by the constructor;
   * setActionParameters can replace it, including with null.
   */
  private HashMap<String, Object> actionParameters = null;
  
  /**
   * The subclass shown implements this by filling the groups data with the group chosen through
   * the action parameters.
   */
  public abstract void filter() throws Exception;

  public AuthenticationGroupsHandler(AuthenticationGroupsData authenticationGroupsData)
  {
    this.setAuthenticationGroupsData(authenticationGroupsData);
    
    actionParameters = new LinkedHashMap<String, Object>();
  }
  
  public Map<String, Object> getConfigurationParameters()
  {
    return this.configurationParameters;
  }
  
  public void setConfigurationParameters(Map<String, Object> configurationParameters)
  {
    this.configurationParameters = configurationParameters;
  }
  
  public Object getConfigurationParameter(String parameterName)
  {
    return this.configurationParameters.get(parameterName);
  }
  
  public WebContext getParentWebContext()
  {
    return this.parentWebContext;
  }
  
  public void setParentWebContext(WebContext parentWebContext)
  {
    this.parentWebContext = parentWebContext;
  }

  public AuthenticationGroupsData getAuthenticationGroupsData()
  {
    return authenticationGroupsData;
  }

  public void setAuthenticationGroupsData(AuthenticationGroupsData authenticationGroupsData)
  {
    this.authenticationGroupsData = authenticationGroupsData;
  }

  public HashMap<String, Object> getActionParameters()
  {
    return actionParameters;
  }

  public void setActionParameters(HashMap<String, Object> actionParameters)
  {
    this.actionParameters = actionParameters;
  }
}
