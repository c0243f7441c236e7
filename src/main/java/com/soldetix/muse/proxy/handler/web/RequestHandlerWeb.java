/*
 * Routes each request whose URL is a path to a web context chosen by the configured request
 * mappings. Before routing it attaches a client session, and once the context finishes it removes
 * temporary or flagged sessions. load() reads the handler's XML configuration, which holds the
 * mappings, web contexts and timeouts, and must run before any method that uses that
 * configuration. Management methods, exposed through the MBean interface, write the live
 * configuration back into the XML file, render the mappings through a stylesheet, refresh
 * applications and shortcuts, and copy a fixed set of keys from the main configuration file into
 * the running options. Application lookups act only when proxy applications are available.
 */
package com.soldetix.muse.proxy.handler.web;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.application.sources.model.SourceData;
import com.soldetix.muse.proxy.application.sources.model.SourcesGroupData;
import com.soldetix.muse.proxy.core.Client;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Options;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.RequestHandler;
import com.soldetix.muse.proxy.handler.RequestHandlerType;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.context.WebModules;
import com.soldetix.muse.proxy.handler.web.context.application.WebContextApplication;
import com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplication;
import com.soldetix.muse.proxy.handler.web.mapping.RequestMappingApplication;
import com.soldetix.muse.proxy.handler.web.mapping.RequestMappingWeb;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;
import com.soldetix.muse.proxy.session.ClientSession;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RequestHandlerWeb extends RequestHandler implements RequestHandlerWebMBean {

  /**
   * The ${MUSE_HOME} placeholder is resolved by ICEConfiguration.resolveVariables in the
   * constructor, and only when no path is given.
   */
  public static final String DEFAULT_CONFIGURATION_FILE = "${MUSE_HOME}/proxy/modules/handlers/RequestHandlerWeb.xml";

  /**
   * Null until load() runs; the request, lookup, save and timeout methods all dereference it,
   * while the refresh methods and canHandleRequest do not.
   */
  private RequestHandlerWebConfiguration configuration;


  /**
   * A null or empty path falls back to the default file with a warning; a non-empty path is kept
   * as passed to the superclass, with no existence check here.
   */
  public RequestHandlerWeb(RequestHandlerType type, String description, String configurationFilePath) {
    super(type, description, configurationFilePath);

    if(configurationFilePath == null || configurationFilePath.length() == 0) {
      this.configurationFilePath = ICEConfiguration.resolveVariables(DEFAULT_CONFIGURATION_FILE);
      MuseProxy.log(ICELog.WARNING, this, "No configuration file was provided. The default '" + this.configurationFilePath + "' will be used.");
    }
  }

  @Override
  public void load() throws Exception {
    // Each call builds a fresh configuration, so reloading discards the mapping and context
    // objects from the previous load instead of merging with them.
    configuration = new RequestHandlerWebConfiguration();

    RequestHandlerWebConfigurationLoaderXml requestHandlerWebConfigurationLoaderXml = configuration.getRequestHandlerWebConfigurationLoaderXml();
    requestHandlerWebConfigurationLoaderXml.setConfigurationFilePath(configurationFilePath);

    // Failures surface as IOException: a HandledException keeps its own message unchanged, while
    // any other failure is prefixed with the handler identifier and the file path.
    try {
      requestHandlerWebConfigurationLoaderXml.load();
    } catch(HandledException he) {
      throw new IOException (he.getMessage());
    } catch(Exception e) {
      throw new IOException("Cannot load " + type.getIdentifier() + " configuration file '" + configurationFilePath + "': " + e.getMessage());
    }
  }

  /**
   * Returns the first mapping whose identifier equals the argument exactly (case-sensitive), or
   * null for a null, empty or unknown identifier.
   */
  public RequestMappingWeb getRequestMapping(String requestMappingIdentifier) {
    if(requestMappingIdentifier == null || requestMappingIdentifier.length() == 0) {
      return null;
    }
    List<RequestMappingWeb> availableRequestMappings = configuration.getRequestMappingsList();
    // Iteration holds the list's monitor, which excludes other code synchronizing on the same list
    // while the walk is in progress.
    synchronized(availableRequestMappings) {
      for(RequestMappingWeb requestMapping : availableRequestMappings) {
        if(requestMapping.getIdentifier().equals(requestMappingIdentifier)) {
          return requestMapping;
        }
      }
      return null;
    }
  }

  @Override
  public boolean canHandleRequest(Request request) {
    if(request.getURL().startsWith("/")) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public void handleRequest() throws Exception {
    // Used only as a tag in log lines; it stays empty when there is no parent handler.
    String parentHandlerId = "";
    if(parentHandler != null)
      parentHandlerId = parentHandler.getId();


    // Both flags are reset to "false" before the session lookup, so the checks below and in the
    // finally block see "true" only if it was set during this call.
    handledRequest.setAttribute("NewClientSessionCreated", "false");
    handledRequest.setAttribute("RemoveClientSession", "false");

    boolean newSessionCreated = false;
    // * Obtain a ClientSession and set it to the handledRequest
    ClientSession session = MuseProxy.getSessionManager().getSession(handledRequest);
    if(session == null) {
      session = this.handledRequest.getSession(true);
    }
    // A new session is recognized through the request attribute rather than the null check above.
    // Only this flag decides the log message, the Host property and the temporary-session cleanup
    // in the finally block.
    if(this.handledRequest.getAttribute("NewClientSessionCreated") != null && this.handledRequest.getAttribute("NewClientSessionCreated").equals("true")) {
      newSessionCreated = true;
    }
    this.handledRequest.setSession(session);
    session.updateLastAccessedTime();
    Client client = this.handledRequest.getClient();
    // The socket and address checks guard against clients without a connected socket; in that case
    // the session keeps whatever host address it already had.
    if(client != null && client.getSocket() != null && client.getInetAddress() != null) {
      String remoteAddress = client.getInetAddress().getHostAddress();
      if(remoteAddress != null) {
        session.setHostAddress(remoteAddress);
      }
    }

    if(newSessionCreated) {
      MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + parentHandlerId +  "] [ClientSession.id=" + session.getSessionID() + "] Created "
                    + "new temporary ClientSession to handle the request. Currently managing: " +
                    MuseProxy.getSessionManager().getSessions().size() + " sessions.");

      // Only newly created sessions record the Host header, for example "host:8080", as the
      // MyHostAddress property; an absent or empty header leaves it unset.
      String host = this.handledRequest.getHeaderField("Host");
      if(host != null && host.length() > 0){
        session.setProperty("", "MyHostAddress", host);
      }
    } else {
      MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + parentHandlerId +  "] [ClientSession.id=" + session.getSessionID() + "] Assigned existing ClientSession to handle the Request.");
    }


    MuseProxy.getStatistics().log(200, this, "214", parentHandlerId, session.getSessionID());

    // Throwing here ends the request before the try block, so neither session cleanup step in the
    // finally block runs for it.
    WebContext webContext = getWebContextForRequest();
    if(webContext == null) {
      throw new Exception("Cannot assign a Web Context to handle request: " + handledRequest);
    }

    // * Set the Web Context identifier to the handledRequest
    if(webContext.getIdentifier() != null) {
      // Tags the request with the chosen context identifier under the WCI attribute; this is
      // skipped when the identifier is null.
      this.handledRequest.setAttribute("WCI", webContext.getIdentifier());
    }

    // The context returned above is a clone, so setting the parent handler changes only this
    // request's copy.
    webContext.setParentRequestHandler(this);
    MuseProxy.getStatistics().log(200, this, "215", parentHandlerId, webContext.getIdentifier());
    MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + parentHandlerId +  "] [WebContext.id=" + webContext.getIdentifier() + "] Assigned WebContext to handle the request.");
    try {
      // The finally block runs whether or not the context throws, and any exception still
      // propagates after cleanup.
      webContext.handleRequest(this.handledRequest);
    } finally {

      boolean removedClientSession = false;
      Object removeClientSessionObject = this.handledRequest.getAttribute("RemoveClientSession");
      // A "true" RemoveClientSession attribute set during handling destroys the session outright,
      // whether it was new or existing.
      if(removeClientSessionObject != null && Boolean.parseBoolean((String)removeClientSessionObject)) {
        removedClientSession = true;
        String sessionID = session.getSessionID();
        MuseProxy.getSessionManager().destroyClientSession(sessionID);
      }

      if(!removedClientSession) {
        String sessionID = session.getSessionID();
        // Otherwise a session created for this request is dropped only if the manager still lists
        // it as temporary; an existing session, or one no longer temporary after handling, is
        // kept.
        if(newSessionCreated && MuseProxy.getSessionManager().isSessionTemporary(sessionID)) {
          MuseProxy.getSessionManager().removeTemporarySession(sessionID);
        }
      }
    }
  }

  /**
   * Looks first in the application contexts map, then falls back to the identifier lookup across
   * all web contexts. Any exception, such as one from an unloaded configuration, yields null.
   * Unlike getWebContextForRequest, this returns the stored instance, not a clone.
   */
  public WebContext getWebContextForID(String id) {
    WebContext wc = null;
    try {
      wc = (WebContext)configuration.getWebContexts().getApplications().getApplicationContexts().get(id);
      if (wc == null)
        wc = configuration.getWebContexts().getWebContextByIdentifier(id);
    } catch(Exception ex)
      { ;}
    return wc;
  }

  public WebContext getWebContextForRequest() throws IOException, CloneNotSupportedException {
    List<RequestMappingWeb> availableRequestMappings = configuration.getRequestMappingsList();
    WebContext webContext = null;
    // Mappings are tried in list order and the first non-null result wins. For example, if the
    // first mapping returns null and the second returns context A, the third is never consulted.
    for(RequestMappingWeb requestMapping : availableRequestMappings) {
      try {
        if((webContext = requestMapping.getMappedObject(handledRequest)) == null) {
          continue;
        } else {
          break;
        }
      } catch(Exception e) {
        String parentHandlerId = "";
        if(parentHandler != null)
          parentHandlerId = parentHandler.getId();
        MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + parentHandlerId + "] Problem encountered while trying to map a WebContext for the request: " + MuseProxyServerUtils.getStackTrace(e));
      }
    }

    // Null means no mapping matched; handleRequest turns that into an exception.
    if(webContext == null) {
      return null;
    } else {
      // * Clone the Web Context
      try {
        // * Return a clone of the Web Context
        return (WebContext)webContext.clone();
      } catch(Exception e) {
        String parentHandlerId = "";
        if(parentHandler != null)
          parentHandlerId = parentHandler.getId();
        MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + parentHandlerId + "] [WebContext.id=" + webContext.getIdentifier() + "] Cannot clone the WebContext: " + MuseProxyServerUtils.getStackTrace(e));
        // A clone failure is treated the same as no match.
        return null;
      }
    }
  }


  @Override
  public void registerMBean(MBeanServer mbeanServer, String rootObjectName) throws Exception {
    // The handler is registered under the root name with ",name=" and the type identifier
    // appended, so root "R" and identifier "X" give "R,name=X". The web contexts then register
    // their own MBeans.
    ProxyMBeanUtil.registerModelMBean(mbeanServer, RequestHandlerWebMBean.mBeanInfo, this, rootObjectName+",name="+type.getIdentifier());
    configuration.getWebContexts().registerMBean(mbeanServer);

    MuseProxy.log(ICELog.NOTICE, this, "Registered JMX monitoring for the \""+type.getIdentifier()+"\" Request Handler MBean.");
  }

  @Override
  public void saveToDisk() {
    String configurationFilePath = this.configurationFilePath;
    // With no path, nothing is saved and no error is raised; a path that names a missing file
    // throws instead.
    if(configurationFilePath == null || configurationFilePath.length() == 0) {
      return;
    }

    File configurationFile = new File(configurationFilePath);
    if(!configurationFile.exists()) {

      throw new RuntimeException("Invalid RequestHandlerWeb Configuration File: '" + configurationFilePath + "'.");
    }

    // * Create an XML Document containing the current configuration

    Document savedConfigurationDocument = ICEXmlUtil.createXmlDocument();

    // The configuration's saver is cloned and pointed at a new empty document, so the saver held
    // by the configuration is not redirected.
    RequestHandlerWebConfigurationSaverXml configurationSaverXml = configuration.getRequestHandlerWebConfigurationSaverXml();
    RequestHandlerWebConfigurationSaverXml cloneOfConfigurationSaverXml = null;
    try {
      cloneOfConfigurationSaverXml = (RequestHandlerWebConfigurationSaverXml)configurationSaverXml.clone();
    } catch(CloneNotSupportedException cnse) {
      throw new RuntimeException("Cannot save XML RequestHandlerWeb Configuration:  " + cnse.getMessage());
    }
    // save() builds the elements for the fresh document; its root is appended afterwards and
    // becomes that document's only root element.
    cloneOfConfigurationSaverXml.setDocument(savedConfigurationDocument);
    try {
      cloneOfConfigurationSaverXml.save();
    } catch(Exception e) {
      throw new RuntimeException("Cannot save XML RequestHandlerWeb Configuration:  " + e.getMessage());
    }

    Element savedConfigurationRootElement = cloneOfConfigurationSaverXml.getSavedElement();
    savedConfigurationDocument.appendChild(savedConfigurationRootElement);

    // * Replace all text nodes in stored configuration document with the ones in saved configuration XML document
    // * The comments in the stored configuration document will remain unchanged.

    Document document = null;
    try {
      document = ICEXmlUtil.createXmlDocument(configurationFile, false);
    } catch(Exception e) {
      throw new RuntimeException("Invalid '" + configurationFilePath + "' XML RequestHandlerWeb Configuration File: " + e.getMessage());
    }
    // The existing file is merged rather than overwritten. Each element directly under the first
    // ICE-CONFIG element takes the text of the same-named element in the saved document, while
    // comments and ordering outside those elements stay as they were.
    Element iceConfig = ICEXmlUtil.getElementByTagName(document, "ICE-CONFIG", 0);
    NodeList childs = iceConfig.getChildNodes();

    for(int i = 0; i < childs.getLength(); i++){
      Node node = childs.item(i);
      if(node.getNodeType() == Node.ELEMENT_NODE){
        String nodeName = node.getNodeName();
        // The lookup is by tag name anywhere in the saved document, so the first element with that
        // name in document order supplies the value.
        Element newValueElement =  ICEXmlUtil.getElementByTagName(savedConfigurationDocument, nodeName, 0);
        String newValue = ICEXmlUtil.getNodeValue(newValueElement);

        // When no new value is found, the element keeps its current content.
        if(newValue != null){
          NodeList values = node.getChildNodes();
          // the list is live, so remove from the end to reach every child
          for(int j = values.getLength() - 1; j >= 0; j--){
            node.removeChild(values.item(j));
          }
          // All former children of the element, including nested nodes, are replaced by one text
          // node. For example, <PORT>8080</PORT> becomes <PORT>9090</PORT> when the saved value is
          // 9090.
          node.appendChild(document.createTextNode(newValue));
        }
      }
    }


    try {
      // A failed or throwing write is reported to the caller as a RuntimeException.
      MuseProxyServerUtils.saveFileToDisk(configurationFile, document);
    } catch(Exception e) {
      throw new RuntimeException("Cannot save XML RequestHandlerWeb Configuration:  " + e.getMessage());
    }

    MuseProxy.log(ICELog.NOTICE, this, "RequestHandlerWeb configuration file " + configurationFile.getAbsolutePath() + " was successfully saved.");

    return;

  }

  @Override
  public long getClientSessionTimeout() {
    return configuration.getClientSessionTimeout();
  }

  @Override
  public void setClientSessionTimeout(long clientSessionTimeout) {
    // Setting the current value again returns early without logging. Changing 1800 to 600 stores
    // 600 and logs the change, while a previous value of -1 stores the new value silently.
    long oldValue = getClientSessionTimeout();
    if(oldValue == clientSessionTimeout){
      return;
    }
    configuration.setClientSessionTimeout(clientSessionTimeout);

    if(oldValue != -1){
      MuseProxy.log(ICELog.NOTICE, this, "The value for the RequestHandlerProxy CLIENT_SESSION_TIMEOUT property was changed from \"" + oldValue + "\" to \"" + clientSessionTimeout + "\".");
    }
  }

  @Override
  public long getAuthenticationTimeout(){
    return configuration.getAuthenticationTimeout();
  }

  @Override
  public void setAuthenticationTimeout(long authenticationTimeout){
    // Same rule as the client session timeout: equal values return early, and the change is logged
    // unless the old value was -1.
    long oldValue = getAuthenticationTimeout();
    if(oldValue == authenticationTimeout){
      return;
    }
    configuration.setAuthenticationTimeout(authenticationTimeout);

    if(oldValue != -1){
      MuseProxy.log(ICELog.NOTICE, this, "The value for the RequestHandlerWeb AUTHENTICATION_TIMEOUT property was changed from \"" + oldValue + "\" to \"" + authenticationTimeout + "\".");
    }
  }

  @Override
  public String getRequestMappings() throws Exception {

    // Uses the same saving steps as saveToDisk, but nothing is written. The file only has to
    // exist, and the saver is also told to include the request mappings so the stylesheet can
    // render them.
    String configurationFilePath = this.configurationFilePath;
    if(configurationFilePath == null || configurationFilePath.length() == 0) {
      throw new RuntimeException("Cannot save XML RequestHandlerWeb Configuration.");
    }

    File configurationFile = new File(configurationFilePath);
    if(!configurationFile.exists()) {
      throw new RuntimeException("Invalid RequestHandlerWeb Configuration File: '" + configurationFilePath + "'.");
    }

    // * Create an XML Document containing the current configuration

    Document savedConfigurationDocument = ICEXmlUtil.createXmlDocument();

    RequestHandlerWebConfigurationSaverXml configurationSaverXml = configuration.getRequestHandlerWebConfigurationSaverXml();
    RequestHandlerWebConfigurationSaverXml cloneOfConfigurationSaverXml = null;

    try {
      cloneOfConfigurationSaverXml = (RequestHandlerWebConfigurationSaverXml)configurationSaverXml.clone();
    } catch(CloneNotSupportedException cnse) {
      throw new RuntimeException("Cannot save XML RequestHandlerWeb Configuration:  " + cnse.getMessage());
    }

    cloneOfConfigurationSaverXml.setDocument(savedConfigurationDocument);
    cloneOfConfigurationSaverXml.setSaveRequestMappingsAlso(true);

    try {
      cloneOfConfigurationSaverXml.save();
    } catch(Exception e) {
      throw new RuntimeException("Cannot save XML RequestHandlerWeb Configuration:  " + e.getMessage());
    }

    Element savedConfigurationRootElement = cloneOfConfigurationSaverXml.getSavedElement();

    // The saved root element is serialized to a string and transformed with
    // RequestHandlerWebMappings.xsl from the JMX stylesheet location, using the default stylesheet
    // parameters.
    String stylesheetLocation = ProxyMBeanUtil.getJmxStylesheetLocation("RequestHandlerWebMappings.xsl");
    String result = ProxyUtil.applyXSLtoString(ICEXmlUtil.nodeToString(savedConfigurationRootElement),
                                                   stylesheetLocation,
                                                   Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
    // A null transform result is replaced with a fixed error text, so the method never returns
    // null.
    if(result == null)
      result = "Error applying stylesheet.";

    return result;
  }

  public boolean refreshApplicationsNow() throws Exception
  {
    // Passes false for ignoreApplicationsIndexFileChanges.
    return refreshApplicationsNow(false);
  } // refreshApplicationsNow

  public boolean refreshApplicationsNow(boolean ignoreApplicationsIndexFileChanges) throws Exception
  {
     // Returns false when no refresher instance exists or the refresh throws. It returns true
     // otherwise, including when applications are unavailable and nothing is refreshed.
     ApplicationsRefresher applicationsRefresher = ApplicationsRefresher.getInstance();

     if (applicationsRefresher == null)
     {
       MuseProxy.log(ICELog.ERROR, this, "Applications are not available.");
       return false;
     }

     try
     {
       if (MuseProxy.getMuseProxySerial().areProxyApplicationsAvailable())
       {
         // Holding the refresher's lock runs the application refresh and the Freemarker refresh as
         // one step and serializes them with refreshShortcutsNow, which also locks the refresher
         // instance.
         synchronized (applicationsRefresher) {
           applicationsRefresher.refreshApplications(ignoreApplicationsIndexFileChanges);
           applicationsRefresher.refreshFreemarker();
         }
       }
     }
     catch(Throwable t)
     {
       // Because Throwable is caught, even errors raised by the refresh are logged and reported as
       // false instead of propagating.
       MuseProxy.log(ICELog.ERROR, this, "Applications refresh action has failed:"+MuseProxyServerUtils.getStackTrace(t));
       return false;
     }

     return true;
  } // refreshApplicationsNow

  public boolean refreshShortcutsNow(String appID) throws Exception
  {
     // Unlike refreshApplicationsNow, exceptions from the shortcut refresh are not caught and
     // reach the caller. True is returned whenever a refresher exists, even if applications are
     // unavailable.
     ApplicationsRefresher applicationsRefresher = ApplicationsRefresher.getInstance();

     if (applicationsRefresher == null)
     {
       MuseProxy.log(ICELog.ERROR, this, "Applications are not available.");
       return false;
     }

     if (MuseProxy.getMuseProxySerial().areProxyApplicationsAvailable())
     {
       synchronized(applicationsRefresher) {
         applicationsRefresher.refreshShortcutMappings(appID, true);
       }
     }

     return true;
  } // refreshShortcutsNow

  public String getAppID(Request req) throws Exception
  {
     // Stays null when applications are unavailable, when no application mapping matches, or when
     // the matched context is not an application context.
     String appID = null;
     if (MuseProxy.getMuseProxySerial().areProxyApplicationsAvailable())
     {
       List<RequestMappingWeb> availableRequestMappings = configuration.getRequestMappingsList();
       WebContext webContext = null;
       for(RequestMappingWeb requestMapping : availableRequestMappings) {
         try {
           // Only application mappings are consulted, in list order; other mapping types are
           // passed over even if they would match.
           if(requestMapping instanceof RequestMappingApplication)
           {
             webContext = requestMapping.getMappedObject(req);
             if(webContext == null) {
               continue;
             } else {
               break;
             }
           }
         } catch(Exception e) {
           String parentHandlerId = "";
           if(parentHandler != null)
             parentHandlerId = parentHandler.getId();
           MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + parentHandlerId + "] Problem encountered while trying to map a WebContext for the request: " + MuseProxyServerUtils.getStackTrace(e));
         }
       }

       // Only an application context yields an identifier; any other context type leaves the
       // result null.
       if ( (webContext != null) && ( webContext instanceof WebContextApplication))
         appID =  webContext.getIdentifier();
     } // if MuseProxy.getMuseProxySerial().areProxyApplicationsAvailable();
     return appID;
  } // getAppID

  /**
   * Holds the result of getShortcutSourceID. As a non-static inner class, each instance is tied to
   * an enclosing handler.
   */
  public class SourceAndGroup { 
     public String sourceID;
     public boolean available;
  } // SourceAndGroup

  /**
   * Finds the source that the URL shortcut maps to in the given application, and whether the
   * authentication group's source group lists that source.
   */
  public SourceAndGroup getShortcutSourceID(String appID, String url, String grpID) throws Exception
  {
     String sourceID = null;
     boolean available = false;

     if (MuseProxy.getMuseProxySerial().areProxyApplicationsAvailable())
     {
       WebContextApplication wca = configuration.getWebContexts().getApplications().getApplicationContexts().get(appID);
       if (wca!=null)
       {
          WebModules webModules = wca.getConfiguration().getWebModules();
          Map<String, WebModule> webModulesMap = webModules.getWebModulesMap();
          // Modules are scanned in the map's iteration order, and the first application module
          // that resolves the URL ends the scan; if two modules know the URL, only the first one
          // visited is used.
          for (String webModuleIdentifier : webModulesMap.keySet()) {
            WebModule webModule = webModulesMap.get(webModuleIdentifier);
            if (webModule instanceof WebModuleApplication) {
              sourceID = ((WebModuleApplication)webModule).getShortcutSourceID(url);
              if (sourceID!=null)
              {
                 // A failure while reading the group leaves available false but keeps the sourceID
                 // already found.
                 try {
                   SourcesGroupData sourcesGroup = ((WebModuleApplication)webModule).getSrcGrp4AuthGrp(grpID);
                   if (sourcesGroup!=null)
                   {
                     for (int i=0; i<sourcesGroup.getSources().getSourcesList().size();i++)
                     {
                       SourceData currentSource = sourcesGroup.getSources().getSourcesList().get(i);
                       // Matching is exact on the identifier. Source "S1" in a group listing "S1"
                       // and "S2" gives available true, while a missing group or no listing leaves
                       // it false.
                       if (sourceID.equals(currentSource.getIdentifier()))
                       {
                         available = true;
                         break;
                       }
                     }
                   } // sourcesGroup!=null
                 } catch (Exception e) {;} 
                 break;
              } // sourceID!=null
            } // instanceof WebModuleApplication
         } // for
       } // wca != null
     } // if MuseProxy.getMuseProxySerial().areProxyApplicationsAvailable();

     // sourceID is null and available is false when applications are unavailable, the application
     // is unknown, or no module maps the URL.
     SourceAndGroup response = new SourceAndGroup();
     response.sourceID = sourceID;
     response.available = available;
     return response;
  } // getShortcutSourceID

