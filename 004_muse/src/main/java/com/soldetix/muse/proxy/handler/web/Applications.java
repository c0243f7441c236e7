package com.soldetix.muse.proxy.handler.web;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.web.context.application.WebContextApplication;
import com.soldetix.muse.proxy.util.serial.MuseProxySerialLimitReachedException;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class hold all proxy applications
 *
 */
public class Applications
{
  // the ApplicationsHandlerXml object for this object
  private ApplicationsHandlerXml applicationsHandlerXml = null;
  // the default Proxy Applications Configuration File
  private String defaultContextConfigurationFile = null;


  // the list of WebContextApplication
  private Map<String, WebContextApplication> applications = null;



  /**
   * The constructor of this class
   *
   */
  public Applications()
  {
    // create applications container
    applications = new LinkedHashMap<String, WebContextApplication>();

    // the applications refresher is added only when there is a refreshers pool
    if (MuseProxy.getRefreshersHandler() != null)
    {
      // Without a refreshers pool, no refresher is created and the applications are never
      // refreshed automatically.
      ApplicationsRefresher applicationsRefreshers = ApplicationsRefresher.create(this);

      // add the applications refresher to the refreshers pool
      MuseProxy.getRefreshersHandler().add(applicationsRefreshers);
    }
  }


  /**
   * This method returns the <I>applications</I> property
   *
   * @return the list of current Proxy Applications
   */  
  public Map<String, WebContextApplication> getApplicationContexts()
  {
    // The lock is on the map's current object, so a call running while setApplicationContexts
    // swaps the map may lock the old instance.
    synchronized(applications)
    {
      return applications;
    }
  }



  /**
   * This method sets the <I>applications</I> property
   *
   * @param applications - the new list of Proxy Applications
   */  
  public void setApplicationContexts(Map<String, WebContextApplication> applications)
  {
    synchronized(this.applications)
    {
      // The map is replaced without copying, so the caller's map is used from then on and keeps
      // its own iteration order.
      this.applications = applications;
    }
  }



  /**
   * This method get the application context by identifier
   *
   * @return the WebContextApplication object or null if a application for this identifier not exits
   */  
  public WebContextApplication getApplicationContextByIdentifier(String identifier)
  {
    if (identifier == null)
    {
      return null;
    }

    // The lookup runs without the lock used by the add method.
    return (WebContextApplication)applications.get(identifier);
  }



  /**
   * This method get the application context by code
   *
   * @return the WebContextApplication object or null if a application for this code not exits
   */  
  public WebContextApplication getApplicationContextByCode(int code)
  {
    // Negative codes never match.
    if (code < 0)
    {
      return null;
    }

    Iterator<WebContextApplication> itapplications = applications.values().iterator();
    WebContextApplication wca = null;

    // A linear scan returns the first application with the code, in map order; duplicate codes
    // shadow later entries.
    while (itapplications.hasNext())
    {
      wca = (WebContextApplication)itapplications.next();
      if(wca.getCode() == code)
      {
        return wca;
      }
    }
    return null;
  }
  


  /**
   * This method add a new application identified by the <I>identifier</I> parameter
   *
   * @param requestContextIdentifier - the request identifier
   * @param applicationContext - the application context
   */  
  public void addApplicationContext(String requestContextIdentifier, WebContextApplication applicationContext) throws MuseProxySerialLimitReachedException
  {
    if ((requestContextIdentifier == null) || (requestContextIdentifier.length() == 0) || (applicationContext == null))
    {
      return;
    }

    // a boolean variable which contain values: true - the applications list can be increased with a new application
    // false - the applications list can't be increased with a new application
    boolean allowedAddAction = false;
    
    // get the allowed number of applications (-1 means unlimited)
    int allowedSize = MuseProxy.getMuseProxySerial().getMaxProxyApplications();

    // A limit of -1 means unlimited. Any other value is a hard cap, for example a cap of 3 allows
    // adds while the size is 0, 1 or 2.
    if (allowedSize == -1)
    {
      allowedAddAction = true;
    }
    else
    {
      // the current number of applications
      int currentSize  = -1;

      synchronized(applications)
      {
        // The size check and the put use separate locks, so concurrent adds can exceed the cap.
        currentSize = applications.size();
      }
      
      if (currentSize < allowedSize)
      {
        allowedAddAction = true;
      }
    }
    

    if(allowedAddAction == true)
    {
      synchronized(applications)
      {
        // Re-adding an existing identifier replaces its value, but while at the cap even a
        // replacement is refused.
        applications.put(requestContextIdentifier, applicationContext);
      }
    }
    else
    {
      // the allowed number of applications was exceeded; we throw an exception
      throw new MuseProxySerialLimitReachedException(0, requestContextIdentifier, allowedSize + "");
    }  
  }



  /**
   * This method returns the <I>applicationsHandlerXml</I> property
   *
   * @return the ApplicationsHandlerXml object related with this object
   */  
  public ApplicationsHandlerXml getApplicationsHandlerXml()
  {
    return applicationsHandlerXml;
  }



  /**
   * This method sets the <I>applicationsHandlerXml</I> property
   *
   * @param applicationsHandlerXml the new ApplicationsHandlerXml object related with this object
   */  
  public void setApplicationsHandlerXml(ApplicationsHandlerXml applicationsHandlerXml)
  {
    this.applicationsHandlerXml = applicationsHandlerXml;
  }



  /**
   * This method returns the <I>defaultContextConfigurationFile</I> property
   *
   * @return the Applications Configuration File
   */  
  public String getDefaultContextConfigurationFile()
  {
    return defaultContextConfigurationFile;
  }



  /**
   * This method sets the <I>defaultContextConfigurationFile</I> property
   *
   * @param defaultContextConfigurationFile the new Applications Configuration File
   */  
  public void setDefaultContextConfigurationFile(String defaultContextConfigurationFile)
  {
    this.defaultContextConfigurationFile = defaultContextConfigurationFile;
  }

}
