package com.soldetix.muse.proxy.handler.web.context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;

/**
 * An instance of this object holds and manages the Web Modules specified in the configuration file of the corresponding web context.
 */
public class WebModules
{
  // The Web Modules managed by this web context, stored as <webModuleIdentifier, (WebModule)webModule> entries.
  private Map<String, WebModule> webModulesMap = null;

  // The parent web context containing this Web Modules.
  private WebContext parentWebContext = null;

  // The loader used for loading the configuration of this Web Modules.
  private WebModulesLoaderXml webModulesLoaderXml = null;

  /**
   * The constructor method of this class initializes the internal data structures.
   *
   * @param parentWebContext a link to the parent of this object
   */
  public WebModules(WebContext parentWebContext)
  {
    // the web modules managed by this web context
    webModulesMap = new LinkedHashMap<String, WebModule>();
    // set the parent context of this web context
    this.parentWebContext = parentWebContext;
    // the load handler for this object
    webModulesLoaderXml = new WebModulesLoaderXml(parentWebContext, this);
  } // the constructor method of this class

  /**
   * Public method used to obtain a web module using its identifier from this Web Modules object.
   *
   * @param   identifier  the identifier of the web module to be obtained.
   *
   * @return  the WebModule object corresponding to the identifier given as parameter,
   *          if the web module exists in this web context, null otherwise.
   */
  public WebModule getWebModuleByIdentifier(String identifier)
  {
    // A null identifier is answered with null without touching the map.
    if(identifier == null)
    {
      return null;
    }

    WebModule returnedWebModule = null;

    // Every access to the map locks on the map itself, the same lock used by addWebModule and the
    // MBean methods.
    synchronized(webModulesMap)
    {
      returnedWebModule = webModulesMap.get(identifier);
    }

    return returnedWebModule;
  } // end getWebModuleByIdentifier()

  /**
   * Public method used add a web module in this Web Modules object.
   */
  public void addWebModule(String webModuleIdentifier, WebModule webModule)
  {
    // if the identifier or the web module are invalid, do nothing
    if((webModuleIdentifier == null) || (webModuleIdentifier.length() == 0) || (webModule == null))
    {
      // Invalid entries are dropped silently rather than reported.
      return;
    }

    synchronized(webModulesMap)
    {
      // A second module with the same identifier replaces the first one but keeps the first one's
      // position in the insertion order.
      webModulesMap.put(webModuleIdentifier, webModule);
    }
  } // end addWebModule()

  /**
   * Gets the Web Modules loader XML.
   *
   * @return the <code>WebModulesLoaderXml</code> representing the loader XML of the Web Modules object.
   */
  public WebModulesLoaderXml getWebModulesLoaderXml()
  {
    return webModulesLoaderXml;
  } // end of getWebModulesLoaderXml()

  /**
   * Gets the collection of the Web Modules.
   *
   * @return A Map containing the Web Modules as values.
   */
  public Map<String, WebModule> getWebModulesMap()
  {
    // The live map is returned; callers iterating it should lock on it as this class does.
    return webModulesMap;
  } // end of getWebModulesMap()

  /**
   * This method registers the MBean objects associated to all web modules.
   *
   */
  public void registerMBean(MBeanServer mbeanServer, String rootObjectName) throws Exception
  {
    // the identifiers list of the web modules from the current context
    List<String> webModulesIdentifiersList = new ArrayList<String>();
    // Identifiers are copied under the lock so registration, which may be slow or throw, runs
    // without holding it.
    synchronized(webModulesMap)
    {
      Iterator< String > it = webModulesMap.keySet().iterator();
      String webModuleIdentifier = null;
      while(it.hasNext())
      {
        webModuleIdentifier = it.next();
        webModulesIdentifiersList.add(webModuleIdentifier);
      }
    }

    // register all the Web Modules
    WebModule webModule = null;
    for(String webModuleIdentifier : webModulesIdentifiersList)
    {
      // A module missing at this point is skipped.
      webModule = getWebModuleByIdentifier(webModuleIdentifier);
      if(webModule != null)
      {
        // The first failing registration stops the loop and leaves later modules unregistered.
        webModule.registerMBean(mbeanServer, rootObjectName);
      }
    }
  }

  /**
   * This method unregisters the MBean objects associated to all web modules.
   *
   */
  public void unregisterMBean(MBeanServer mbeanServer) throws Exception
  {
    // the identifiers list of the web modules from the current context
    List<String> webModulesIdentifiersList = new ArrayList<String>();
    // Same copy-then-act pattern as registerMBean, so the lock is not held during JMX calls.
    synchronized(webModulesMap)
    {
      Iterator< String > it = webModulesMap.keySet().iterator();
      String webModuleIdentifier = null;
      while(it.hasNext())
      {
        webModuleIdentifier = it.next();
        webModulesIdentifiersList.add(webModuleIdentifier);
      }
    }

    // unregister all the Web Modules
    WebModule webModule = null;
    for(String webModuleIdentifier : webModulesIdentifiersList)
    {
      webModule = getWebModuleByIdentifier(webModuleIdentifier);
      if(webModule != null)
      {
        // An exception here leaves the remaining modules registered.
        webModule.unregisterMBean(mbeanServer);
      }
    }
  }

}