public boolean refreshConfigNow() throws Exception {
   // Re-reads the main configuration file into a separate Options object and copies a fixed set of
   // keys into the live options while holding their lock. Code that also synchronizes on options
   // never sees a half-applied refresh. Keys not listed here keep their running values, and a
   // failure while reading the file is not caught here.
   Options newOptions = new Options(MuseProxy.getConfigurationFileName());
   Options options = MuseProxy.getOptions();
   synchronized(options){
     // Most keys are copied with putString whether or not the file sets them, unlike the guarded
     // groups below that remove absent keys.
     options.putString("PORT", newOptions.getString("PORT"));
     options.putString("PORT_ENABLED", newOptions.getString("PORT_ENABLED"));
     options.putString("SSL_PORT", newOptions.getString("SSL_PORT"));
     options.putString("SSL_PORT_ENABLED", newOptions.getString("SSL_PORT_ENABLED"));
     // The EXTERNAL ports are read with getRawString, where the neighbouring keys use getString.
     options.putString("PORT_EXTERNAL", newOptions.getRawString("PORT_EXTERNAL"));
     options.putString("SSL_PORT_EXTERNAL", newOptions.getRawString("SSL_PORT_EXTERNAL"));

     // Proxy protocol settings form a group: when the main key is absent, it is removed along with
     // its SPLIT and PROTO companions; otherwise all three are replaced.
     if(newOptions.getString("ALLOW_PROXY_PROTOCOL") == null) {
       options.remove("ALLOW_PROXY_PROTOCOL");                      // refreshConfigNow
       options.remove("ALLOW_PROXY_PROTOCOL_SPLIT");
       options.remove("ALLOW_PROXY_PROTOCOL_PROTO");
     } else  {
       options.putString("ALLOW_PROXY_PROTOCOL", newOptions.getRawString("ALLOW_PROXY_PROTOCOL"));
       // SPLIT entries are copied as stored objects with get and put, not as strings.
       options.put("ALLOW_PROXY_PROTOCOL_SPLIT",  newOptions.get("ALLOW_PROXY_PROTOCOL_SPLIT"));
       options.putString("ALLOW_PROXY_PROTOCOL_PROTO", newOptions.getRawString("ALLOW_PROXY_PROTOCOL_PROTO"));
     } // else

     // The same group rule applies to the forwarded-for key and its SPLIT companion.
     if(newOptions.getString("ALLOW_X_FORWARDED_FOR") == null) {
       options.remove("ALLOW_X_FORWARDED_FOR");                      // refreshConfigNow
       options.remove("ALLOW_X_FORWARDED_FOR_SPLIT");
     } else  {
       options.putString("ALLOW_X_FORWARDED_FOR", newOptions.getRawString("ALLOW_X_FORWARDED_FOR"));
       options.put("ALLOW_X_FORWARDED_FOR_SPLIT",  newOptions.get("ALLOW_X_FORWARDED_FOR_SPLIT"));
     } // else

     options.putString("SSL_KEYSTORE_FILE", newOptions.getString("SSL_KEYSTORE_FILE"));
     options.putString("SSL_KEYSTORE_PASSWORD", newOptions.getString("SSL_KEYSTORE_PASSWORD"));
     options.put("SSL_KS_BY_IP",  newOptions.get("SSL_KS_BY_IP"));
     options.put("SSL_KS_PWD_BY_IP",  newOptions.get("SSL_KS_PWD_BY_IP"));

     options.putString("SERVER_NAMES", newOptions.getString("SERVER_NAMES"));
     // The SPLIT and SET forms are taken from the same newOptions as SERVER_NAMES, so all three
     // reflect the same file contents.
     options.put("SERVER_NAMES_SPLIT",  newOptions.get("SERVER_NAMES_SPLIT"));
     options.put("SERVER_NAMES_SET",  newOptions.get("SERVER_NAMES_SET"));

     options.putString("SSL_ENABLED_PROTOCOLS", newOptions.getString("SSL_ENABLED_PROTOCOLS"));
     options.putString("SSL_PROTOCOL", newOptions.getString("SSL_PROTOCOL"));

     options.putString("SSL_CLIENT_ENABLED_PROTOCOLS", newOptions.getString("SSL_CLIENT_ENABLED_PROTOCOLS"));
     options.putString("SSL_CLIENT_PROTOCOL", newOptions.getString("SSL_CLIENT_PROTOCOL"));
     options.put("SSL_ENABLED_PROTOCOLS_SPLIT",  newOptions.get("SSL_ENABLED_PROTOCOLS_SPLIT"));
     options.put("SSL_CLIENT_ENABLED_PROTOCOLS_SPLIT",  newOptions.get("SSL_CLIENT_ENABLED_PROTOCOLS_SPLIT"));

     options.putString("GLOBAL_IB_HOST", newOptions.getString("GLOBAL_IB_HOST"));
     options.putString("GLOBAL_IB_PORT", newOptions.getString("GLOBAL_IB_PORT"));
     options.putString("GLOBAL_IB_USER", newOptions.getString("GLOBAL_IB_USER"));
     options.putString("GLOBAL_IB_PASSWORD", newOptions.getString("GLOBAL_IB_PASSWORD"));
     options.putString("GLOBAL_IB_PASSWORD_ENCRYPTION", newOptions.getString("GLOBAL_IB_PASSWORD_ENCRYPTION"));

     options.putString("PROXY_PAC", newOptions.getString("PROXY_PAC"));
     options.putString("PROXY_HOST", newOptions.getString("PROXY_HOST"));
     options.putString("PROXY_PORT", newOptions.getString("PROXY_PORT"));
     options.putString("PROXY_AUTHORIZATION_USER_NAME", newOptions.getString("PROXY_AUTHORIZATION_USER_NAME"));
     options.putString("PROXY_AUTHORIZATION_USER_PASSWORD", newOptions.getString("PROXY_AUTHORIZATION_USER_PASSWORD"));
     options.putString("KEEP_ALIVE", newOptions.getString("KEEP_ALIVE"));
     options.putString("READ_TIMEOUT", newOptions.getString("READ_TIMEOUT"));
     options.putString("KEEP_ALIVE_INTERVAL", newOptions.getString("KEEP_ALIVE_INTERVAL"));
     options.putString("TARGET_KEEP_ALIVE", newOptions.getString("TARGET_KEEP_ALIVE"));
     options.putString("TUNNEL_KEEP_ALIVE", newOptions.getString("TUNNEL_KEEP_ALIVE"));
     options.putString("TARGET_CONNECT_TIMEOUT", newOptions.getString("TARGET_CONNECT_TIMEOUT"));
     options.putString("TARGET_READ_TIMEOUT", newOptions.getString("TARGET_READ_TIMEOUT"));
     options.putString("TARGET_KEEP_ALIVE_INTERVAL", newOptions.getString("TARGET_KEEP_ALIVE_INTERVAL"));
     options.putString("TARGET_PROXY_CONNECTION", newOptions.getString("TARGET_PROXY_CONNECTION"));
     options.putString("CACHE_MAX_OBJECT_SIZE", newOptions.getString("CACHE_MAX_OBJECT_SIZE"));
     options.putString("CACHE_MIN_OBJECT_SIZE", newOptions.getString("CACHE_MIN_OBJECT_SIZE"));
     options.putString("CACHE_MAX_SIZE", newOptions.getString("CACHE_MAX_SIZE"));
     options.putString("CACHE_MIN_FREE_SPACE", newOptions.getString("CACHE_MIN_FREE_SPACE"));
     options.putString("CACHE_MAX_OBJECTS", newOptions.getString("CACHE_MAX_OBJECTS"));
     options.putString("CACHE_MIN_FREE_SLOTS", newOptions.getString("CACHE_MIN_FREE_SLOTS"));
     options.putString("CLEANUP_INTERVAL", newOptions.getString("CLEANUP_INTERVAL"));
     options.putString("REFRESH_INTERVAL", newOptions.getString("REFRESH_INTERVAL"));
     options.putString("MAX_IDLE_THREADS", newOptions.getString("MAX_IDLE_THREADS"));
     options.putString("MIN_IDLE_THREADS", newOptions.getString("MIN_IDLE_THREADS"));
     options.putString("MAX_THREADS", newOptions.getString("MAX_THREADS"));
     options.putString("ID", newOptions.getString("ID"));
     options.putString("COOKIE_SUFFIX", newOptions.getString("COOKIE_SUFFIX"));
     options.putString("SOCKET_BACKLOG", newOptions.getString("SOCKET_BACKLOG"));
     options.putString("X_FORWARDED_FOR", newOptions.getString("X_FORWARDED_FOR"));
     options.putString("IF_HTTP", newOptions.getString("IF_HTTP"));
     options.putString("IF_HTTPS", newOptions.getString("IF_HTTPS"));

     // These optional keys are removed when the file no longer sets them, so deleting one from the
     // file also clears it from the running options.
     if (newOptions.getString("PERSISTENCE") == null) {
        options.remove("PERSISTENCE");                      // PERSISTENCE
     } else {
        options.putString("PERSISTENCE",
                           newOptions.getString("PERSISTENCE"));
     }

     if (newOptions.getString("COOKIE_JS") == null) {
        options.remove("COOKIE_JS");
     } else {
        options.putString("COOKIE_JS",
                           newOptions.getString("COOKIE_JS"));
     }

     if (newOptions.getString("COOKIE_JS_PERSIST") == null) {
        options.remove("COOKIE_JS_PERSIST");
     } else {
        options.putString("COOKIE_JS_PERSIST",
                           newOptions.getString("COOKIE_JS_PERSIST"));
     }

     if (newOptions.getString("USE_CONTENT_ENCODING") == null) {
        options.remove("USE_CONTENT_ENCODING");
     } else {
        options.putString("USE_CONTENT_ENCODING",
                           newOptions.getString("USE_CONTENT_ENCODING"));
     }

     // ANONYMOUS_CONFIG is copied raw and unconditionally.
     options.putString("ANONYMOUS_CONFIG", newOptions.getRawString("ANONYMOUS_CONFIG"));

     // REMOVE_COOKIES is removed or replaced together with its SPLIT companion, like the groups
     // above.
     if (newOptions.getString("REMOVE_COOKIES") == null) {
        options.remove("REMOVE_COOKIES");                   // REMOVE_COOKIES
        options.remove("REMOVE_COOKIES_SPLIT");
     } else {
        options.putString("REMOVE_COOKIES",
                           newOptions.getRawString("REMOVE_COOKIES"));
        options.put("REMOVE_COOKIES_SPLIT",
                           newOptions.get("REMOVE_COOKIES_SPLIT"));
     }
     // The T3 keys are only ever added or overwritten; deleting them from the file leaves the old
     // running values in place.
     if (newOptions.getRawString("T3.http")!=null)
       options.putString("T3.http", newOptions.getRawString("T3.http"));
     if (newOptions.getRawString("T3.https")!=null)
       options.putString("T3.https", newOptions.getRawString("T3.https"));
     options.put("SERVER_TOKENS_ENABLED", newOptions.get("SERVER_TOKENS_ENABLED"));
     options.putString("SERVER_TOKENS", newOptions.getString("SERVER_TOKENS"));

   } // sync options

   return true;
} // refreshConfigNow

 @Override
 public String refreshApplications() throws Exception{
   // Turns the boolean result into a status message for the management interface; exceptions from
   // refreshApplicationsNow still propagate.
   if(!refreshApplicationsNow()){
     return "Applications refresh action has failed. See the log for more details.";
   }
   return "Applications refresh action was successful.";
 }
} // RequestHandlerWeb
