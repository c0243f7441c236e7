package com.soldetix.muse.proxy.handler.web;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.web.context.application.WebContextApplication;
import com.soldetix.muse.proxy.util.serial.MuseProxySerialLimitReachedException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the loaded web context applications by identifier and enforces the serial's limit on how
 * many may be added.
 */
public class Applications {

  /** the Applications handler XML listener */
  private ApplicationsHandlerXml applicationsHandlerXml = null;
  
  /** general configuration file for the Application context */
  private String defaultContextConfigurationFile = null;

  /** the application contexts by identifier, also used as lock for synchronization */
  private volatile Map<String, WebContextApplication> applications = null;
  
  public Applications() {
    // LinkedHashMap keeps the order in which applications are added, so iterations follow
    // configuration order.
    applications = new LinkedHashMap<String, WebContextApplication>();
    
    // we define and associate a refresher object which will refresh the Applications
    if (MuseProxy.getRefreshersHandler() != null) {
      // A refresher is registered only when the global refreshers handler already exists at
      // construction time.
      ApplicationsRefresher applicationsRefreshers = ApplicationsRefresher.create(this);
      MuseProxy.getRefreshersHandler().add(applicationsRefreshers);
    }
  }
  
  
  public Map<String, WebContextApplication> getApplicationContexts() {
    return applications ;
  }
  
  /**
   * Replacing the map also changes the object used as the lock, so threads holding the old map
   * lock no longer exclude new ones.
   */
  public void setApplicationContexts(Map<String, WebContextApplication> applications) {
    this.applications = applications ;
  }
  
  
  /**
   * Defined application with certain identifier.
   * @param identifier String
   * @return Application
   */
  public WebContextApplication getApplicationContextByIdentifier(String identifier) {

      if (identifier == null) {
          return null;
      }
      // Map reads here are not synchronized, unlike size() and put() in addApplicationContext.
      return applications.get(identifier);
  }
  
  
  /**
   * Defined application with certain code.
   * @param code int
   * @return Application
   */
  public WebContextApplication getApplicationContextByCode(int code) {

      // Negative codes never match; otherwise this is a linear scan that returns the first
      // application with the code.
      if (code < 0) {
          return null;
      }
      // look for the application having the given code
      for(WebContextApplication wca : applications.values())
    	  if(wca.getCode() == code)
    		  return wca;
      
      return null;
  }
  
  
  /**
   * Inserts a new entry into the internal application map.
   * 
   * @param requestContextIdentifier String
   * @param applicationContext Application
   */
  
  public void addApplicationContext(String requestContextIdentifier,
		  							WebContextApplication applicationContext) throws MuseProxySerialLimitReachedException {
      
	  // Null or empty identifiers and null contexts are ignored silently; nothing is added and
	  // nothing is thrown.
	  if (requestContextIdentifier == null || 
			  requestContextIdentifier.length() == 0 || 
			  applicationContext == null) {
		  return ;
	  }
	  // checks if the serial allows this to be done
      boolean allowedAddAction = false;
      int allowedSize = MuseProxy.getMuseProxySerial().getMaxProxyApplications();
      // -1 from the serial means there is no limit on the number of applications.
      if(allowedSize == -1) {
    	  allowedAddAction = true;
      }
      else {
    	  //check the serial to see if the limit of the number of applications is reached
    	  
    	  int currentSize = -1;
    	  synchronized(applications){
    		  // The size is read under one lock and the put happens under another, so two threads
    		  // adding at once can both pass the check.
    		  currentSize = applications.size();
    	  }
    	  // With a limit of 3, a fourth distinct identifier is refused, and so is replacing an
    	  // existing identifier once 3 are present.
    	  if(currentSize < allowedSize) {
    		  allowedAddAction = true;
    	  }
      }
      
      // the add action
      if(allowedAddAction) {
	      synchronized(applications){
	    	  // inserts only if it tests positive
	          applications.put(requestContextIdentifier, applicationContext);
	      }
      }
      // the warning
      else {
    	  // The first argument 0 and the limit as a string go to the exception unchanged; callers
    	  // log this and go on with the rest.
    	  throw new MuseProxySerialLimitReachedException(0, requestContextIdentifier, "" + allowedSize);
      }
  }
  
  
  public ApplicationsHandlerXml getApplicationsHandlerXml() {
    return applicationsHandlerXml;
  }

  public void setApplicationsHandlerXml(ApplicationsHandlerXml applicationsHandlerXml) {
    this.applicationsHandlerXml = applicationsHandlerXml;
  }

  // --------------- default configuration for the applications -------------------------
  
  public String getDefaultContextConfigurationFile() {
    return defaultContextConfigurationFile;
  }

  public void setDefaultContextConfigurationFile(String defaultContextConfigurationFile) {
    this.defaultContextConfigurationFile = defaultContextConfigurationFile;
  }
  
}
