package com.soldetix.muse.proxy.authentication;

import com.soldetix.ice.core.loader.ICEClassLoader;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationData;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationModuleHandlerParametersData;
import com.soldetix.muse.proxy.authentication.session.AuthenticationSubject;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.parameters.RequestParameters;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Abstract class for define a module for handling the request from the end-user to authenticate to a proxy server.
 */
public abstract class ProxyLoginModule{
  
  /**
   * the module parameters
   */
  protected RequestParameters requestParameters = null;

  /**
   * the initiated proxy request
   */
  protected Request request = null;

  /**
   * the shared data
   */
  protected SharedData sharedData = null;

  /**
   * the Authentication Subject
   */
  protected AuthenticationSubject authenticationSubject = null;

  /**
   * the proxy authentication data
   */  
  protected AuthenticationData authenticationData = null;

  /**
   * the proxy authentication data handler
   */
  protected ProxyLoginModuleDataHandler proxyLoginModuleDataHandler = null;

  /**
   * configuration parameters
   */
  protected Map<String, Object> configurationParameters = null;

  /**
   * connection identifier
   */
  protected String connectionID = null;

  /**
   * <p>The web context of current application</p>
   */
  protected WebContext parentWebContext = null;

  /**
   * <p>The parent web module which initiated the current module</p>
   */
  protected WebModule parentWebModule = null;

  /**
   * <p>The list with the parameters which must be removed</p>
   */
  protected List<String> params2Remove = new ArrayList <String>();
  
  /**
   * <p>
   * Constructor
   * </p>
   * 
   * @param requestParameters
   * @param request
   * @param sharedData
   * @param authenticationSubject
   * @param authenticationData
   * @param configurationParameters
   */
  public ProxyLoginModule (RequestParameters requestParameters, Request request, SharedData sharedData, 
      AuthenticationSubject authenticationSubject, AuthenticationData authenticationData,
      Map<String, Object> configurationParameters)
  {
    this.requestParameters = requestParameters;

    this.request = request;

    this.sharedData = sharedData;
    
    this.authenticationSubject = authenticationSubject;

    this.authenticationData = authenticationData;

    this.configurationParameters = configurationParameters;

    if (configurationParameters != null){
      // Context values are read from fixed keys; a value of the wrong type fails here with
      // ClassCastException.
      connectionID = (String)configurationParameters.get("CONNECTION_ID");

      parentWebContext = (WebContext)configurationParameters.get("WEB_CONTEXT");
      parentWebModule = (WebModule)configurationParameters.get("WEB_MODULE");
    }

  }

  /**
   * <p>
   * The module handler which load the DataHandler class
   * </p>
   * 
   * @exception Exception
   */
  public void loadLoginModuleDataHandler() throws Exception{
    
    Class<ProxyLoginModuleDataHandler> proxyLoginModuleDataHandlerClass = null;  

    // Handler classes come from the login modules manager's class loader, so they can live outside
    // the main classpath.
    ICEClassLoader classLoader = MuseProxy.getProxyLoginModulesManager().getClassLoader();

    try {     
      // This cast is unchecked; a class that is not a ProxyLoginModuleDataHandler fails only at
      // the cast after construction.
      proxyLoginModuleDataHandlerClass = (Class<ProxyLoginModuleDataHandler>) classLoader.loadClass(this.authenticationData.getHandler().getClassName());
    } catch (ClassNotFoundException e) {
      throw new Exception("Proxy Login Module Data Handler class '" + this.authenticationData.getHandler().getClassName() + "' cannot be loaded: " + e.getMessage());    
    }

    try {
      // find a constructor
      Class <?>[] intArgsClass = new Class[] {String.class, AuthenticationModuleHandlerParametersData.class};
      
      // The handler must have a public (String, AuthenticationModuleHandlerParametersData)
      // constructor and receives the identifier and handler parameters.
      Object[] initHandlerParameters = new Object[] {this.authenticationData.getIdentifier(), this.authenticationData.getHandler().getParameters()};
            
      // get a constructor
      Constructor<?> intArgsConstructor = proxyLoginModuleDataHandlerClass.getConstructor(intArgsClass);

      // instantiate the data handler
      proxyLoginModuleDataHandler = (ProxyLoginModuleDataHandler)intArgsConstructor.newInstance(initHandlerParameters);

    } catch (Exception e) {
      // Failures inside the constructor are rewrapped with only their message, so the original
      // stack trace is lost.
      throw new Exception("Proxy Login Module Data Handler class '" + proxyLoginModuleDataHandlerClass + "' cannot be instantiated: " + e.getMessage());
    } 

  }


  /**
   * <p>
   * Verify the end-user authentication using proxy server
   * </p>
   * 
   * @return <code>true</code> if the user is authenticated, false otherwise
   * @exception Exception
   */
  public abstract boolean login() throws Exception;
  
  /**
   * <p>
   * Add a parameter to remove list
   * </p>
   * 
   * @param name  the name of the parameter which must be removed
   */
  public void addParamToRemove(String name)
  {
    params2Remove.add(name);
  }
  
  /**
   * <p>
   * Get the parameters which must be removed
   * </p>
   * 
   * @return list of parameters names
   */
  public List<String> getParams2Remove()
  {
    return params2Remove;
  }
  
  /**
   * <p>
   * Gets the proxyLoginModuleData handler
   * </p>
   * 
   * @return  {@link ProxyLoginModuleDataHandler} instance
   */
  public ProxyLoginModuleDataHandler getProxyLoginModuleDataHandler()
  {
    return proxyLoginModuleDataHandler;
  }
  
  /**
   * <p>
   * Set logUserID in the request and make sure it is not null or empty 
   * and it is appended to existing logUserID 
   * </p>
   * 
   * @param logUserID
   */
  protected void setLogUserID(String logUserID)
  {
    // Appending is the default, so several modules in one request build up a comma-separated list.
    setLogUserID(logUserID, LogUserIDMode.APPEND);      
  }
  
  /**
   * <p>
   * Set logUserID in the request and make sure it is not null or empty and 
   * it is placed following {@link LogUserIDMode} policy.
   * </p>
   * 
   * @param logUserID
   * @param mode to be used when logUserID is set into the request attribute. It can be
   * {@link LogUserIDMode}.APPEND, {@link LogUserIDMode}.OVERWRITE, {@link LogUserIDMode}.PUT_IF_ABSENT
   */
  protected void setLogUserID(String logUserID, LogUserIDMode mode)
  {
    // Null or empty IDs never change the attribute, whatever the mode.
    if (logUserID != null && !logUserID.isEmpty())
    {
      String existent;
      
      switch(mode)
      {
        case APPEND:
          existent =  (String) this.request.getAttribute("logUserID");

          // With a value already present, the result is "old,new", for example "alice" then "bob"
          // gives "alice,bob".
          if (existent != null && !existent.isEmpty())
          {
            this.request.setAttribute("logUserID", existent + "," + logUserID);
          }
          else 
          {
            this.request.setAttribute("logUserID", logUserID);
          }
          break;
        case OVERWRITE:
          this.request.setAttribute("logUserID", logUserID);
          break;
        case PUT_IF_ABSENT:
          existent = (String) this.request.getAttribute("logUserID");
          
          // An empty existing value counts as absent and is replaced.
          if (existent == null || existent.isEmpty())
          {
            this.request.setAttribute("logUserID", logUserID);
          }
          
          break;
      }
    }
  }
}
